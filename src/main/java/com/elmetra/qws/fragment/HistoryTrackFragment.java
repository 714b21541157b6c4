/*
 * Loads one bike's recorded route for a time range and replays it on an AMap map, with a car
 * marker kept in step with a speed chart and a summary panel. onCreateView binds the views and
 * calls initBikeAndTrack, which resolves the bike and time range and sends one HTTP request
 * through queryTrackHistory and startTrackQuery. trackCallback parses the reply on a background
 * thread, then fills the summary and hands the model to a new TrackPlayer in startPlayback. The
 * player reports back through playerListener: onRouteReady comes first and draws the route, fits
 * the camera and caches the projection that onPointChanged later reads. mTrackPlayer, trackPoints
 * and carMarker are shared between the player callbacks and the playback-bar controls.
 */
package com.elmetra.qws.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.JsonResultListener;
import com.elmetra.qws.contacts.TrackPlayer;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeUsageDetailsModel;
import com.elmetra.qws.model.location.HistoryTrackModel;
import com.elmetra.qws.model.viewmodel.BikeUsageViewModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.view.TrackLineChart;
import com.elmetra.qws.view.TrackProgressBar2;
import com.elmetra.qws.view.TrackProgressView;
import com.elmetra.qws.view.dialog.LoadingDialog;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史路线
 */
public class HistoryTrackFragment extends BaseMapFragment implements View.OnClickListener {
    private static final String TAG = "HistoryTrackFragment";
    private View trackInfoLayout;
    private TrackProgressBar2 progressBar;
    //起点
    private TextView startAddressView;
    //终点
    private TextView endAddressView;
    //行驶路程
    private TextView distanceView;
    //平均速度
    private TextView speedView;
    //行驶时间
    private TextView driveTimeView;
    private TextView driveTimeUnitView;
    //最高速度
    private TextView topSpeedView;
    //超速
    private TextView overspeedView;

    //标记全局车子的位置
    Marker carMarker;
    //地图类型切换弹框
    private PopupWindow mapTypePopup;
    //包含轨迹路线信息的模型
    private BikeUsageViewModel bikeUsageModel;
    //轨迹播放器
    private TrackPlayer mTrackPlayer;
    /**
     * Bike resolved from the "param_bike_id" argument; its max_speed sets the chart's speed mark
     * and the route colouring limit.
     */
    private BikeInfoModel bikeInfo;
    /**
     * Route coordinates stored by onRouteReady so that onRangeAll can refit the camera later; it
     * stays null until the first route arrives.
     */
    private LatLng[] trackPoints;

    /**
     * Handles the track request: the loading view is shown when the request starts and is hidden
     * on both the failure path and the success path.
     */
    private HttpListener trackCallback = new JsonResultListener() {
        @Override
        public void onPrepare() {
            showLoadingView();
        }

        @Override
        public void handleJson(JSONObject json) {
            final ResultV2 result = new ResultV2(json);
            // On a failed result the method returns before parsing, so no summary or playback is
            // set up and the map stays as clearMap left it.
            if (!result.checkSuccess(activity)) {
                hideLoadingView();
                return;
            }

            // JSON is parsed to HistoryTrackModel off the main thread; onPostExecute runs back on
            // the main thread where the views may be touched.
            new AsyncTask<Void, Void, HistoryTrackModel>() {

                @Override
                protected HistoryTrackModel doInBackground(Void... arg0) {
                    return JsonUtils.parseJsonObject(result.getData(), HistoryTrackModel.class);
                }

                @Override
                protected void onPostExecute(HistoryTrackModel historyTrackModel) {
                    super.onPostExecute(historyTrackModel);
                    // The parse can finish after the user has left, so views are not updated once
                    // the activity is finishing.
                    if (activity.isFinishing()) {
                        return;
                    }
                    hideLoadingView();
                    if (historyTrackModel != null) {
                        showSummary(historyTrackModel.summary);
                        // Playback only starts for a non-empty track, which onRouteReady relies on
                        // when it reads the first and last points.
                        if (historyTrackModel.size() > 0) {
                            startPlayback(historyTrackModel);
                        }
                    }
                }
            }.execute();
        }
    };
    /**
     * Receives the player's callbacks; the projection and pointCount fields are filled in
     * onRouteReady and read on every onPointChanged, so route readiness must come first.
     */
    private TrackPlayer.Listener playerListener = new TrackPlayer.Listener() {

        Projection projection;
        int pointCount;

        @Override
        public void onRouteReady(LatLng[] trackPoints, Date[] timeValues, int size, float baseMaxYAxis) {
            if (!isAttached()) {
                return;
            }
            // Kept so onPointChanged can tell when the last point is reached; for a route of 120
            // points, index 119 switches the bar back to its play icon.
            pointCount = size;
            HistoryTrackFragment.this.trackPoints = trackPoints;
            // A car marker left from an earlier route is removed so that onPointChanged creates a
            // fresh one at the new route's first position.
            if (carMarker != null) {
                carMarker.remove();
                carMarker = null;
            }
            LatLng start = trackPoints[0];
            LatLng end = trackPoints[trackPoints.length - 1];
            addIconMarker(start.latitude, start.longitude, R.drawable.ic_start);
            addIconMarker(end.latitude, end.longitude, R.drawable.ic_end);
            // A bike without a configured limit falls back to Integer.MAX_VALUE: max_speed 0 or -1
            // becomes MAX_VALUE, while 25 stays 25.
            int maxSpeed = bikeInfo.max_speed <= 0 ? Integer.MAX_VALUE : bikeInfo.max_speed;
            progressView.setYMark(maxSpeed);
            progressView.setData(toChartPoints(mTrackPlayer.getTrack()));

            drawSpeedTrack(trackPoints, mTrackPlayer.getTrack().loc, maxSpeed);
            fitCameraToTrack(trackPoints);
            // The projection is taken after the camera has been fitted to the whole route, and
            // onPointChanged tests each point against its visible region.
            projection = aMap.getProjection();
        }

        @Override
        public void onPointChanged(int index, LatLng point, String time) {
            progressView.setProgress(index);
            if (carMarker == null) {
                // The marker is anchored at its horizontal centre and bottom edge (0.5, 1), so the
                // tip of the icon sits on the coordinate.
                carMarker = addAnchoredIconMarker(point.latitude, point.longitude, R.drawable.ic_loc_car, 0.5f, 1f);
            } else {
                carMarker.setPosition(point);
            }
            if (index == pointCount - 1) {
                progressBar.showPlayIcon();
            }
            LatLngBounds visibleRegion = projection.getVisibleRegion().latLngBounds;
            // The camera only pans when the car leaves the cached visible region, keeping the
            // current zoom, so the view does not jump on every point.
            if (!visibleRegion.contains(point)) {
                moveCameraKeepZoom(point.latitude, point.longitude, true);
            }
        }
    };
    private TextView promptView;


    /**
     * Builds one chart entry per track location, carrying its speed value, a time label, a speed
     * label and the location itself; it returns null when there is no track or no location array.
     */
    private List<TrackLineChart.ChartEntry> toChartPoints(HistoryTrackModel track) {
        if (track == null || track.loc == null) {
            return null;
        }
        List<TrackLineChart.ChartEntry> pts = new ArrayList<>(track.loc.length);
        for (HistoryTrackModel.LocModel loc : track.loc) {
            TrackLineChart.ChartEntry pt = new TrackLineChart.ChartEntry(loc.speed);
            // The time label is the timestamp from character 14 onward; a timestamp shorter than
            // 14 characters would make substring throw.
            pt.setTimeLabel(loc.ts.substring(14));
            pt.setSpeedLabel(loc.speed + "km");
            pt.setLoc(loc);
            pts.add(pt);
        }
        return pts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_track_map, R.id.map, inflater, container, savedInstanceState);
        bindLoadingView(rootView);
        rootView.findViewById(R.id.ibtnMapType).setOnClickListener(this);
        progressBar = (TrackProgressBar2) rootView.findViewById(R.id.trackProgressBar);
        trackInfoLayout = rootView.findViewById(R.id.layout_track_info);
        progressView = (TrackProgressView) rootView.findViewById(R.id.trackProgressView);
        // Starting Y range for the chart before any data arrives; onRouteReady then sets the speed
        // mark from the bike's limit.
        progressView.setMaxYAxis(60);
        // When the user scrubs the chart, the player jumps to that index; if it is not currently
        // playing, follow is disabled and the pause icon is shown first.
        progressView.setOnProgressListener(new TrackProgressView.ProgressListener() {
            @Override
            public void onProgressChanged(int index) {
                if (!mTrackPlayer.isPlaying()) {
                    mTrackPlayer.disableFollow();
                    progressBar.showPauseIcon();
                }
                mTrackPlayer.setIndex(index);
            }
        });
        startAddressView = (TextView) rootView.findViewById(R.id.tv_path_start);
        endAddressView = (TextView) rootView.findViewById(R.id.tv_path_end);
        distanceView = (TextView) rootView.findViewById(R.id.tv_distance);
        speedView = (TextView) rootView.findViewById(R.id.tv_speed);
        driveTimeView = (TextView) rootView.findViewById(R.id.tv_drive_time);
        driveTimeUnitView = (TextView) rootView.findViewById(R.id.tv_drive_time_unit);
        topSpeedView = (TextView) rootView.findViewById(R.id.tv_top_speed);
        overspeedView = (TextView) rootView.findViewById(R.id.tv_overspeed_distance);
        promptView = (TextView) rootView.findViewById(R.id.tv_prompt);
        rootView.findViewById(R.id.ibtn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btnMapChange).setOnClickListener(this);
        // The last saved map position from AppStorage is passed in, so the camera starts where the
        // user last left the map.
        initBikeAndTrack(AppStorage.getInstance(activity).getMapPosition());
        return rootView;
    }

    /**
     * Includes every route point in one bounds box and moves the camera to fit it with 50 dp of
     * padding on each side.
     */
    private void fitCameraToTrack(LatLng[] trackPoints) {//整体最优化
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int j = 0; j < trackPoints.length; j++) {
            builder.include(trackPoints[j]);
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), DensityUtil.getInstance(activity).dp2px(50.0F)));
    }

    private void initBikeAndTrack(JSONObject position) {
        Bundle bundle = getArguments();
        int bikeId = bundle.getInt("param_bike_id", 0);
        // An unknown bike id, or the default 0 when the argument is absent, gives no bike info;
        // the activity then shows a toast and finishes before any request is sent.
        bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        if (bikeInfo == null) {
            AppUtil.makeGeneralToastFromResource(activity, R.string.error_bike_unbind);
            activity.finish();
            return;
        }

        if (position != null) {
            try {
                // A saved position missing latitude, longitude or zoom throws JSONException, which
                // is ignored, and the camera keeps its default view.
                moveCamera(position.getDouble("latitude"), position.getDouble("longitude"), (float) position.getDouble("zoom"), false);
            } catch (JSONException e) {
            }
        }

        // Maps the playback bar's buttons onto the player and the camera; every player action
        // checks mTrackPlayer for null because the bar can be used before a track loads.
        progressBar.setOnPlayerListener(new TrackProgressBar2.ControlListener() {

            @Override
            public void onPause() {
                if (mTrackPlayer != null) {
                    if (!mTrackPlayer.isPlaying()) {
                        clearMap();
                    }
                    mTrackPlayer.disableFollow();
                }
            }

            @Override
            public void onPlay() {
                if (mTrackPlayer != null) {
                    mTrackPlayer.enableFollow();
                }
            }

            @Override
            public void onSpeedChange(int speed) {
                if (mTrackPlayer != null) {
                    mTrackPlayer.setStep(speed);
                }
            }

            @Override
            public void onRangeAll() {
                // Refits to the whole route only after onRouteReady has stored a non-empty point
                // array.
                if (trackPoints != null && trackPoints.length > 0) {
                    fitCameraToTrack(trackPoints);
                }
            }

            @Override
            public void onRangeNear() {
                if (carMarker != null) {
                    LatLng latLng = carMarker.getPosition();
                    // Zooms to level 18 on the car's current position; nothing happens before the
                    // first point has placed the marker.
                    moveCamera(latLng.latitude, latLng.longitude, 18f, false);
                }
            }

            // Swaps the speed chart and the summary panel: each of the two callbacks shows one of
            // them and hides the other with INVISIBLE, so the layout keeps its space.
            @Override
            public void onCurveOff() {
                progressView.setVisibility(View.INVISIBLE);
                trackInfoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDetailOn() {
                progressView.setVisibility(View.VISIBLE);
                trackInfoLayout.setVisibility(View.INVISIBLE);
            }

        });
        // The usage record passed as "param1" supplies the time range and, in showSummary, the
        // average speed text.
        BikeUsageDetailsModel.BikeUsageDetailModel data = (BikeUsageDetailsModel.BikeUsageDetailModel) getArguments().getSerializable("param1");
        BikeUsageViewModel bikeUsageViewModel = new BikeUsageViewModel(data);
        bikeUsageModel = bikeUsageViewModel;
        String startTime = bikeUsageViewModel.getBegintime();
        String endTime = bikeUsageViewModel.getEndtime();
        // Both ends of the range must be non-empty; otherwise nulls are passed and
        // queryTrackHistory substitutes the current day.
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            queryTrackHistory(bikeInfo.bike_id, startTime, endTime);
        } else {
            queryTrackHistory(bikeInfo.bike_id, null, null);
        }

    }

    /**
     * Most figures come from the server summary, but the average speed comes from the usage record
     * in bikeUsageModel.
     */
    private void showSummary(HistoryTrackModel.SummaryModel summary) {
        startAddressView.setText("起点：" + summary.getAddr_b());
        endAddressView.setText("终点：" + summary.getAddr_e());
        distanceView.setText(String.valueOf(summary.getDistance()));
        speedView.setText(bikeUsageModel.getSpeed());
        driveTimeView.setText(summary.getTime());
        driveTimeUnitView.setText(summary.getTimeUnit());
        topSpeedView.setText(String.valueOf(summary.getMax_speed()) + "km/h");
        overspeedView.setText(summary.getOver_speed_dis() + "km");
        promptView.setText("");
    }


    private void startTrackQuery(int bikeId, String begin, String end) {
        // The returned request is kept in currentRequest, which queryTrackHistory checks to avoid
        // starting a second query while one is in flight.
        currentRequest = HttpMethods.getInstance(activity).getBikeTrack(bikeId, begin, end, trackCallback);
    }

    @Override
    public void onClick(View v) {
        // Only the back and map-change buttons act here; any other id, including other views
        // registered with this listener, falls to the empty default.
        switch (v.getId()) {
            case R.id.ibtn_back:
                getActivity().finish();
                break;
            case R.id.btnMapChange:
                showMapTypePopup(v);
                break;
            default:
                break;
        }
    }

    private void queryTrackHistory(int bikeId, String start, String end) {
        // without a time range, query the whole current day
        if (start == null || end == null) {
            // Builds today's full-day range, for example "2024-05-03 00:00:00" to "2024-05-03
            // 23:59:59" when the device date is that day.
            Calendar calendar = Calendar.getInstance();
            start = DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd") + " 00:00:00";
            end = DateUtils.formatDate(calendar.getTime(), "yyyy-MM-dd") + " 23:59:59";
        }
        // A call made while a request is still running is dropped entirely, so neither the map is
        // cleared nor a new range is queried.
        if (currentRequest == null || currentRequest.isFinished()) {
            clearMap();
            startTrackQuery(bikeId, start, end);
        }
    }

    private void startPlayback(HistoryTrackModel track) {
        BoltLogger.debug(TAG, "回放");

        // The previous player is stopped so that two players never drive the same marker and
        // chart.
        if (mTrackPlayer != null) {
            mTrackPlayer.stop();
        }
        mTrackPlayer = new TrackPlayer(activity, track);
        // The listener is attached as soon as the player is built, so onRouteReady and
        // onPointChanged report to this fragment.
        mTrackPlayer.setListener(playerListener);
        mTrackPlayer.disableFollow();
        progressBar.showPauseIcon();
    }

    /**
     * Maps the map's current type to the radio button to pre-check; any type other than satellite
     * or 4 selects the normal-map button.
     */
    private int getMapTypeViewId() {
        int mapType = aMap.getMapType();
        if (mapType == AMap.MAP_TYPE_SATELLITE) {
            return R.id.rbtnSatelliteMap;
        }
        if (mapType == 4) {
            return R.id.rbtnThreeDmap;
        }
        return R.id.rbtnNormalMap;
    }

    /**
     * 地图展示样式切换
     */
    private void switchMapType(int id) {
        // Type 4 is handled as the normal map tilted by 35 degrees, while the normal and satellite
        // choices reset the tilt to 0.
        if (id == AMap.MAP_TYPE_NORMAL) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            CameraUpdate update = CameraUpdateFactory.changeTilt(0);
            aMap.animateCamera(update);
        } else if (id == AMap.MAP_TYPE_SATELLITE) {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            CameraUpdate update = CameraUpdateFactory.changeTilt(0);
            aMap.animateCamera(update);
        } else if (id == 4) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            // 地图倾斜度
            CameraUpdate update = CameraUpdateFactory.changeTilt(35);
            aMap.animateCamera(update);
        }
    }

    private View mapSwitchTagView;
    private View coverView;

    private void showMapTypePopup(View view) {
        // The popup is built once and reused, so its radio group is pre-checked from the map type
        // only on the first opening.
        if (mapTypePopup == null) {
            View popupView = LayoutInflater.from(activity).inflate(R.layout.map_change, null);
            mapTypePopup = new PopupWindow();
            mapTypePopup.setContentView(popupView);
            mapTypePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mapTypePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set so the focusable popup can be dismissed with the back
            // key.
            mapTypePopup.setBackgroundDrawable(new ColorDrawable());
            mapTypePopup.setOutsideTouchable(false);
            mapTypePopup.setFocusable(true);
            popupView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapTypePopup.dismiss();
                }
            });

            RadioGroup rgroupMapType = (RadioGroup) popupView.findViewById(R.id.rgroupMapType);
            rgroupMapType.check(getMapTypeViewId());
            rgroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rbtnNormalMap) {
                        switchMapType(AMap.MAP_TYPE_NORMAL);
                    } else if (checkedId == R.id.rbtnSatelliteMap) {
                        switchMapType(AMap.MAP_TYPE_SATELLITE);
                    } else if (checkedId == R.id.rbtnThreeDmap) {
                        switchMapType(4);
                    }
                }

            });
            mapSwitchTagView = rootView.findViewById(R.id.viewSwithMapTag);
            coverView = rootView.findViewById(R.id.viewCover);
            // Each dismissal, whether from the close button or elsewhere, fades out the dimming
            // cover that showMapTypePopup fades in.
            mapTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    coverView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                    coverView.setVisibility(View.GONE);
                }
            });
        }
        mapTypePopup.showAsDropDown(mapSwitchTagView);
        coverView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        coverView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Runs before super.onResume; when the player reports that it is playing, the bar shows
        // the pause icon and follow is disabled.
        if (mTrackPlayer != null && mTrackPlayer.isPlaying()) {
            progressBar.showPauseIcon();
            mTrackPlayer.disableFollow();
        }
        super.onResume();
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onPause() {
        // Mirrors onResume: when the player reports that it is playing, the bar is switched to the
        // play icon and follow is enabled before super.onPause.
        if (mTrackPlayer != null && mTrackPlayer.isPlaying()) {
            progressBar.showPlayIcon();
            mTrackPlayer.enableFollow();
        }
        super.onPause();
    }

    private TrackProgressView progressView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog and the player are shut down with the view, so no callback tries to
        // update views that no longer exist.
        LoadingDialog.dismiss(activity);

        if (mTrackPlayer != null) {
            mTrackPlayer.stop();
        }
    }


}
