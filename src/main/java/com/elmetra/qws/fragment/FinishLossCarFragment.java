/*
 * Lets the user end a lost-bike search by choosing a spot on an AMap map and submitting that spot
 * together with its reverse-geocoded address. A location fix centres the camera at zoom 18. Each
 * camera move sets the address view to the loading text, and each finished move reverse-geocodes
 * the new centre into that view. Confirm sends the camera target and address through endFindLost,
 * then fetches the bike list again, reloads the bike from UserInfoStorage and broadcasts
 * "action_security". It then sets RESULT_OK and shows a dialog that finishes the activity. The
 * location callback is attached in onResume and detached in onPause, and the helper is destroyed
 * with the view.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.event.SecurityEvent;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

public class FinishLossCarFragment extends BaseMapFragment implements View.OnClickListener,
        AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, GeocodeSearch.OnGeocodeSearchListener {
    private BikeInfoModel bike;
    private LocationHelper locationHelper;
    private GeocodeSearch geocoder;
    private HeaderBar titleBar = new HeaderBar();
    private TextView addressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mapView and aMap are used a few lines later, so both must be usable once createMapView
        // returns.
        rootView = createMapView(R.layout.fragment_finish_loss_car, R.id.map, inflater, container, savedInstanceState);
        titleBar.bindFragmentHeader(this, rootView);
        titleBar.setTitle("");
        titleBar.setBackButton(activity);

        rootView.findViewById(R.id.btnConfirm).setOnClickListener(this);
        addressView = (TextView) rootView.findViewById(R.id.tvAddress);

        locationHelper = new LocationHelper(activity, mapView);
        locationHelper.setOnceLocation(true);

        geocoder = new GeocodeSearch(activity);
        geocoder.setOnGeocodeSearchListener(this);

        aMap.setOnMapLoadedListener(this);
        aMap.setOnCameraChangeListener(this);

        // Locating starts only after the geocoder and map listeners are attached, so the first fix
        // and its camera move have handlers ready.
        loadBikeFromArguments();
        return rootView;
    }

    private void startLocating() {
        locationHelper.startLocation();
    }

    /**
     * This text is both a placeholder and a marker. submitLocation refuses to send while the
     * address view still shows it, and uses it as the toast message when it refuses.
     */
    private final String loadingText = "正在获取位置信息...";

    @Override
    public void onResume() {
        super.onResume();
        // The callback is attached only between onResume and onPause, so locationListener only
        // receives fixes while the fragment is in the foreground.
        locationHelper.setLocationCallback(locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        locationHelper.clearLocationCallback(locationListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        locationHelper.destroy();
    }

    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationChanged(AMapLocation location) {
            // The camera move also ends in onCameraChangeFinish, which geocodes the same point, so
            // a single fix can cause two reverse-geocode requests.
            moveCamera(location.getLatitude(), location.getLongitude(), 18, false);
            // 5 is the search radius in metres, and GeocodeSearch.AMAP marks the point as AMap
            // coordinates.
            geocoder.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(location.getLatitude(), location.getLongitude()),
                    5, GeocodeSearch.AMAP));
        }
    };

    private void loadBikeFromArguments() {
        // The bike from the arguments supplies bike_id and lost_id for the endFindLost request.
        bike = (BikeInfoModel) getArguments().getSerializable("param_dev_detail");
        startLocating();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                submitLocation();
                break;
        }
    }

    private void submitLocation() {
        final String address = addressView.getText().toString();
        LatLng latLng = aMap.getCameraPosition().target;
        // Example: the user drags the map and lets go. Until onRegeocodeSearched replaces the
        // text, the address still equals loadingText, so tapping confirm only shows the toast and
        // sends nothing.
        if (latLng == null || TextUtils.isEmpty(address) || loadingText.equals(address)) {
            AppUtil.makeGeneralToast(activity, loadingText);
            return;
        }

        // Coordinates are passed longitude first, which is the order of the endFindLost
        // parameters.
        currentRequest = HttpMethods.getInstance(activity).endFindLost(bike.bike_id, bike.lost_id, latLng.longitude, latLng.latitude, address,
                new HttpListener() {
                    @Override
                    public void onPrepare() {
                        showProgress();
                    }

                    @Override
                    public void onResult(String json) {
                        ResultV2 result = new ResultV2(json);
                        // On success the progress stays visible through the second request and is
                        // hidden in its onResult; on failure it is hidden here. If the refresh
                        // request fails, the progress is hidden but no dialog appears.
                        if (result.checkSuccess(activity)) {
                            currentRequest = HttpMethods.getInstance(activity).getBikeListForId(bike.bike_id, new HttpListener() {
                                @Override
                                public void onPrepare() {

                                }

                                @Override
                                public void onResult(String json) {
                                    hideProgress();
                                    ResultV2 refreshResult = new ResultV2(json);
                                    if (refreshResult.checkSuccess(activity)) {
                                        // The bike is read again from storage after the refresh,
                                        // so the SecurityEvent carries the main device's updated
                                        // security state.
                                        bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                                        LocalBroadcast.getInstance().sendWithParam("action_security",
                                                new SecurityEvent(bike.bike_id, false, bike.getMainDevice().getSecurity()));
                                        // RESULT_OK is set before the dialog appears, so the
                                        // caller sees it when the activity finishes. Because the
                                        // dialog cannot be cancelled, its confirm button is the
                                        // only way it closes.
                                        activity.setResult(Activity.RESULT_OK);
                                        new CustomDialog.Builder(activity).setCancelable(false).setTitle("").setMessage("")
                                                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        activity.finish();
                                                    }
                                                }).create().show();
                                    }
                                }
                            });
                        } else {
                            hideProgress();
                        }
                    }
                });
    }

    @Override
    public String getTitle() {
        return "FinishLossCarFragment";
    }

    @Override
    public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
        // 1000 is AMap's success code
        if (resultCode == 1000 && isAdded()) {
            addressView.setText(result.getRegeocodeAddress().getFormatAddress());
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Resetting to the loading text on every move blocks submission until the geocode for the
        // final camera position returns.
        addressView.setText(loadingText);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // The camera centre is geocoded here and is also the point submitLocation sends, so the
        // address and the coordinates describe the same spot.
        LatLng latLng = position.target;
        geocoder.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude),
                5, GeocodeSearch.AMAP));
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * Both info-window hooks inflate custom_finish_loss_bike and fill it through fillInfoWindow
     * with the marker's snippet.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View infoContent = getLayoutInflater().inflate(R.layout.custom_finish_loss_bike, null);
        fillInfoWindow(marker, infoContent);
        return infoContent;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View infoContent = getLayoutInflater().inflate(R.layout.custom_finish_loss_bike, null);
        fillInfoWindow(marker, infoContent);
        return infoContent;
    }

    @Override
    public void fillInfoWindow(Marker marker, View view) {
        // This tvAddress is looked up inside the info view passed in, not in the fragment's own
        // addressView.
        TextView tvInfo = (TextView) view.findViewById(R.id.tvAddress);
        tvInfo.setText(marker.getSnippet());
    }
}
