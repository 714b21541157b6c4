/*
 * Lets the user pick a location by panning an AMap. After each pan, the point under the camera
 * centre is reverse-geocoded, and the header's right button returns that address and the centre
 * coordinates to the calling activity as RESULT_OK. The starting point comes from the arguments
 * "param1" and "param_location", or else from the stored map position followed by a location fix.
 * initialLoad and the tag on addressView together make each pan clear the address once and start
 * one lookup when the camera settles.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图获取位置
 */
public class MapGetPositionFragment extends BaseMapFragment implements AMap.OnCameraChangeListener,
        AMap.OnMapLoadedListener, GeocodeSearch.OnGeocodeSearchListener {

    private static final String TAG = "MapGetPositionFragment";

    private HeaderBar titleBar = new HeaderBar();
    private LocationHelper locationHelper;

    /**
     * Stays true until the first onCameraChangeFinish, so the camera move made on load does not
     * clear the starting address.
     */
    private boolean initialLoad = true;

    /**
     * 获取地址
     */
    private TextView addressView;

    /**
     * Set only from the arguments or a location fix. The confirm button refuses while it is null,
     * but the coordinates it returns come from the camera target, not from this field.
     */
    private PositionModel position; //当前位置坐标
    private String address; //地址信息
    private GeocodeSearch geocodeSearch;

    /**
     * 移动到保存的地图位置
     */
    private void moveCameraTo(JSONObject object) {
        // A null object leaves the camera as it is, and a missing key's JSONException is swallowed
        // the same way.
        if (object != null) {
            try {
                moveCamera(object.getDouble("latitude"), object.getDouble("longitude"), (float) object.getDouble("zoom"), false);
            } catch (JSONException e) {
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_change_position, R.id.map, inflater, container, savedInstanceState);
        titleBar.bindFragmentHeader(this, rootView);
        titleBar.setTitle("");
        titleBar.setBackButton(activity);
        titleBar.setRightText("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 返回地址
                 */
                if (MapGetPositionFragment.this.position == null || TextUtils.isEmpty(address) || "正在获取位置信息...".equals(address)) {
                    AppUtil.makeGeneralToast(activity, "正在获取位置信息...");
                    return;
                }
                LatLng latlng = aMap.getCameraPosition().target;
                /**
                 * 地址返回接口
                 */
                Intent intent = new Intent();
                intent.putExtra("param", address);
                intent.putExtra("param_location",
                        new PositionModel(latlng.latitude, latlng.longitude));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        addressView = (TextView) rootView.findViewById(R.id.tvAddress);

        // Created before loadInitialPosition, because startLocating depends on it.
        locationHelper = new LocationHelper(activity, mapView);

        /**
         * 获取地址
         */
        geocodeSearch = new GeocodeSearch(activity);
        geocodeSearch.setOnGeocodeSearchListener(this);


        // Listeners are registered before loadInitialPosition moves the camera.
        aMap.setOnMapLoadedListener(this);
        aMap.setOnCameraChangeListener(this);
        loadInitialPosition();
        return rootView;
    }

    /**
     * 加载初始化位置
     */
    private void loadInitialPosition() {
        // Argument values take priority; without a position in the bundle, it falls back to the
        // stored camera and a fresh fix.
        Bundle bundle = getArguments();
        if (bundle != null) {
            address = bundle.getString("param1");
            position = (PositionModel) bundle.getSerializable("param_location");
        }
        if (position != null) {
            BoltLogger.debug(TAG, address);
            moveCamera(position.lati, position.longi, 18f, false);
            addressView.setText(address);
        } else {
            moveCameraTo(AppStorage.getInstance(activity).getMapPosition());
            startLocating();
        }
    }

    /**
     * 定位开始
     */
    private void startLocating() {
        locationHelper.startLocation();
    }


    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A fix moves the camera to zoom 18 and replaces both position and address with the
            // fix's values.
            moveCamera(location.getLatitude(), location.getLongitude(), 18f, false);
            position = new PositionModel(location.getLatitude(), location.getLongitude());
            address = location.getAddress();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The callback is attached only while resumed and removed in onPause.
        locationHelper.setLocationCallback(locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        locationHelper.clearLocationCallback(locationListener);
    }

    /**
     * 释放定位
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        locationHelper.destroy();
    }


    /**
     * 位置解析地址是否成功
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    /**
     * 地址解析成功
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 is AMap's success code. isAdded stops an asynchronous result that arrives after the
        // fragment detaches from touching the view.
        if (rCode == 1000 && isAdded()) {
            address = result.getRegeocodeAddress().getFormatAddress();
            addressView.setText(address);
        }
    }

    /**
     * 地图加载成功
     */
    @Override
    public void onMapLoaded() {

    }


    /**
     * 移动地图
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Runs on the first change of a pan after the initial load. It clears the address and sets
        // the tag, so later changes in the same gesture skip this block, and confirmation is
        // refused until a new address arrives.
        if (!initialLoad && addressView.getTag() == null) {
            address = null;
            addressView.setText("");
            addressView.setTag(true);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // A non-null tag means a pan cleared the address. The tag is reset, and one
        // reverse-geocode query is sent for the centre with a 50 m radius in AMap coordinates.
        initialLoad = false;
        if (addressView.getTag() != null) {
            addressView.setTag(null);
            LatLng latlng = cameraPosition.target;
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
                    new LatLonPoint(latlng.latitude, latlng.longitude), 50f, GeocodeSearch.AMAP));
        }
    }


}
