/*
 * Hosts an AMap MapView in a fragment base class. createMapView inflates the layout, sets up the
 * map once and registers this object as the marker-click, touch and info-window handler, while the
 * lifecycle overrides forward each callback to the MapView. Subclasses use protected helpers to
 * add markers, move or zoom the camera and draw plain or speed-coloured polylines. Markers that
 * carry a DeviceDetailModel get an info window filled from a freshly loaded record, with a
 * navigate button. An offline-map check runs on a worker thread and then posts to downloadHandler,
 * which may offer a download dialog for pendingCityName.
 */
package com.elmetra.qws.fragment.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.DeviceDetailDao;
import com.elmetra.qws.model.MapNaviParam;
import com.elmetra.qws.model.location.CarLocsModel;
import com.elmetra.qws.model.location.HistoryTrackModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.NaviUtils;
import com.elmetra.qws.utils.NetworkUtils;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMapFragment extends BaseFragment implements AMap.InfoWindowAdapter,
        AMap.OnMapTouchListener,AMap.OnMarkerClickListener, OfflineMapManager.OfflineMapDownloadListener {
    protected MapView mapView = null;
    protected AMap aMap = null;
    /**
     * True from any touch action until an ACTION_UP arrives, so subclasses can tell whether the
     * user is currently dragging the map.
     */
    protected boolean touching = false;
    protected OfflineMapManager offlineMapManager = null;
    /**
     * Last zoom passed to moveCamera or setZoomLevel; it is not updated by gestures, so it can
     * differ from the live camera zoom.
     */
    protected float zoomLevel;
    protected UiSettings uiSettings;
    protected View rootView;
    private CustomDialog downloadDialog;
    /**
     * City to check for offline data, written by scheduleOfflineCheck and read later by
     * downloadHandler on its own thread.
     */
    private String pendingCityName;

    /**
     * mapView.onCreate must receive the saved state before getMap is used. The aMap null check
     * means listeners and UI settings are set up only on the first call. The layout is inflated
     * without a parent, so the caller attaches rootView.
     */
    public View createMapView(int rootViewResId, int mapViewResId, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(rootViewResId, null);
        mapView = (MapView) rootView.findViewById(mapViewResId);
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMarkerClickListener(this);
            aMap.setOnMapTouchListener(this);// 地图触摸事件接口

            aMap.setInfoWindowAdapter(this);// 自定义InfoWindow
            uiSettings = aMap.getUiSettings();// 实例化UiSettings类
            setZoomControls(false);
        }
        return rootView;
    }

    private void setZoomControls(boolean isMapEnable) {
        uiSettings.setZoomControlsEnabled(isMapEnable);
    }

    /**
     * Anchored at bottom-centre so the pin tip sits on the point. The info window opens at once,
     * and because no object is attached, fillInfoWindow shows only the title and snippet.
     */
    protected Marker addTitledMarker(double lat, double lng, String strtitle, String strsnip) {
        MarkerOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(new LatLng(lat, lng))
                .draggable(true)
                .title(strtitle)
                .snippet(strsnip);
        Marker ma = aMap.addMarker(option);
        ma.showInfoWindow();
        return ma;
    }

    protected Marker addIconMarker(double lat, double lng, int drawableId) {
        // Centre anchor (0.5, 0.5) puts the middle of the icon on the coordinate, unlike the
        // pin-style helpers, which anchor at the bottom.
        return addAnchoredIconMarker(lat, lng, drawableId, 0.5f, 0.5f);
    }

    protected Marker addAnchoredIconMarker(double lat, double lng, int drawableId, float anchorX, float anchorY) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                getResources(), drawableId));
        MarkerOptions option = new MarkerOptions()
                .anchor(anchorX, anchorY)
                .position(new LatLng(lat, lng))
                .draggable(true)
                .icon(bitmap);
        return aMap.addMarker(option);
    }

    /**
     * Rotates the drawable about its centre into a new bitmap of the same size. Anything rotated
     * outside that size is clipped; for example, at 45 degrees a square icon loses its corners.
     */
    protected Marker addRotatedMarker(double lat, double lng, int drawableId, float angle) {
        Bitmap src = BitmapFactory.decodeResource(getResources(), drawableId);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(result);
        canvas.save();
        canvas.rotate(angle, src.getWidth() / 2, src.getHeight() / 2);
        canvas.drawBitmap(src, 0, 0, paint);
        canvas.restore();
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(result);
        MarkerOptions option = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(lat, lng))
                .draggable(true)
                .icon(bitmap);
        return aMap.addMarker(option);
    }

    protected Marker addDeviceMarker(double lat, double lng) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_main_device));
        MarkerOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(new LatLng(lat, lng))
                .draggable(true)
                .icon(bitmap);
        return aMap.addMarker(option);
    }

    protected Marker addCarMarker(double lat, double lng) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_loc_car));
        MarkerOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(new LatLng(lat, lng))
                .draggable(true)
                .icon(bitmap);
        return aMap.addMarker(option);
    }

    /**
     * Created hidden, so the caller must make it visible once a real position is known.
     */
    protected Marker addMineMarker(double lat, double lng) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                getResources(), R.drawable.ic_map_loc_mine));
        MarkerOptions option = new MarkerOptions()
                .anchor(0.5f, 1f)
                .position(new LatLng(lat, lng))
                .draggable(true)
                .visible(false)
                .icon(bitmap);
        return aMap.addMarker(option);
    }

    /**
     * Animated moves take 1000 ms and keep the current bearing, while instant moves reset the
     * bearing to 0. Tilt is 36 degrees only when the map type is 4 and 0 otherwise.
     */
    protected void moveCamera(double lat, double lng, float zoomLevel, boolean animated) {
        LatLng latLng = new LatLng(lat, lng);
        this.zoomLevel = zoomLevel;
        float tilt = aMap.getMapType() == 4 ? 36 : 0;
        if (animated) {
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoomLevel, tilt, aMap.getCameraPosition().bearing)), 1000, null);
        } else {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoomLevel, tilt, 0.0f)));
        }
    }

    /**
     * Reuses the live camera zoom rather than the zoomLevel field, and does nothing if the map
     * reports no camera position.
     */
    protected void moveCameraKeepZoom(double lat, double lng, boolean animated) {
        CameraPosition cameraPosition = aMap.getCameraPosition();
        if (cameraPosition != null) {
            moveCamera(lat, lng, cameraPosition.zoom, animated);
        }
    }

    protected Polyline drawTrackSegment(CarLocsModel.BikeRuntime loc1, CarLocsModel.BikeRuntime loc2) {
        return drawLine(new LatLng(loc1.lati, loc1.longi), new LatLng(loc2.lati, loc2.longi));
    }

    /**
     * Every line drawn here shares one fixed colour and a width of 5 dp, converted to pixels for
     * the screen density.
     */
    protected Polyline drawLine(LatLng... points) {
        PolylineOptions options = new PolylineOptions().add(points)
                .color(Color.parseColor("#1FBDA8"))
                .width(DensityUtil.getInstance(activity).dp2px(5));
        return aMap.addPolyline(options);
    }

    protected Polyline drawLineWithColor(LatLng[] points, int color) {
        PolylineOptions options = new PolylineOptions().add(points)
                .color(color)
                .width(DensityUtil.getInstance(activity).dp2px(5));
        return aMap.addPolyline(options);
    }

    /**
     * Splits the track into runs of points that are all at or under speedLimit, or all over it,
     * and draws each run as one polyline. Each run starts at the previous run's last point, so the
     * lines join. Example with limit 30 and locs speeds 10, 20, 50, 60 at indexes 1 to 4: points
     * 0, 1, 2 are drawn in the normal colour, then points 2, 3, 4 in the alarm colour. locs must
     * be at least as long as latLngs; locs[0] is never read.
     */
    protected void drawSpeedTrack(LatLng[] latLngs, HistoryTrackModel.LocModel[] locs, int speedLimit) {
        if (latLngs == null || latLngs.length <= 1)
            return;
        int normalColor = Color.parseColor("#1FBDA8");
        int alarmColor = Color.parseColor("#FFA303");
        int i = 1;
        while (i < latLngs.length) {
            List<LatLng> points = new ArrayList<>();
            points.add(latLngs[i-1]);
            points.add(latLngs[i]);
            // The speed at point i decides the class of the segment that ends at i; 1 means within
            // the limit.
            int ind = locs[i].speed <= speedLimit ? 1 : 0;
            i++;
            while (i < latLngs.length && ind == (locs[i].speed <= speedLimit ? 1 : 0)) {
                points.add(latLngs[i]);
                i++;
            }
            drawLineWithColor(points.toArray(new LatLng[0]), ind == 1 ? normalColor : alarmColor);
        }
    }

    protected void clearMap() {
        aMap.clear();
    }

    /**
     * Clamps the level to the range 4 to 20 (for example, 25 becomes 20 and 2 becomes 4),
     * recentres on the current camera target and returns the level it applied.
     */
    protected float setZoomLevel(float targetLevel, boolean animated) {
        if (targetLevel < 4)
            targetLevel = 4;
        else if (targetLevel > 20)
            targetLevel = 20;
        zoomLevel = targetLevel;
        LatLng latLng = aMap.getCameraPosition().target;
        moveCamera(latLng.latitude, latLng.longitude, targetLevel, animated);
        return targetLevel;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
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
     * Clears every listener this class or a subclass may have set, so the map holds no references
     * to the fragment, before destroying the MapView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (aMap != null) {
            aMap.setOnMarkerClickListener(null);
            aMap.setOnMapTouchListener(null);
            aMap.setInfoWindowAdapter(null);
            aMap.setOnCameraChangeListener(null);
            aMap.setOnMapLoadedListener(null);
            aMap.setOnMapClickListener(null);
        }
        mapView.removeAllViews();
        mapView.onDestroy();
    }

    @Override
    public View getInfoContents(Marker marker) {// 实现该方法,监听回调
        View infoContent = getLayoutInflater().inflate(
                R.layout.custom_info_contents, null);
        fillInfoWindow(marker, infoContent);
        return infoContent;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View infoWindow = getLayoutInflater().inflate(
                R.layout.custom_info_contents, null);
        fillInfoWindow(marker, infoWindow);
        return infoWindow;
    }

    /**
     * The window is 320 dp wide, and the snippet is capped at the screen width minus 10 dp. Signal
     * icons, the navigate button and the device name are set only when the marker's object is a
     * DeviceDetailModel.
     */
    public void fillInfoWindow(final Marker marker, View infoWindow) {
        DensityUtil util = DensityUtil.getInstance(activity);
        int w = util.dp2px(320);
        infoWindow.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 获取自定义的infowindow里面的widget控件
        String title = marker.getTitle();
        String stitle = marker.getSnippet();
        TextView tvInfo1 = (TextView) infoWindow.findViewById(R.id.tvInfo1);
        TextView tvInfo2 = (TextView) infoWindow.findViewById(R.id.tvInfo2);
        tvInfo1.setText(title);
        tvInfo2.setText(stitle);
        tvInfo2.setMaxWidth(util.getScreenWidth() - util.dp2px(10));
        ImageView ivGpsSignal = (ImageView) infoWindow.findViewById(R.id.ivGpsSignal);
        ImageView ivGsmSignal = (ImageView) infoWindow.findViewById(R.id.ivGsmSignal);
        final TextView tvDevName = (TextView) infoWindow.findViewById(R.id.tv_dev_name);

        Object object = marker.getObject();

        if (object != null && object instanceof DeviceDetailModel) {
            // Reloads the record by device id so the signal levels and name are current rather
            // than those captured when the marker was made. The code expects this lookup to find a
            // record.
            DeviceDetailModel obj = DeviceDetailDao.findDeviceDetail(((DeviceDetailModel) object).getDev_id());
            ImageButton ibNavi = (ImageButton) infoWindow.findViewById(R.id.ibtnNavi);

            ivGpsSignal.setImageResource(getGpsIcon(1, obj.getGps_level()));
            ivGsmSignal.setImageResource(getGsmIcon(2, obj.getBs_level()));

            ibNavi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToMarker(marker);
                }
            });
            tvDevName.setTextColor(Color.BLACK);
            // When bike_dev_num is not 1, the name gets a 1-based position prefix; for example,
            // dev_order 0 and name "A" give "1 A".
            if (obj.getBike_dev_num() != 1) {
                tvDevName.setText((obj.getDev_order() + 1) + " " + obj.getName());
            } else {
                tvDevName.setText(obj.getName());
            }
        }
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        touching = motionEvent.getAction() != MotionEvent.ACTION_UP;
    }

    @Override
    @NonNull
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        // Supplies the activity window's inflater, which getInfoWindow and getInfoContents obtain
        // through getLayoutInflater.
        return activity.getWindow().getLayoutInflater();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true tells AMap the click is handled, so its default marker-click behaviour
        // does not run.
        return true;
    }

    /**
     * The navigation origin comes from getCurrentLocation, which returns null unless a subclass
     * overrides it; in that case only a toast is shown. The destination name is the snippet text
     * after the first ASCII or full-width colon; for example, "Addr:Main St" gives "Main St". A
     * colon at the end of the snippet gives a fixed fallback name, and a snippet with no colon
     * leaves the name unset.
     */
    private void navigateToMarker(Marker marker) {
        LatLng latLng = getCurrentLocation();
        if (latLng == null) {
            AppUtil.makeGeneralToast(activity, "正在定位手机位置...");
            return;
        }
        MapNaviParam mapNaviParam = new MapNaviParam();
        mapNaviParam.setOrigin_name(getMyLocationName());
        mapNaviParam.setOrigin_lat(latLng.latitude);
        mapNaviParam.setOrigin_lng(latLng.longitude);
        String snippet = marker.getSnippet();
        if (snippet.contains(":")) {
            int ind = snippet.indexOf(":") + 1;
            if (ind < snippet.length())
                mapNaviParam.setDestination_name(snippet.substring(ind));
            else
                mapNaviParam.setDestination_name("车辆位置");
        } else if (snippet.contains("：")) {
            int ind = snippet.indexOf("：") + 1;
            if (ind < snippet.length())
                mapNaviParam.setDestination_name(snippet.substring(ind));
            else
                mapNaviParam.setDestination_name("车辆位置");
        }

        mapNaviParam.setDestination_lat(marker.getPosition().latitude);
        mapNaviParam.setDestination_lng(marker.getPosition().longitude);
        NaviUtils.startNavi(activity, mapNaviParam);
    }

    protected String getMyLocationName() {
        return "我的位置";
    }

    protected LatLng getCurrentLocation(){
        return null;
    }

    /**
     * A type of 2 selects the normal icon set and any other type selects the _unusable variants. A
     * level outside 0 to 5 falls back to the level 0 icon.
     */
    public int getGsmIcon(int type, int level) {
        switch (level) {
            case 0:
                return type == 2 ? R.drawable.ic_gsm_0 : R.drawable.ic_gsm_0_unusable;
            case 1:
                return type == 2 ? R.drawable.ic_gsm_1 : R.drawable.ic_gsm_1_unusable;
            case 2:
                return type == 2 ? R.drawable.ic_gsm_2 : R.drawable.ic_gsm_2_unusable;
            case 3:
                return type == 2 ? R.drawable.ic_gsm_3 : R.drawable.ic_gsm_3_unusable;
            case 4:
                return type == 2 ? R.drawable.ic_gsm_4 : R.drawable.ic_gsm_4_unusable;
            case 5:
                return type == 2 ? R.drawable.ic_gsm_5 : R.drawable.ic_gsm_5_unusable;
            default:
                return type == 2 ? R.drawable.ic_gsm_0 : R.drawable.ic_gsm_0_unusable;
        }
    }

    /**
     * Same scheme as getGsmIcon, except that type 1 selects the normal set.
     */
    public int getGpsIcon(int type, int level) {
        switch (level) {
            case 0:
                return type == 1 ? R.drawable.ic_gps_0 : R.drawable.ic_gps_0_unusable;
            case 1:
                return type == 1 ? R.drawable.ic_gps_1 : R.drawable.ic_gps_1_unusable;
            case 2:
                return type == 1 ? R.drawable.ic_gps_2 : R.drawable.ic_gps_2_unusable;
            case 3:
                return type == 1 ? R.drawable.ic_gps_3 : R.drawable.ic_gps_3_unusable;
            case 4:
                return type == 1 ? R.drawable.ic_gps_4 : R.drawable.ic_gps_4_unusable;
            case 5:
                return type == 1 ? R.drawable.ic_gps_5 : R.drawable.ic_gps_5_unusable;
            default:
                return type == 1 ? R.drawable.ic_gps_0 : R.drawable.ic_gps_0_unusable;
        }
    }

    @Override
    public void onDownload(int i, int i1, String s) {
        downloadHandler.removeMessages(0);
        downloadHandler.sendEmptyMessageDelayed(0, 1800);
    }

    /**
     * An empty or null city name is ignored. Otherwise a worker thread gets its own looper so that
     * a Handler can be created on it. After 10 ms it fetches the offline manager, queries the
     * downloaded and downloading city lists, schedules the check on downloadHandler, and quits the
     * looper so the thread ends.
     */
    public void scheduleOfflineCheck(String cityName) {
        if (!TextUtils.isEmpty(cityName)) {
            pendingCityName = cityName;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            offlineMapManager = app.getOfflineMapTool().getOfflineMapManager();
                            offlineMapManager.getDownloadOfflineMapCityList();
                            offlineMapManager.getDownloadingCityList();
                            downloadHandler.sendEmptyMessageDelayed(0, 1800);
                            Looper.myLooper().quit();
                        }
                    }, 10);
                    Looper.loop();
                }
            }).start();
        }
    }

    @Override
    public void onRemove(boolean b, String s, String s1) {

    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name) {

    }

    protected void onDownloadStart(){

    }

    protected void onCityChecked(String name){

    }

    protected String getDownloadMessage(){
        return null;
    }

    protected void downloadOfflineMap(String cityName) {
        // Default behaviour for the download-now button; subclasses may override it.
        app.getOfflineMapTool().startDownload(false, cityName);
    }

    // Offers the offline map download when the pending city is neither downloaded, downloading nor queued for Wi-Fi
    private Handler downloadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final String cityName = pendingCityName;
            String wifiMap = BaseInfoStorage.getInstance().getWifiOfflineMap();

            if (TextUtils.isEmpty(cityName) || isOfflineMapDownloaded(cityName) || (wifiMap != null && wifiMap.equals(cityName)))
                return false;
            // Stops once the fragment is detached, because the dialog needs a live activity.
            if (!isAdded())
                return false;
            onCityChecked(cityName);

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (id == R.id.btnDownNow) {
                        onDownloadStart();
                        downloadOfflineMap(cityName);
                    } else if (id == R.id.btnDownWifi) {
                        onDownloadStart();
                        int netType = NetworkUtils.getNetworkType(activity);
                        // Network type 1 starts the download immediately; any other type stores
                        // the city in BaseInfoStorage. A stored city makes later checks return
                        // early.
                        if (1 == netType) {
                            app.getOfflineMapTool().startDownload(false, cityName);
                        } else {
                            BaseInfoStorage.getInstance().saveWifiOfflineMap(cityName);
                        }
                    }
                    downloadDialog.dismiss();
                }
            };

            // The dialog appears only while the debugEnabled flag is set, and the flag is cleared
            // straight away, so later checks stay silent until something sets it again. A dialog
            // that is already showing is reused; otherwise a new one is built around the freshly
            // inflated view.
            if (BoltApplication.debugEnabled) {
                BoltApplication.debugEnabled = false;
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_mapdown, null);
                    String message = getDownloadMessage();
                    // A null or empty value from getDownloadMessage keeps the layout's own message
                    // text.
                    if (!TextUtils.isEmpty(message))
                        ((TextView)view.findViewById(R.id.tvMessage)).setText(message);
                    view.findViewById(R.id.btnCancel).setOnClickListener(clickListener);
                    view.findViewById(R.id.btnDownNow).setOnClickListener(clickListener);
                    view.findViewById(R.id.btnDownWifi).setOnClickListener(clickListener);
                    if (downloadDialog == null || !downloadDialog.isShowing())
                        downloadDialog = new CustomDialog.Builder(activity).setTitle("地图下载").setView(view).create();
                }
                downloadDialog.show();
            }
            return false;
        }
    });

    /**
     * Returns true when no manager exists yet, so checks that arrive before scheduleOfflineCheck
     * has run offer no download. Otherwise the name must exactly equal a city in either the
     * downloaded list or the downloading list.
     */
    public boolean isOfflineMapDownloaded(String cityName) {
        if (offlineMapManager == null)
            return true;
        List<OfflineMapCity> offlineMapCities = new ArrayList<>();
        offlineMapCities.addAll(offlineMapManager.getDownloadOfflineMapCityList());
        offlineMapCities.addAll(offlineMapManager.getDownloadingCityList());
        for (OfflineMapCity city : offlineMapCities) {
            if (cityName.equals(city.getCity()))
                return true;
        }
        return false;
    }

    protected String getStringRes(int resId) {
        return getResources().getString(resId);
    }

    @Override
    public String getTitle() {
        return "BaseMapFragment";
    }
}
