/*
 * Shows one bike's recorded route for a time range on an AMap map, with a speed chart, a playback
 * control bar and a trip summary. View creation reads the bike id and a usage record from the
 * arguments, and queryTrackRange then sends the track request. historyCallback checks the reply,
 * parses the track off the main thread, shows the summary and, when the track has points, starts a
 * TrackPlayer. The player's listener gets onRouteReady, which draws the start and end markers, the
 * speed track and the chart, and onPointChanged, which moves the car marker and the chart cursor.
 * trackPlayer, carMarker, trackPoints and summary are shared between these callbacks and the
 * control-bar handlers, several of which check for null before acting.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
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
import com.elmetra.qws.activity.SpeedActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.BaseInfoStorage;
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
import com.elmetra.qws.view.crouton.LoadingDialog;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects arguments holding an int under "param_bike_id" and a serializable usage record under
 * "param1". If the bike id does not resolve to stored bike info, the host activity is finished
 * during view creation.
 */
public class HistoryTrackFragment2 extends BaseMapFragment implements View.OnClickListener {

    /**
     * 速度报警
     */
    public static final int REQUEST_SPEED = 0;


    // 轨迹回放
    private TrackPlayer trackPlayer;

    private TextView tvPathStart, tvPathEnd, tvDistance, tvSpeed, tvDriveTime, tvDriveTimeUnit;

    /**
     * tvTopSpeed acts as a button that opens the speed settings, but only while the speed alert is
     * off.
     */
    private TextView tvTopSpeed, tvOverspeedDistance, tvPrompt;

    /**
     * 当前查询的车辆
     */
    private BikeInfoModel bikeInfo;

    /**
     * Built from the "param1" argument. It supplies the requested time range and the speed text
     * that showSummary displays.
     */
    private BikeUsageViewModel usageViewModel;
    /**
     * Holds the last summary from the server. It stays null until a track reply arrives, and
     * setZoomControls shows zero values while it is null.
     */
    private HistoryTrackModel.SummaryModel summary;

    private static final String TAG = "HistoryTrackFragment";
    private View switchMapTag;
    private View mapCover;
    private PopupWindow mapTypePopup;

    /**
     * Shows the loading view when the request is sent and hides it on failure. On success it
     * parses the data in an AsyncTask and touches the views only in onPostExecute.
     */
    private HttpListener historyCallback = new JsonResultListener() {
        @Override
        public void onPrepare() {
            showLoadingView();
        }

        @Override
        public void handleJson(JSONObject json) {
            final ResultV2 result = new ResultV2(json);
            if (result.checkSuccess(activity)) {
                new AsyncTask<Void, Integer, HistoryTrackModel>() {
                    @Override
                    protected HistoryTrackModel doInBackground(Void... params) {
                        // Parsing runs off the UI thread and may yield null, which onPostExecute
                        // checks.
                        return JsonUtils.parseJsonObject(result.getData(), HistoryTrackModel.class);
                    }

                    @Override
                    protected void onPostExecute(HistoryTrackModel model) {
                        super.onPostExecute(model);
                        // Skips all view work if the activity began finishing while parsing ran.
                        if (activity.isFinishing()) {
                            return;
                        }
                        hideLoadingView();
                        if (model != null) {
                            showSummary(model.summary);
                            // A summary is shown even for an empty track. Playback needs at least
                            // one point, because onRouteReady reads the first and last entries.
                            if (model.size() > 0) {
                                startTrackPlayback(model);
                            }
                        }
                    }

                    ;
                }.execute();
            } else {
                hideLoadingView();
            };
        }
    };

    private TrackProgressView trackProgressView;
    private View trackInfoLayout;
    private TrackProgressBar2 trackProgressBar;
    /**
     * Route points from the latest onRouteReady. They stay null until then, so onRangeAll does
     * nothing before a route exists.
     */
    private LatLng[] trackPoints;
    /**
     * Moving car icon. It is created on the first point change and removed whenever a new route
     * arrives.
     */
    Marker carMarker;
    /**
     * Cached speed alert flag for this bike. It is read at setup and read again after
     * SpeedActivity returns.
     */
    boolean speedAlertOn;
    private TrackPlayer.Listener playerListener = new TrackPlayer.Listener() {
        // Point count of the current route. Reaching index lastIndex - 1 means the last point: a
        // size of 120 ends at index 119, where the bar switches to its play icon.
        int lastIndex;
        // Captured at the end of onRouteReady, after the camera has fitted the route. It is used
        // to test whether the car is still inside the visible region.
        Projection projection;

        @Override
        public void onPointChanged(int index, LatLng latLng, String ts) {
            trackProgressView.setProgress(index);
            if (carMarker == null) {
                carMarker = addAnchoredIconMarker(latLng.latitude, latLng.longitude, R.drawable.ic_loc_car, 0.5f, 1f);
            } else {
                carMarker.setPosition(latLng);
            }
            if (index == lastIndex - 1) {
                trackProgressBar.showPlayIcon();
            }

            // Recentres only when the car leaves the visible bounds, keeping the current zoom, so
            // the camera does not move on every point.
            if (!projection.getVisibleRegion().latLngBounds.contains(latLng)) {
                moveCameraKeepZoom(latLng.latitude, latLng.longitude, true);

            }

        }

        @Override
        public void onRouteReady(LatLng[] latLngs, Date[] timestamps, int size, float centerLatidute) {
            // Ignores a route that arrives after the fragment is detached.
            if (!isAttached()) {
                return;
            }
            lastIndex = size;

            trackPoints = latLngs;
            // Drops the old car marker so that the next onPointChanged creates a fresh one at the
            // new route's position.
            if (carMarker != null) {
                carMarker.remove();
                carMarker = null;
            }
            LatLng start = latLngs[0];
            LatLng end = latLngs[latLngs.length - 1];
            addIconMarker(start.latitude, start.longitude, R.drawable.ic_start);
            addIconMarker(end.latitude, end.longitude, R.drawable.ic_end);

            // A max_speed of zero or below means no limit is set. Integer.MAX_VALUE then puts the
            // mark out of reach: 0 becomes 2147483647, while 45 stays 45.
            int maxSpeed = bikeInfo.max_speed <= 0 ? Integer.MAX_VALUE : bikeInfo.max_speed;
            trackProgressView.setYMark(maxSpeed);
            trackProgressView.setData(buildChartEntries(trackPlayer.getTrack()));

            // The same limit value is passed to the map track as to the chart mark.
            drawSpeedTrack(latLngs, trackPlayer.getTrack().loc, maxSpeed);

            // The camera is fitted before the projection is read, so the visible-region test uses
            // the fitted view.
            fitTrackBounds(latLngs);

            projection = aMap.getProjection();
        }
    };

    /**
     * Turns each track point into a chart entry. Speed is the value, the time of day is the label
     * and the point itself is attached. Returns null when the track or its point array is missing.
     */
    private List<TrackLineChart.ChartEntry> buildChartEntries(HistoryTrackModel track) {
        if (track == null || track.loc == null) {
            return null;
        }
        List<TrackLineChart.ChartEntry> list = new ArrayList<>(track.loc.length);

        for (HistoryTrackModel.LocModel locModel : track.loc) {
            TrackLineChart.ChartEntry entry = new TrackLineChart.ChartEntry(locModel.speed);
            // Drops the first 11 characters; for a timestamp in yyyy-MM-dd HH:mm:ss form this
            // leaves HH:mm:ss. A ts shorter than 11 characters throws.
            entry.setTimeLabel(locModel.ts.substring(11));
            entry.setSpeedLabel(locModel.speed + "km");
            entry.setLocation(locModel);
            list.add(entry);
        }
        return list;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_track_map, R.id.map, inflater, container, savedInstanceState);
        bindLoadingView(rootView);
        rootView.findViewById(R.id.ibtnMapType).setOnClickListener(this);

        trackProgressBar = (TrackProgressBar2) rootView.findViewById(R.id.trackProgressBar);

        trackInfoLayout = rootView.findViewById(R.id.layout_track_info);
        trackProgressView = (TrackProgressView) rootView.findViewById(R.id.trackProgressView);
        // Fixes the chart's Y axis maximum at 60 before any data arrives.
        trackProgressView.setMaxYAxis(60);
        // Dragging the chart seeks the player to that index. When the player is not playing,
        // follow is turned off and the bar shows its pause icon first.
        trackProgressView.setOnProgressListener(new TrackProgressView.ProgressListener() {
            @Override
            public void onProgressChanged(int index) {
                if (!trackPlayer.isPlaying()) {
                    trackPlayer.disableFollow();
                    trackProgressBar.showPauseIcon();
                }
                trackPlayer.setIndex(index);
            }
        });

        tvPathStart = (TextView) rootView.findViewById(R.id.tv_path_start);
        tvPathEnd = (TextView) rootView.findViewById(R.id.tv_path_end);
        tvDistance = (TextView) rootView.findViewById(R.id.tv_distance);
        tvSpeed = (TextView) rootView.findViewById(R.id.tv_speed);
        tvDriveTime = (TextView) rootView.findViewById(R.id.tv_drive_time);
        tvDriveTimeUnit = (TextView) rootView.findViewById(R.id.tv_drive_time_unit);
        tvTopSpeed = (TextView) rootView.findViewById(R.id.tv_top_speed);
        tvOverspeedDistance = (TextView) rootView.findViewById(R.id.tv_overspeed_distance);
        tvPrompt = (TextView) rootView.findViewById(R.id.tv_prompt);


        rootView.findViewById(R.id.ibtn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btnMapChange).setOnClickListener(this);

        // 最后一个可视区域
        JSONObject json = AppStorage.getInstance(activity).getMapPosition();
        // Runs after every view is bound, since initFromArguments sets listeners and texts on
        // them.
        initFromArguments(json);


        return rootView;
    }

    /**
     * Builds bounds over every route point and moves the camera without animation so the whole
     * route fits. The 50 dp padding is converted to pixels.
     */
    private void fitTrackBounds(LatLng[] latLngs) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < latLngs.length; i++) {
            builder.include(latLngs[i]);
        }
        int padding = DensityUtil.getInstance(activity).dp2px(50);
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    private void initFromArguments(JSONObject json) {
        Bundle arguments = getArguments();
        int bikeId = arguments.getInt("param_bike_id", 0);
        bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        // A bike id that is missing or unknown to the local store ends the screen with a toast.
        if (bikeInfo == null) {
            AppUtil.makeGeneralToastFromResource(activity, R.string.error_bike_unbind);
            activity.finish();
            return;
        }


        // Restores the last saved camera. A missing key throws JSONException, which is ignored,
        // leaving the camera unchanged.
        if (json != null) {
            try {
                double lat = json.getDouble("latitude");
                double lng = json.getDouble("longitude");
                float zoom = (float) json.getDouble("zoom");
                moveCamera(lat, lng, zoom, false);
            } catch (JSONException e) {
            }

        }

        // The playback bar's handlers. The play, pause and speed handlers do nothing until a
        // player exists.
        trackProgressBar.setOnPlayerListener(new TrackProgressBar2.ControlListener() {
            @Override
            public void onPause() {
                if (trackPlayer != null) {
                    if (!trackPlayer.isPlaying()) {
                        clearMap();
                    }
                    trackPlayer.disableFollow();
                }
            }

            @Override
            public void onPlay() {
                if (trackPlayer != null) {
                    trackPlayer.enableFollow();
                }
            }

            @Override
            public void onSpeedChange(int speed) {
                if (trackPlayer != null) {
                    trackPlayer.setStep(speed);
                }
            }

            @Override
            public void onRangeAll() {
                if (trackPoints != null) {
                    fitTrackBounds(trackPoints);
                }
            }

            @Override
            public void onRangeNear() {
                if (carMarker != null) {
                    LatLng latLng = carMarker.getPosition();
                    // Zooms to level 18 on the car's current position.
                    moveCamera(latLng.latitude, latLng.longitude, 18, false);
                }
            }

            @Override
            public void onCurveOff() {
                // onCurveOff and onDetailOn switch between the speed chart and the text summary,
                // so exactly one of them is visible.
                trackProgressView.setVisibility(View.INVISIBLE);
                trackInfoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDetailOn() {
                trackProgressView.setVisibility(View.VISIBLE);
                trackInfoLayout.setVisibility(View.INVISIBLE);
            }
        });


        usageViewModel = new BikeUsageViewModel((BikeUsageDetailsModel.BikeUsageDetailModel) getArguments().getSerializable("param1"));
        String begintime = usageViewModel.getBegintime();
        String endtime = usageViewModel.getEndtime();
        // If either time is empty, both are passed as null, and queryTrackRange then falls back to
        // today's full day.
        if (TextUtils.isEmpty(begintime) || TextUtils.isEmpty(endtime)) {
            queryTrackRange(bikeInfo.bike_id, null, null);
        } else {
            queryTrackRange(bikeInfo.bike_id, begintime, endtime);
        }

        // Read after the request is sent, so summary is usually still null here and
        // setZoomControls shows zero values until showSummary runs.
        speedAlertOn = BaseInfoStorage.getInstance().isMaxSpeedOpen(bikeInfo.bike_id);
        setZoomControls(speedAlertOn);

    }

    /**
     * Fills the top speed and overspeed distance fields from the alert flag, the bike's max_speed
     * and the cached summary. With the alert off, tvTopSpeed becomes clickable to open
     * SpeedActivity; with it on, the click listener is removed.
     */
    private void setZoomControls(boolean on) {
        if (!on) {
            tvOverspeedDistance.setText("超速提醒未选择");
            tvTopSpeed.setText("已关闭 - 点击设置");
            tvTopSpeed.setOnClickListener(this);
        } else {
            if (bikeInfo.max_speed <= 0) {
                tvOverspeedDistance.setText("超速提醒未选择");
            } else {
                tvOverspeedDistance.setText(summary == null ? "0km" : summary.getOver_speed_dis() + "km");
            }
            tvTopSpeed.setText(summary == null ? "0km/h" : summary.getMax_speed() + "km/h");
            tvTopSpeed.setOnClickListener(null);
        }
    }

    /**
     * Stores the summary for later setZoomControls calls. The speed text and the cleared prompt
     * are set even when summary is null.
     */
    private void showSummary(HistoryTrackModel.SummaryModel summary) {
        this.summary = summary;
        if (summary != null) {
            tvPathStart.setText("起点：" + summary.getAddr_b());
            tvPathEnd.setText("终点：" + summary.getAddr_e());
            tvDistance.setText(String.valueOf(summary.getDistance()));
            tvDriveTime.setText(summary.getTime());
            tvDriveTimeUnit.setText(summary.getTimeUnit());
            setZoomControls(speedAlertOn);
        }
        tvSpeed.setText(usageViewModel.getSpeed());
        tvPrompt.setText("");
    }

    private void loadHistoryTrack(int bikeId, String begintime, String endtime) {
        // Keeping the call in currentRequest lets queryTrackRange refuse a second request while
        // this one runs.
        currentRequest = HttpMethods.getInstance(activity).getBikeTrack(bikeId, begintime, endtime, historyCallback);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            getActivity().finish();
        } else if (id == R.id.btnMapChange) {
            showMapTypePopup(v);
        } else if (id == R.id.tv_top_speed) {
            Intent intent = new Intent(activity, SpeedActivity.class);
            intent.putExtra("param", bikeInfo.bike_id);
            startActivityForResult(intent, REQUEST_SPEED);

        }
    }

    /**
     * 查询某辆摩托车的一段轨迹
     *
     * @param bikeId  摩托车ID
     * @param begin   开始时间
     * @param endTime 结束时间
     */
    private void queryTrackRange(int bikeId, String begin, String endTime) {
        // Missing bounds become today, from 00:00:00 to 23:59:59 by the device clock.
        if (begin == null || endTime == null) {
            Calendar c = Calendar.getInstance();
            begin = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd") + " 00:00:00";
            endTime = DateUtils.formatDate(c.getTime(), "yyyy-MM-dd") + " 23:59:59";
        }

        // A request still in flight means this query is dropped, including its clearMap.
        if (currentRequest != null && currentRequest.isRunning()) {
            return;
        }
        clearMap();
        loadHistoryTrack(bikeId, begin, endTime);
    }

    /**
     * 开始回放轨迹
     *
     * @param model 轨迹数据
     */
    private void startTrackPlayback(HistoryTrackModel model) {
        BoltLogger.debug(TAG, "回放");
        // Stops any earlier player before it is replaced.
        if (trackPlayer != null) {
            trackPlayer.stop();
        }
        trackPlayer = new TrackPlayer(activity, model);
        // The listener is attached right after creation, so the route and point callbacks reach
        // this fragment.
        trackPlayer.setListener(playerListener);
        trackPlayer.disableFollow();
        trackProgressBar.showPauseIcon();

    }

    @Override
    public String getTitle() {
        return TAG;
    }

    /**
     * Maps the current map type to the radio button to pre-check. Satellite and navi have their
     * own buttons; any other type selects normal.
     */
    private int currentMapTypeId() {
        int mapType = aMap.getMapType();
        if (mapType == AMap.MAP_TYPE_SATELLITE) {
            return R.id.rbtnSatelliteMap;
        } else if (mapType == AMap.MAP_TYPE_NAVI) {
            return R.id.rbtnThreeDmap;
        } else {
            return R.id.rbtnNormalMap;
        }
    }

    /**
     * Navi is shown as a normal map tilted 35 degrees, while normal and satellite reset the tilt
     * to 0. Any other value changes nothing.
     */
    private void applyMapType(int mapType) {

        if (mapType == AMap.MAP_TYPE_NORMAL) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            CameraUpdate cu = CameraUpdateFactory.changeTilt(0);
            aMap.animateCamera(cu);

        } else if (mapType == AMap.MAP_TYPE_SATELLITE) {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            CameraUpdate cu = CameraUpdateFactory.changeTilt(0);
            aMap.animateCamera(cu);

        } else if (mapType == AMap.MAP_TYPE_NAVI) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            CameraUpdate cu = CameraUpdateFactory.changeTilt(35);
            aMap.animateCamera(cu);
        }
    }

    /**
     * Builds the popup once on first use and reuses it afterwards. switchMapTag and mapCover are
     * looked up only inside this first-time block. The cover fades in on show and fades out on
     * dismiss.
     */
    private void showMapTypePopup(View view) {
        if (mapTypePopup == null) {
            View mapChangeView = LayoutInflater.from(activity).inflate(
                    R.layout.map_change, null);
            mapTypePopup = new PopupWindow();
            mapTypePopup.setContentView(mapChangeView);
            mapTypePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mapTypePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mapTypePopup.setBackgroundDrawable(new ColorDrawable());
            mapTypePopup.setOutsideTouchable(false);
            mapTypePopup.setFocusable(true);
            mapChangeView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapTypePopup.dismiss();
                }
            });
            RadioGroup rgHistoryMapType = (RadioGroup) mapChangeView
                    .findViewById(R.id.rgroupMapType);
            // The button is checked before the listener is attached, so this initial check does
            // not reapply the map type.
            rgHistoryMapType.check(currentMapTypeId());
            rgHistoryMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup arg0, int arg1) {
                    if (arg1 == R.id.rbtnNormalMap) {
                        applyMapType(AMap.MAP_TYPE_NORMAL);
                    } else if (arg1 == R.id.rbtnSatelliteMap) {
                        applyMapType(AMap.MAP_TYPE_SATELLITE);
                    } else if (arg1 == R.id.rbtnThreeDmap) {
                        applyMapType(AMap.MAP_TYPE_NAVI);
                    }
                }
            });
            switchMapTag = rootView.findViewById(R.id.viewSwithMapTag);
            mapCover = rootView.findViewById(R.id.viewCover);
            mapTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mapCover.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                    mapCover.setVisibility(View.GONE);
                }
            });

        }

        mapTypePopup.showAsDropDown(switchMapTag);
        mapCover.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        mapCover.setVisibility(View.VISIBLE);
    }


    @Override
    public void onResume() {
        // While playing, resume shows the pause icon and turns follow off; onPause does the
        // reverse.
        if (trackPlayer != null && trackPlayer.isPlaying()) {
            trackProgressBar.showPauseIcon();
            trackPlayer.disableFollow();

        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (trackPlayer != null && trackPlayer.isPlaying()) {
            trackProgressBar.showPlayIcon();
            trackPlayer.enableFollow();
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPEED) {
            // Re-reads the flag whatever the result code, since the user may have changed the
            // setting.
            speedAlertOn = BaseInfoStorage.getInstance().isMaxSpeedOpen(bikeInfo.bike_id);
            setZoomControls(speedAlertOn);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears loading dialogs tied to the activity and stops the player once the view is gone.
        LoadingDialog.clearAll(activity);
        if (trackPlayer != null) {
            trackPlayer.stop();
        }
    }


}
