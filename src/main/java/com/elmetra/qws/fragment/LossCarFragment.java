/*
 * Shows a bike on a map next to the user's own position and its lost-record location, and keeps
 * the bike position current by repeated server queries. setZoomControls starts one query, and
 * queryCallback handles the reply: it moves foundMarker, then schedules the next query through
 * timeoutHandler. So one query runs at a time, each starting no sooner than five seconds after the
 * last one began. adjustCamera frames the user, lost and found markers together until the user
 * touches the map or taps a marker. If the found marker was tapped, the camera follows it instead.
 * onResume and onPause attach and detach the location callback and the compass helper.
 */
package com.elmetra.qws.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.model.BikeLostRecordModel.BikeLostRecord;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.location.CarLocalV2Model;
import com.elmetra.qws.model.location.CarLocalV2Model.RuntimeBean;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.JsonResultListener;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.CompassListener;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import org.json.JSONObject;

public class LossCarFragment extends BaseMapFragment implements View.OnClickListener,
        GeocodeSearch.OnGeocodeSearchListener {
    private BikeLostRecord lostRecord;
    /**
     * foundMarker is shared by the polled bike position and the recorded found position, so
     * whichever writes last decides where it sits.
     */
    private Marker lostMarker, foundMarker;

    private LocationHelper locationHelper;
    private AMapLocation currentLocation;
    private Marker myMarker;

    private GeocodeSearch geocodeSearch;

    private TextView lossInfoText;

    private HttpTask queryTask;
    private BikeInfoModel bikeInfo;

    /**
     * The own-position marker is created on the first fix and only moved after that. Each fix also
     * reframes the camera and hands the marker to the compass helper.
     */
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationChanged(AMapLocation location) {
            currentLocation = location;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (myMarker == null) {
                MarkerOptions option = new MarkerOptions().anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                                getResources(), R.drawable.navi_map_gps_locked)))
                        .position(latLng);

                myMarker = aMap.addMarker(option);
            } else {
                myMarker.setPosition(latLng);
            }
            adjustCamera();
            // markerHelper is null from onPause until the next onResume, so this guard keeps a
            // late fix from dereferencing it.
            if (markerHelper != null) {
                markerHelper.setMarker(myMarker);
            }
        }

    };
    private CompassListener markerHelper;

    /**
     * Starts a single bike-location query and drops any pending poll message and any query in
     * flight, so two polls never overlap. The isManual flag rides on the task tag so the callback
     * knows whether to toast. Nothing happens while bikeInfo is null, so polling never starts.
     */
    private void setZoomControls(boolean isManual) {
        if (bikeInfo != null) {
            lastQueryTime = System.currentTimeMillis();
            timeoutHandler.removeMessages(0);
            HttpTask.cancel(queryTask);
            queryTask = HttpMethods.getInstance(activity).queryBikeLocationById(bikeInfo.bike_id, queryCallback);
            if (queryTask != null) {
                queryTask.setTag(isManual);
            }
        }
    }

    /**
     * This is the start time of the latest query, and handleJson uses it to space the next one.
     */
    long lastQueryTime;

    private HttpListener queryCallback = new JsonResultListener() {

        @Override
        public void onPrepare() {

        }

        @Override
        public void handleJson(JSONObject json) {
            // A detached fragment drops the reply and schedules nothing, which ends the polling
            // loop.
            if (!isAdded()) return;

            boolean fromUser = false;
            if (queryTask != null && queryTask.getTag() != null) {
                fromUser = (Boolean) queryTask.getTag();
            }

            ResultV2 r = new ResultV2(json);
            // A failure with code "64" returns before rescheduling, so polling stops. Other
            // failures fall through and may show the server message to the user.
            if (!r.isSuccess(activity)) {
                if ("64".equals(r.getCode())) {
                    return;
                }
            }

            CarLocalV2Model model = JsonUtils.parseJsonObject(r.getData(), CarLocalV2Model.class);
            if (model != null && model.size() > 0) {
                // Only the first runtime entry is used, reduced to the main device belonging to
                // bikeInfo.
                RuntimeBean.DeviceRuntimesBean mainBean = model.getRuntime().get(0)
                        .getMainDeviceRuntimesBean(bikeInfo);
                if (mainBean != null && mainBean.isLocation()) {
                    LatLng latlng = mainBean.getPosition(activity);
                    if (foundMarker == null) {
                        foundMarker = addCarMarker(latlng.latitude, latlng.longitude);
                    } else {
                        foundMarker.setPosition(latlng);
                    }
                    adjustCamera();
                } else {
                    // Background polls stay silent, and only a query flagged as manual warns that
                    // no position came back.
                    if (fromUser) {
                        AppUtil.makeGeneralToast(activity, "电动车位置没有获取到！");
                    }
                }
            } else {
                if (fromUser) {
                    if (r.isSuccess(activity)) {
                        AppUtil.makeGeneralToast(activity, "电动车位置没有获取到！");
                    } else {
                        AppUtil.makeGeneralToast(activity, r.getMessage());
                    }
                }
            }

            // Poll the bike position at most once every 5 seconds
            int delay = (int) (System.currentTimeMillis() - lastQueryTime);
            // For example, if the reply took 1200 ms, the next query is posted after 3800 ms. If
            // it took 6000 ms, it starts at once.
            if (delay < 5000) {
                timeoutHandler.sendEmptyMessageDelayed(0, 5000 - delay);
            } else {
                setZoomControls(false);
            }
        }

    };

    /**
     * What 0 is the only message sent here, and it triggers the next poll.
     */
    Handler timeoutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Messages arriving after detach are ignored, which stops polling.
            if (!isAdded()) return false;
            if (msg.what == 0) {
                setZoomControls(false);
            }
            return false;
        }
    });

    public LossCarFragment() {
        // Required empty public constructor
    }

    /**
     * The bike model goes into the arguments under "param", and initViews reads it back under the
     * same key.
     */
    public static LossCarFragment newInstance(BikeInfoModel model) {
        Bundle args = new Bundle();
        args.putSerializable("param", model);
        LossCarFragment fragment = new LossCarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_loss_car, R.id.map, inflater, container,
                savedInstanceState);

        uiSettings.setCompassEnabled(true);
        lossInfoText = (TextView) rootView.findViewById(R.id.tvLossInfo);
        // initViews has to run after createMapView, because the markers and queries it triggers
        // rely on the map being set up.
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        locationHelper.setLocationCallback(locationListener);
        // On the first resume the helper built in initViews is still present. After any pause a
        // fresh one is created and given the current own-position marker.
        if (markerHelper == null) {
            markerHelper = new CompassListener(getContext());
            markerHelper.setMarker(myMarker);
        }
        markerHelper.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The compass helper is released and set to null. onResume creates and starts a new one.
        if (markerHelper != null) {
            markerHelper.stop();
            markerHelper.setMarker(null);
            markerHelper = null;
        }
        // Only the callback is detached here. The location helper keeps running until onDestroy
        // releases it.
        locationHelper.clearLocationCallback(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationHelper.destroy();
    }

    private void initViews() {
        markerHelper = new CompassListener(getContext());
        if (markerHelper != null) {
            markerHelper.start();
        }
        geocodeSearch = new GeocodeSearch(activity);
        geocodeSearch.setOnGeocodeSearchListener(this);
        locationHelper = new LocationHelper(activity);
        // Location must be running before the first query, so that a fix can complete the three
        // markers adjustCamera needs.
        locationHelper.startLocation();

        bikeInfo = (BikeInfoModel) getArguments().getSerializable("param");
        // The first query is not manual, so a missing position shows no toast.
        setZoomControls(false);

    }

    /**
     * With a found record, polling is stopped: the pending message is removed and the query is
     * cancelled. The marker is then pinned to the recorded found coordinates and centred without
     * changing zoom. Otherwise the lost location gets a bottom-anchored icon, and its description
     * is shown only when non-empty.
     */
    public void showLostRecord(boolean isBikeFound, BikeLostRecord bean) {
        if (bean != null) {
            this.lostRecord = bean;
            if (isBikeFound) {
                timeoutHandler.removeMessages(0);
                HttpTask.cancel(queryTask);
                if (foundMarker == null) {
                    foundMarker = addDeviceMarker(bean.foundlati, bean.foundlongi);
                } else {
                    foundMarker.setPosition(new LatLng(bean.foundlati, bean.foundlongi));
                }
                moveCameraKeepZoom(bean.foundlati, bean.foundlongi, false);
            } else {
                lostMarker = addAnchoredIconMarker(bean.lostlati, bean.lostlongi, R.drawable.ic_loss, 0.5f, 1.0f);
                adjustCamera();

                if (!TextUtils.isEmpty(bean.lostdesc)) {
                    lossInfoText.setVisibility(View.VISIBLE);
                    lossInfoText.setText(bean.lostdesc);
                }
            }
        }

    }

    private boolean foundMarkerSelected = false;

    /**
     * Follow mode takes precedence. The fit-all mode needs all three markers and no user
     * interaction, using 200 pixels of padding around their bounds.
     */
    private void adjustCamera() {
        if (foundMarkerSelected) {
            // foundMarkerSelected can only be true when foundMarker existed at click time, so this
            // dereference has a marker.
            moveCameraKeepZoom(foundMarker.getPosition().latitude, foundMarker.getPosition().longitude, true);
        } else if (!userInteracted && lostMarker != null && foundMarker != null && myMarker != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder().include(foundMarker.getPosition())
                    .include(lostMarker.getPosition()).include(myMarker.getPosition());
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    @Override
    protected LatLng getCurrentLocation() {
        // Returns null until the first location fix arrives.
        return currentLocation != null
                ? new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())
                : null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Markers without an attached object use the lost-car layout, and all others fall back to
        // the base class.
        if (marker.getObject() == null) {
            View infoContent = getLayoutInflater().inflate(R.layout.custom_info_loss_car, null);
            fillInfoWindow(marker, infoContent);
            return infoContent;
        } else {
            return super.getInfoContents(marker);
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        if (marker.getObject() == null) {
            View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_loss_car, null);
            fillInfoWindow(marker, infoWindow);
            return infoWindow;
        } else {
            return super.getInfoWindow(marker);
        }
    }

    @Override
    public void fillInfoWindow(Marker marker, View infoWindow) {
        if (marker.getObject() != null) {
            super.fillInfoWindow(marker, infoWindow);
        } else {
            // The title goes to the first line and the snippet to the second.
            String title = marker.getTitle();
            String snippet = marker.getSnippet();
            TextView tv1 = (TextView) infoWindow.findViewById(R.id.tvInfo1);
            TextView tv2 = (TextView) infoWindow.findViewById(R.id.tvInfo2);
            tv1.setText(title);
            tv2.setText(snippet);
            lossInfoText.requestFocus();
            DensityUtil din = DensityUtil.getInstance(activity);
            // The snippet width is capped at the screen width minus 30 dp. On a 1080-pixel screen
            // where 30 dp equals 90 px, the cap is 990 px.
            tv2.setMaxWidth(din.getScreenWidth() - din.dp2px(30.0F));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Any marker tap stops the automatic framing for good, since userInteracted is never
        // reset. Tapping the found marker enables follow mode, and tapping any other marker turns
        // it off. Returning false keeps the map's default click behaviour.
        userInteracted = true;
        foundMarkerSelected = foundMarker != null && marker.getId().equals(foundMarker.getId());
        return false;
    }

    boolean userInteracted = false;

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        // Any touch on the map also ends the automatic fit-all framing.
        userInteracted = true;
    }

    @Override
    public String getTitle() {
        return "LossCarFragment";
    }

}
