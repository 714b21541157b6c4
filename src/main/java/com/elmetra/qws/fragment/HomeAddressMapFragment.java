/*
 * Lets the user pick a home address by moving the map until its centre sits on the spot. It opens
 * on the saved home coordinates and reverse geocodes them; when none are saved, it restores the
 * last map position and asks for the device location. A camera move clears the address texts, and
 * when the camera stops the centre is reverse geocoded to refill them. The tvAddress tag and
 * firstCameraMove carry that state between the two camera callbacks. Choosing sends the centre and
 * the texts to the server, refreshes user info, then returns the address text to the calling
 * activity.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAddressMapFragment extends BaseMapFragment
        implements View.OnClickListener, AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, GeocodeSearch.OnGeocodeSearchListener {

    private HeaderBar headerBar = new HeaderBar();
    private LocationHelper locationHelper;
    private TextView tvCity;
    private TextView tvAddress;
    /**
     * Marker for the device fix. It is created on the first location callback and moved on later
     * ones.
     */
    private Marker gpsMarker;
    private GeocodeSearch geocodeSearch;
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Each fix recentres at zoom 18 and refills both texts. The city falls back to the
            // province when the city is empty.
            moveCamera(aMapLocation.getLatitude(), aMapLocation.getLongitude(), 18f, false);
            String city = TextUtils.isEmpty(aMapLocation.getCity()) ? aMapLocation.getProvince() : aMapLocation.getCity();
            tvCity.setText(city + "-" + aMapLocation.getDistrict());
            tvAddress.setText(aMapLocation.getStreet() + aMapLocation.getStreetNum() + aMapLocation.getPoiName());

            LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            if (gpsMarker == null) {
                gpsMarker = aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navi_map_gps_locked)))
                        .position(latLng));
            } else {
                gpsMarker.setPosition(latLng);
            }
        }
    };

    /**
     * Expects latitude, longitude and zoom keys. A missing key throws JSONException, which is
     * ignored, leaving the camera unchanged.
     */
    private void restoreCamera(JSONObject json) {
        if (json != null) {
            try {
                double lat = json.getDouble("latitude");
                double lng = json.getDouble("longitude");
                float zoom = (float) json.getDouble("zoom");
                moveCamera(lat, lng, zoom, false);
            } catch (JSONException e) {
            }

        }
    }

    /**
     * Stays true until the first camera move finishes, so the setup move does not clear the texts.
     */
    private boolean firstCameraMove = true;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_map_home, R.id.map, inflater, container, savedInstanceState);
        headerBar.bindFragmentHeader(this, rootView);
        headerBar.setTitle("选择家的地址");
        headerBar.setBackButton(activity);
        tvCity = (TextView) rootView.findViewById(R.id.tvCity);
        tvAddress = (TextView) rootView.findViewById(R.id.tvAddress);
        rootView.findViewById(R.id.btnUpLoc).setOnClickListener(this);
        rootView.findViewById(R.id.btnChoose).setOnClickListener(this);
        locationHelper = new LocationHelper(activity, mapView);
        geocodeSearch = new GeocodeSearch(activity);
        // The geocode listener and the camera listeners are set before loadHomeLocation, so its
        // reverse geocode and camera move are delivered here.
        geocodeSearch.setOnGeocodeSearchListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnCameraChangeListener(this);
        loadHomeLocation();

        return rootView;
    }

    /**
     * Reads home coordinates from the stored user info. A latitude or longitude of 0 counts as no
     * home set.
     */
    private void loadHomeLocation() {
        UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
        double lat = userInfoModel.getUser_info().getHomeinfo().getHomelat();
        double lon = userInfoModel.getUser_info().getHomeinfo().getHomelon();
        if (lat == 0 || lon == 0) { // 当前定位
            JSONObject json = AppStorage.getInstance(activity).getMapPosition();
            restoreCamera(json);
            locateCurrent();
        } else { // 家地址
            moveCamera(lat, lon, 18f, false);
            LatLonPoint point = new LatLonPoint(lat, lon);
            // Reverse geocodes within 50 m of the point, with coordinates of "autonavi" type. The
            // answer arrives in onRegeocodeSearched.
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(point, 50f, "autonavi"));
        }
    }

    private void locateCurrent() {
        locationHelper.startLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates reach this fragment only between onResume and onPause.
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

    /**
     * Joins the city and street texts with '&': "A-B" and "C" give "A-B&C". The same string is
     * uploaded and returned as the result.
     */
    private String currentAddressText() {
        return tvCity.getText().toString() + "&" + tvAddress.getText().toString();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnUpLoc) {
            locateCurrent();
        } else if (id == R.id.btnChoose) {
            String addr = currentAddressText();
            // An empty street line means nothing has filled the texts since the last camera move.
            if(TextUtils.isEmpty(tvAddress.getText())){ // 定位未完成
                showToast("未定位");
                return;
            }
            // The saved point is the camera centre, not the GPS marker; setHomeAddress takes
            // longitude before latitude.
            LatLng center = aMap.getCameraPosition().target;
            currentRequest = HttpMethods.getInstance(activity)
                    .setHomeAddress(center.longitude, center.latitude, addr, new HttpListener() {
                        @Override
                        public void onPrepare() {
                            showProgress();
                        }

                        @Override
                        public void onResult(String result) {
                            final ResultV2 resultV2 = new ResultV2(result);
                            if (resultV2.checkSuccess(activity)) {

                                // Once the server accepts, user info is reloaded, then the text is
                                // returned as RESULT_OK and the screen closes. The reload's reply
                                // is not inspected, and the progress view is hidden only on
                                // failure.
                                HttpMethods.getInstance(activity).getUserInfo(new HttpListener() {
                                    @Override
                                    public void onPrepare() {

                                    }

                                    @Override
                                    public void onResult(String result) {
                                        Intent data = new Intent();
                                        data.putExtra("param", currentAddressText());
                                        activity.setResult(Activity.RESULT_OK, data);
                                        activity.onBackPressed();
                                    }
                                });
                            } else {
                                hideProgress();
                            }
                        }
                    });
        }
    }


    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int errCode) {
        if (errCode == 1000) { // 查询成功
            // Drops results that arrive after the fragment is detached.
            if (!isAdded()) {
                return;
            }
            RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
            // Texts change only when at least one POI comes back. The first POI's title is
            // appended to the street and number.
            if (address.getPois() != null && !address.getPois().isEmpty()) {
                String city = TextUtils.isEmpty(address.getCity()) ? address.getProvince() : address.getCity();
                String poiName = address.getPois().get(0).getTitle();
                tvCity.setText(city + "-" + address.getDistrict());
                tvAddress.setText(address.getStreetNumber().getStreet() + address.getStreetNumber().getNumber() + poiName);
            }
        }
    }


    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    @Override
    public void onMapLoaded() {
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The first change after a finished move clears the texts and tags tvAddress, so later
        // changes in the same drag skip this block.
        if (!firstCameraMove && tvAddress.getTag() == null) {
            tvCity.setText("");
            tvAddress.setText("");
            tvAddress.setTag(true);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        firstCameraMove = false;
        // Only a tagged move starts a new lookup at the camera centre. The tag is reset first, so
        // the next drag clears the texts again.
        if (tvAddress.getTag() != null) {
            tvAddress.setTag(null);
            LatLng latlonPoint = cameraPosition.target;
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latlonPoint.latitude, latlonPoint.longitude), 50f, "autonavi"));
        }
    }


}
