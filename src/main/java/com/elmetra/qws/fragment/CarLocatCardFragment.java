/*
 * Shows a bike's bound devices as markers on an AMap map, together with the bike's security mode
 * and how many devices it has. The bike comes from the "param" argument. The map is set up in
 * onCreateView, and once it loads, the markers are built from the BikeDetailDao record for that
 * bike. A LocalBroadcast listener lives from onCreateView to onDestroyView. When it receives
 * security, device-info, hide, refresh, runtime or unbind events for this bike, it either relabels
 * the card or re-runs updateDevices, which adds or moves markers and then refits the camera. The
 * fragment's lifecycle callbacks are forwarded to the map view.
 */
package com.elmetra.qws.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.event.BikeRuntimeEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.event.HideDeviceEvent;
import com.elmetra.qws.event.RefreshMarkerEvent;
import com.elmetra.qws.event.SecurityEvent;
import com.elmetra.qws.event.UnbindDeviceEvent;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.BikeDetailDao;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆定位卡片碎片，在地图上显示设备位置
 */

public class CarLocatCardFragment extends LocationFragment implements View.OnClickListener {
    private ImageView securityIcon;
    private ImageView medalIcon;
    private TextView securityTypeText;
    private TextView bindInfoText;
    private BikeInfoModel bikeInfo;

    private int bikeId;
    private AMap aMap;
    private TextureMapView mapView;
    /**
     * Holds one Marker per device, each carrying its DeviceDetailModel as the marker object;
     * device lookup and the camera fitting depend on that object.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Read once when the map is initialized, and used as the zoom level when the camera centers on
     * a single marker.
     */
    float maxZoomLevel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null and hold a BikeInfoModel under "param", because bike_id
        // is read right away.
        this.bikeInfo = (BikeInfoModel) getArguments().getSerializable("param");
        // The cached id matches bikeInfo.bike_id for the whole life of the fragment, because
        // bikeInfo is only ever replaced by the stored record with the same id.
        bikeId = bikeInfo.bike_id;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_locat_card2, container, false);
        bindInfoText = (TextView) view.findViewById(R.id.tvBindInfo);
        securityTypeText = (TextView) view.findViewById(R.id.tvSetType);
        securityIcon = (ImageView) view.findViewById(R.id.ivSecurity);
        medalIcon = (ImageView) view.findViewById(R.id.iv_medal);


        if (mapView != null) {
            // A new view replaces the previous one, so its map is released and set up again.
            mapView.onDestroy();
            this.aMap = null;
            this.markers.clear();
        }
        mapView = (TextureMapView) view.findViewById(R.id.mapView);

        // The map view must receive onCreate before initMap calls getMap.
        mapView.onCreate(savedInstanceState);

        initMap();
        // Starts the camera at fixed coordinates with zoom 18 and no animation, until device
        // positions arrive.
        moveCamera(31.168793, 121.390696, 18, false);

        mapView.setOnClickListener(this);
        view.findViewById(R.id.ll_security).setOnClickListener(this);
        view.findViewById(R.id.ll_report).setOnClickListener(this);
        bindDeviceInfo();

        // Registered on every view creation and removed in onDestroyView, so each view has one
        // registration.
        LocalBroadcast.getInstance().register(this.broadcastListener);
        return view;
    }

    private void initMap() {
        // The guard means the map is set up only once per map view.
        if (this.aMap == null) {
            this.aMap = this.mapView.getMap();
            UiSettings settings = this.aMap.getUiSettings();
            settings.setZoomControlsEnabled(false);//设置隐藏放大缩小按钮
            //设置不能滑动地图
            settings.setScrollGesturesEnabled(false);

            MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car_locat));
            myLocationStyle.strokeColor(Color.BLACK);//设置定位蓝点精度圆圈的边框颜色的方法。
            myLocationStyle.strokeWidth(5);//设置定位蓝点精度圆圈的边框宽度的方法。

            aMap.setMyLocationStyle(myLocationStyle);

            this.aMap.runOnDrawFrame();
            this.aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap anywhere on the map opens the bike detail for the cached id, whatever
                    // the tapped position.
                    OptionActivity.startBikeDetailById(context,bikeId);
                }

            });
            this.aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // Markers are first built only after the map has loaded, from the bike record
                    // stored in the database.
                    updateDevices(BikeDetailDao.findBikeDetail(bikeId));
                }
            });
            this.maxZoomLevel = this.aMap.getMaxZoomLevel();
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcast.getInstance().unregister(broadcastListener);
    }

    private void bindDeviceInfo() {
        // With two bound devices this shows "绑定设备2台"; the dev-info handler later writes a
        // differently worded text.
        this.bindInfoText.setText(String.format("绑定设备%d台",bikeInfo.getBindedDeviceSize()));

        DeviceInfoModel mainDevice = this.bikeInfo.getMainDevice();
        // The result of getMainDevice() is dereferenced, so the bike must have a main device when
        // the card is bound.
        updateSecurityStatus(bikeInfo.isLostCar(), mainDevice.getSecurity());
    }

    private void updateSecurityStatus(boolean isLostCar, int securityType) {
        // The lost-car state overrides the mode only for the master user: it then shows type 8's
        // text and icon in the bad-score color. Otherwise the given type is shown in grey.
        if (isLostCar && bikeInfo.isMaster()) {
            this.securityTypeText.setText(getSecurityText(8));
            this.securityIcon.setImageResource(R.drawable.ic_safe_find);
            this.securityTypeText.setTextColor(getResources().getColor(R.color.score_bad));
        } else {
            this.securityTypeText.setText(getSecurityText(securityType));
            this.securityIcon.setImageResource(getSecurityIconRes(securityType));
            this.securityTypeText.setTextColor(getResources().getColor(R.color.btn_grey_normal));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_security:
                OptionActivity.startDevicePositionFromFragment(CarLocatCardFragment.this, bikeInfo.bike_id);
                break;
            case R.id.ll_report:
                OptionActivity.startBikeFragment(context, bikeInfo.bike_id);
                break;
        }
    }

    private LocalBroadcast.OnEvent broadcastListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam params) {
            // Each branch compares an id carried by the event with this bike's id and ignores
            // events for other bikes.
            if ("action_security".equals(action)) {
                SecurityEvent event = (SecurityEvent) params;
                if (bikeInfo.bike_id == event.getType()) {
                    // The event's isEnabled value is passed as the lost-car flag and getLevel as
                    // the security type.
                    updateSecurityStatus(event.isEnabled(), event.getLevel());
                }
            } else if ("action_dev_info".equals(action)) {
                DevInfoEvent event = (DevInfoEvent) params;
                if (bikeInfo.bike_id == event.getBikeId()) {
                    // bikeInfo is replaced with the stored copy, so the bound count and later
                    // handlers see the updated devices.
                    bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
                    bindInfoText.setText(String.format("本车已绑定%d台设备", bikeInfo.getBindedDeviceSize()));

                    BikeDetailModel detail = BikeDetailDao.findBikeDetail(bikeInfo.bike_id);
                    updateDevices(detail);
                }
            } else if ("hide_device".equals(action)) {
                HideDeviceEvent event = (HideDeviceEvent) params;
                if (bikeInfo.bike_id == event.getBikeId()) {
                    Marker marker = findMarkerByDevId(event.getDeviceId());
                    boolean visible = !event.isHidden();
                    // The hidden flag is applied only when a marker exists and its device's
                    // visibility flag is set; the camera is refitted either way.
                    if (marker != null && ((DeviceDetailModel) marker.getObject()).isVisibility()) {
                        marker.setVisible(visible);
                    }
                    fitCameraToMarkers();
                }
            } else if ("refresh_marker".equals(action)) {
                RefreshMarkerEvent event = (RefreshMarkerEvent) params;
                int mBikeId = event.getId();
                if (bikeInfo.bike_id == mBikeId) {
                    BikeDetailModel result = BikeDetailDao.findBikeDetail(mBikeId);
                    updateDevices(result);
                }

            } else if ("BikeRuntimeEvent".equals(action)) {
                BikeRuntimeEvent event = (BikeRuntimeEvent) params;
                if (event.getBikeId() == bikeInfo.bike_id) {

                    BikeDetailModel result = BikeDetailDao.findBikeDetail(bikeId);
                    updateDevices(result);
                }
            } else if ("action_un_bind_device".equals(action)) {
                UnbindDeviceEvent event = (UnbindDeviceEvent) params;
                // The unbind event carries the bike id in its code field.
                if (bikeInfo.bike_id == event.code) {
                    BikeDetailModel result = BikeDetailDao.findBikeDetail(bikeId);
                    updateDevices(result);
                }
            }
        }

        @Override
        public String[] registerActions() {
            // These names must match the strings tested in onEvent; an action missing here is
            // never delivered.
            return new String[]{"action_security", "action_dev_info", "hide_device", "refresh_marker", "BikeRuntimeEvent", "action_un_bind_device"};
        }
    };

    private void updateDevices(BikeDetailModel detail) {
        // Map-load and broadcast callbacks can arrive after the fragment is detached; addMarker
        // calls getResources, which needs the fragment to be attached.
        if (detail == null || !this.isAdded())
            return;
        List<DeviceDetailModel> devices = detail.getDeviceDetailModels();
        // Devices are matched by dev_id: an unknown id gets a new marker and a known one is moved
        // and re-shown. A marker whose device is no longer in the record stays on the map.
        for (int i = 0; i < devices.size(); i++) {
            DeviceDetailModel device = devices.get(i);
            Marker marker = findMarkerByDevId(device.getDev_id());
            if (marker == null) {
                addMarker(device);
            } else {
                updateMarker(marker, device);
            }
        }
        fitCameraToMarkers();
    }

    private void fitCameraToMarkers() {
        // Four cases are handled. One marker that is visible: center on it at max zoom. Several
        // markers with one visible: center on bounds[0]. Several visible: fit the box around them.
        // With no visible marker, the camera stays where it is.
        if (this.markers.size() == 1 && countVisibleMarkers() == 1) {
            LatLng markerPos = this.markers.get(0).getPosition();
            moveCamera(markerPos.latitude, markerPos.longitude, this.maxZoomLevel, false);
        } else if (this.markers.size() > 1) {
            if (this.countVisibleMarkers() == 1) {
                LatLng[] bounds = BikeDetailDao.getMarkerBounds(this.markers);// 只有1个可见Marker的时候，取其中一个Marker作为中心点；
                LatLng center = bounds != null ? bounds[0] : null;
                if (center != null) {
                    moveCamera(center.latitude, center.longitude, this.maxZoomLevel, false);
                }
            } else if (this.countVisibleMarkers() > 1) {
                // 40 dp converted to pixels; at density 2 that is 80 px, so the left, right and
                // top edges get 160 px and the bottom gets 80 px.
                int padding = DensityUtil.getInstance(this.context).dp2px(40.0F);
                BikeDetailDao.getMarkerCenter(this.markers);
                LatLng[] bounds = BikeDetailDao.getMarkerBounds(this.markers);
                if (bounds != null) {
                    // The box is built from the two points that getMarkerBounds returns.
                    LatLngBounds bounds1 = (new LatLngBounds.Builder()).include(bounds[0]).include(bounds[1]).build(); // 多于1个可见Marker的时候，显示所有标记围成的区域
                    this.aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds1, padding * 2, padding * 2, padding * 2, padding));
                }
            }
        }
    }

    private int countVisibleMarkers() {
        int count = 0;
        for (Marker marker : this.markers) {
            if (marker.isVisible()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * When isMarker is true, the camera animates over 1000 ms and keeps its current bearing.
     * Otherwise it jumps and resets the bearing to 0. Tilt is always 0, and every call in this
     * class passes false.
     */
    protected void moveCamera(double latitude, double longitude, float zoom, boolean isMarker) {
        if (isMarker) {
            this.aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, 0.0F, this.aMap.getCameraPosition().bearing)), 1000L, null);
        } else {
            this.aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, 0.0F, 0.0F)));
        }

    }

    /**
     * Linear scan that returns the first match. The cast relies on every marker having been given
     * a DeviceDetailModel in addMarker.
     */
    private Marker findMarkerByDevId(int devId) {
        for (int i = 0; i < this.markers.size(); ++i) {
            Marker marker = this.markers.get(i);
            DeviceDetailModel device = (DeviceDetailModel) marker.getObject();
            if (device.getDev_id() == devId) {
                return marker;
            }
        }

        return null;
    }

    private void addMarker(DeviceDetailModel device) {
        BitmapDescriptor icon;
        // With a single bound device it gets the sole-device icon. Otherwise getDeviceIconRes
        // picks the icon: the main device also gets the sole-device icon, and the others get
        // numbered icons.
        if(this.bikeInfo.getBindedDeviceSize()==1){
            icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_map_dev_only));
        }else {
            icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), this.getDeviceIconRes(device.isMainDev(), device.getDev_order())));
        }

        // A marker starts visible only when both flags hold. A main device with its visibility
        // flag set but hidden is switched to visible and saved, so on first add it is always
        // shown.
        boolean visibility = device.isVisibility() && device.isVisible();
        if (device.isVisibility() && device.isMainDev() && !device.isVisible()) {
            device.setVisible(true);
            device.save();
            visibility = true;
        }

        LatLng latLng = new LatLng(device.getLatitude(), device.getLongtitude());
        // The 0.5/1.0 anchor puts the bottom center of the icon on the device position.
        MarkerOptions option = new MarkerOptions().position(latLng).anchor(0.5F, 1.0F).draggable(false).visible(visibility).icon(icon);

        Marker marker = this.aMap.addMarker(option);
        marker.setClickable(false);
        // The device is attached to the marker so findMarkerByDevId and the hide handler can read
        // it back.
        marker.setObject(device);
        this.markers.add(marker);
    }

    private void updateMarker(Marker marker, DeviceDetailModel device) {
        marker.setPosition(new LatLng(device.getLatitude(), device.getLongtitude()));
        // Unlike addMarker, this does not force the main device to visible, so a hidden main
        // device stays hidden on refresh.
        marker.setVisible(device.isVisibility() && device.isVisible());
    }


    @Override
    public void onResume() {
        super.onResume();
        // The map view's resume and pause follow the fragment's own.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners are cleared before the map view is destroyed, so no map tap or load
        // callback reaches this fragment afterwards.
        if (this.aMap != null) {
            this.aMap.setOnMapClickListener(null);
            this.aMap.setOnMapLoadedListener(null);
        }
        if (mapView != null) {
            mapView.removeAllViews();
            mapView.onDestroy();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapView.onLowMemory();
    }

    /**
     * Types 1, 2, 3, 8 and 9 each get their own icon. Any other value, including 0, falls back to
     * the medium icon; the two switches act as one.
     */
    private int getSecurityIconRes(int type) {
        switch (type) {
            case 1:
                return R.drawable.ic_safe_low_green;
            case 2:
                return R.drawable.ic_safe_medium_green;
            case 3:
                return R.drawable.ic_safe_high_green;
        }

        switch (type) {
            case 8:
                return R.drawable.ic_safe_find;
            case 9:
                return R.drawable.ic_safe_close_green;
        }

        return R.drawable.ic_safe_medium_green;
    }

    /**
     * The main device always uses the sole-device icon. Orders 0 to 4 map to numbered icons 1 to
     * 5; for example, order 2 gives ic_map_dev_3, and any other order falls back to icon 1.
     */
    private int getDeviceIconRes(boolean isMainDev, int devOrder) {
        if (isMainDev)
            return R.drawable.ic_map_dev_only;

        switch (devOrder) {
            case 0:
                return R.drawable.ic_map_dev_1;

            case 1:
                return R.drawable.ic_map_dev_2;

            case 2:
                return R.drawable.ic_map_dev_3;

            case 3:
                return R.drawable.ic_map_dev_4;

            case 4:
                return R.drawable.ic_map_dev_5;
            default:
                return R.drawable.ic_map_dev_1;
        }
    }

    /**
     * Types 1 to 3 name the modes, 8 is the text shown while finding the car and 9 means
     * notifications are off. Any other value shows the standard-mode text.
     */
    private String getSecurityText(int type) {
        switch (type) {
            case 1:
                return "免打扰模式";
            case 2:
                return "标准模式";
            case 3:
                return "警戒模式";
        }

        switch (type) {
            case 8:
                return "寻车时模式不可切换";
            case 9:
                return "关闭通知";
            default:
                return "标准模式";
        }
    }

    @Override
    public int getLayoutWeight() {
        return Codes.TYPE_THIRD;
    }


}
