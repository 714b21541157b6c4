/*
 * Shows one bike's devices on an AMap map, together with the phone's own position, a bottom panel
 * of status and actions, and remote power control. onCreateView reads the bike, picks a button
 * layout from the bike's type, role and device functions, and wires the clicks. onMapLoaded and
 * broadcast events then pass BikeDetailModel records from BikeDetailDao to updateBikeInfo, which
 * creates or updates one marker per device and frames the camera once. Power commands go through
 * HttpMethods, and both their replies and later records feed updateStatus, which redraws only what
 * changed. onResume adds the poll task and location callback that onPause removes, and the compass
 * sensors run only while a rotation mode is on.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.elmetra.qws.activity.CreateOrderActivity;
import com.elmetra.qws.activity.DevBindUsersActivity;
import com.elmetra.qws.activity.FindCarRecordActivity;
import com.elmetra.qws.activity.LossCarInfoActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.RemoteCtrlDialogActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.event.AddDeviceEvent;
import com.elmetra.qws.event.BikeRuntimeEvent;
import com.elmetra.qws.event.RefreshMarkerEvent;
import com.elmetra.qws.event.SecurityEvent;
import com.elmetra.qws.event.UnbindDeviceEvent;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.BikeDetailDao;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.location.CarLocsModel;
import com.elmetra.qws.model.lock.BikeStatusModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.service.BoltService;
import com.elmetra.qws.service.timer.poll.BoltTask;
import com.elmetra.qws.ui.offlinemap.OfflineMapActivity;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.NetworkUtils;
import com.elmetra.qws.utils.RemoteControlTexts;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.qws.utils.ViewAnimations;
import com.elmetra.qws.view.DeviceButtonsLayout;
import com.elmetra.qws.view.GuideView;
import com.elmetra.qws.view.crouton.CroutonStyle;
import com.elmetra.qws.view.crouton.Duration;
import com.elmetra.qws.view.crouton.LoadingDialog;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements its own click, global-layout and map listeners, so this one instance is registered as
 * each of them. onClick dispatches on view id, onGlobalLayout sizes the first-run guide, and the
 * AMap callbacks track the camera and clear the checked device on a map tap.
 */
public class MapCarFragment extends BaseMapFragment implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, AMap.OnCameraChangeListener, AMap.OnMapClickListener,
        AMap.OnMapLoadedListener {

    private ImageButton mapChangeButton, phoneLocationButton;
    LinearLayout buttonsLayout = null;
    /**
     * isDetectingOn and isSensorFollow are the two modes that want compass rotation (see
     * isSensorListening()). The field isSensorListening is the flag setZoomControls keeps, so the
     * sensor listeners are registered at most once at a time.
     */
    boolean isDetectingOn = false, isSensorFollow = false, isSensorListening = false;
    private UrlBuilder shareUrlBuilder;
    private RemoteControlTexts controlTexts;
    private TextView textViewElecNum, textViewElecState, textViewCanDrive,mToastTv;
    private RelativeLayout rlArrow;
    /**
     * The bike's main device, taken in onCreateView. Remote commands, the safe-settings click,
     * RemoteControlTexts and the first-load button click all work against it, and a null value
     * ends the screen before any of them is set up.
     */
    private DeviceInfoModel mainDevice;
    private LinearLayout llRemoteCtrl, llHelpMeFindCar, llSafeSettings,
            llCarReport;
    private LinearLayout mLlFlowServerChinaMobile, mLlDevMgr, mLlRemoteShutdown;
    private Marker locationMarker;
    /**
     * Copy of mBikeInfo.bike_id, used for BikeDetailDao lookups and the per-bike flag in
     * BaseInfoStorage. Later re-reads of mBikeInfo use the same bike_id, so this value stays
     * valid.
     */
    private int mBikeId;
    private BikeInfoModel mBikeInfo;
    private ImageView ivSecurity, ivArrow, mIvRemoteShutDownStatus;
    /**
     * Last settled camera, set in onCameraChangeFinish and written to AppStorage in onDestroyView.
     * It stays null if the camera never finished a move, and then nothing is saved.
     */
    private CameraPosition lastCameraPosition;
    private LatLng currentLatLng;
    private String currentAddress;

    private ImageButton btnBack;

    /**
     * Cached result of mainDevice.isG500(). It chooses the wording of the in-progress toasts in
     * checkCanControl, while showControlDialog asks mainDevice directly.
     */
    private boolean isG500;

    private View guideLayout;
    private GuideView guideView;
    /**
     * Counts onGlobalLayout calls across all three views that setupGuide registers. The guide
     * rectangles are computed once, when the count reaches GLOBAL_LAYOUT_OK.
     */
    private int layoutPassCount = 0;

    private LinearLayout mLlAll, mLLLine1, mLLLine2;
    private View viewCover;

    private DeviceButtonsLayout deviceButtonLayout;

    /**
     * Holds device markers only, each carrying its DeviceDetailModel as the marker object.
     * findMarkerByDevId casts that object without checking, so locationMarker, whose object is an
     * AMapLocation, must never be added here.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();

    private LocationHelper locationHelper;
    private TextView tvRemoteStatus;

    Toast toast2;
    LoadingDialog noticeBar;

    /**
     * Cancels any earlier toast before making the new one, so repeated taps on hidden devices show
     * one message rather than queueing several.
     */
    private void showDeviceNotFoundToast() {
        if (toast2 != null) {
            toast2.cancel();
            toast2 = null;
        }
        toast2 = AppUtil.makeGeneralToast(activity, "未找到设备");
    }

    /**
     * Sensors are registered again only when a rotation mode survived the pause, because onPause
     * always stops them. The poll task is added inside the bindAndRun runnable, which pairs with
     * its removal in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isSensorListening()) {
            setZoomControls(true);
        }
        locationHelper.setLocationCallback(locationCallback);
        BoltService.bindAndRun(activity, new Runnable() {
            @Override
            public void run() {
                BoltService.getInstance().addTask(pollTask);
            }
        });
    }

    /**
     * Stops the sensors but leaves isSensorFollow and isDetectingOn unchanged, so onResume can
     * tell whether to restart them. The location callback and poll task are detached, so no
     * updates reach the fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        setZoomControls(false);
        locationHelper.clearLocationCallback(locationCallback);

        BoltService.bindAndRun(activity, new Runnable() {
            @Override
            public void run() {
                BoltService.getInstance().removeTask(pollTask);
            }
        });
    }

    /**
     * Saves the last settled camera (target latitude, longitude and zoom) for the next visit. It
     * then unregisters busListener before the views that its handlers touch are torn down.
     */
    @Override
    public void onDestroyView() {
        locationHelper.destroy();
        if (lastCameraPosition != null) {
            AppStorage.getInstance(activity).setMapPosition(
                    lastCameraPosition.target.latitude,
                    lastCameraPosition.target.longitude,
                    lastCameraPosition.zoom);
        }
        LocalBroadcast.getInstance().unregister(busListener);
        super.onDestroyView();
    }

    /**
     * Azimuth in degrees that was last sent to the compass handler. updateCompassBearing ignores
     * readings within 15 degrees of it, and onMapLoaded seeds it from the camera's bearing.
     */
    private float lastBearing;

    public static final int MAIN_FLAG = 1;

    /**
     * One-shot action run after the next camera move settles. onCameraChangeFinish clears it after
     * running it.
     */
    private Runnable pendingCameraAction;

    /**
     * Builds the screen in a fixed order: map and listeners, then the bike and its main device,
     * the bottom panel, device buttons, poll task, camera, location, broadcasts and guide.
     * initDeviceButtons must run before setupGuide, because setupGuide adds a layout listener to
     * deviceButtonLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_map_car, R.id.map, inflater, container, savedInstanceState);

        HeaderBar.applyStatusBarPadding(activity, rootView.findViewById(R.id.layoutMapContent));

        rootView.findViewById(R.id.viewHeaderBg).setBackgroundColor(new HeaderBar().getStyle());

        // Asks for a single location fix. The fix arrives through locationCallback, which onResume
        // attaches.
        locationHelper = new LocationHelper(activity, mapView);
        locationHelper.setOnceLocation(true);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMapClickListener(this);

        // Handles device markers only. If the device's number button is not yet checked, the
        // handler clicks it, which runs the button's own handler, and then opens the marker's info
        // window. Returning true consumes the click. Returning false for any other marker, such as
        // the phone marker, leaves the default behaviour to AMap.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!(marker.getObject() instanceof DeviceDetailModel)) {
                    return false;
                }
                int devId = ((DeviceDetailModel) marker.getObject()).getDev_id();
                ImageView numView = deviceButtonLayout.findNumView(devId);
                // Each number view stores its checked state as a Boolean under the tag
                // tag_isDevChecked.
                boolean isActive = (Boolean) numView.getTag(R.id.tag_isDevChecked);
                if (!isActive) {
                    numView.performClick();
                }

                if (!marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }
                return true;
            }
        });

        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setCompassEnabled(true);

        // The accelerometer and magnetometer together give the azimuth in updateCompassBearing. If
        // either sensor is absent, setZoomControls returns without doing anything.
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        rootView.findViewById(R.id.ibtnMapType).setOnClickListener(this);
        rootView.findViewById(R.id.ibtnZoomIn).setOnClickListener(this);
        rootView.findViewById(R.id.ibtnZoomOut).setOnClickListener(this);
        phoneLocationButton = (ImageButton) rootView.findViewById(R.id.btnPhoneLocation);
        mapChangeButton = (ImageButton) rootView.findViewById(R.id.btnMapChange);
        phoneLocationButton.setOnClickListener(this);
        mapChangeButton.setOnClickListener(this);
        moveToDefaultLocation(AppStorage.getInstance(activity).getMapPosition());
        // The argument supplies only the bike id. The full record is read again from
        // UserInfoStorage on the next line, and the screen uses that stored copy.
        mBikeInfo = (BikeInfoModel) getArguments().getSerializable("param_bike_detail");

        mBikeInfo = UserInfoStorage.getInstance().getBikeInfo(mBikeInfo.bike_id);

        mBikeId = mBikeInfo.bike_id;

        btnBack = (ImageButton) rootView.findViewById(R.id.ibtn_back);
        btnBack.setOnClickListener(this);

        // Without a main device the screen can neither control nor frame anything. It shows an
        // error, finishes the activity and returns the partly built view, so nothing below runs,
        // including broadcast registration and creation of the poll task.
        mainDevice = mBikeInfo.getMainDevice();
        if (mainDevice == null) {
            showToastResource(R.string.error_device_unbind);
            activity.finish();
            return rootView;
        }

        DeviceInfoModel[] readIMEIModel = mBikeInfo.devices;

        // 根据功能，显示不同的按钮

        boolean isFunctionAlert = false;
        boolean isFunctionPower = false;
        // Scans every device. One device with remote alert control sets isFunctionAlert, and one
        // with remote power sets isFunctionPower. The flags are combined over all devices, so two
        // different devices can supply one each.
        for (int i = 0; i < readIMEIModel.length; i++) {
            if (readIMEIModel[i].func.alertor.isRemoteCtrl()) {
                isFunctionAlert = true;
            }
            if (readIMEIModel[i].func.isRemotePower())
                isFunctionPower = true;
        }

        // A motorbike master gets moto_buttons. Any other master gets 1_1_1 when both flags are
        // set, 0_1_1 with power only, 1_1_0 with alert only and 0_1_0 with neither. Every
        // non-master gets 0_0_0. Example: the master of a non-motorbike whose devices offer remote
        // power but no remote alert gets search_car_buttons_0_1_1.
        if (mBikeInfo.isMotoBike() && mBikeInfo.isMaster()) {
            buttonsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.moto_buttons, null, false);
        } else if (isFunctionAlert && isFunctionPower && mBikeInfo.isMaster())
            buttonsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_car_buttons_1_1_1, null, false);
        else if (!isFunctionAlert && isFunctionPower && mBikeInfo.isMaster())
            buttonsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_car_buttons_0_1_1, null, false);
        else if (isFunctionAlert && !isFunctionPower && mBikeInfo.isMaster())
            buttonsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_car_buttons_1_1_0, null, false);
        else if (mBikeInfo.isMaster()) {
            buttonsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_car_buttons_0_1_0, null, false);
        } else {
            buttonsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_car_buttons_0_0_0, null, false);
        }
        // All the lookups below search the inflated panel, so they rely on the chosen layout
        // variant containing each id they use.
        FrameLayout framLayout = (FrameLayout) rootView.findViewById(R.id.fram_search_car_buttons);
        framLayout.addView(buttonsLayout);

        mToastTv = (TextView) framLayout.findViewById(R.id.tv_toast);
        mLlAll = (LinearLayout) framLayout.findViewById(R.id.ll_bottom_line_all);
        mLLLine1 = (LinearLayout) framLayout.findViewById(R.id.ll_bottom_line_1);
        mLLLine2 = (LinearLayout) framLayout.findViewById(R.id.ll_bottom_line_2);

        // A motorbike viewed by a non-master hides the second line and the status bar, and starts
        // the panel in its expanded state.
        if (mBikeInfo.isMotoBike() && !mBikeInfo.isMaster()) {
            // 摩托车非主用户时，底部状态栏不显示
            mLLLine2.setVisibility(View.GONE);
            framLayout.findViewById(R.id.ll_status_bar).setVisibility(View.GONE);
            // Starting with isMoveUp true and isArrowUp false makes the first arrow tap run the
            // collapse branch of moveDown instead of the partial reveal.
            isMoveUp = true;
            isArrowUp = false;

        }
        rlArrow = (RelativeLayout) framLayout.findViewById(R.id.rl_arrow);
        llSafeSettings = (LinearLayout) framLayout.findViewById(R.id.ll_safe_setting);
        ivSecurity = (ImageView) framLayout.findViewById(R.id.ivSecurity);
        llCarReport = (LinearLayout) framLayout.findViewById(R.id.ll_car_report);

        mLlRemoteShutdown = (LinearLayout) framLayout.findViewById(R.id.ll_remote_shutdown);
        mIvRemoteShutDownStatus = (ImageView) framLayout.findViewById(R.id.iv_remote_shutdown_status);
        tvRemoteStatus = (TextView) framLayout.findViewById(R.id.tv_remote_shutdown_status);

        mLlFlowServerChinaMobile = (LinearLayout) framLayout.findViewById(R.id.ll_flow_server_chinamobile);
        mLlDevMgr = (LinearLayout) framLayout.findViewById(R.id.ll_dev_mgr);

        // Sets the initial security icon from the bike's lost state and the main device's level.
        // busListener replaces it later on action_security events.
        ivSecurity.setImageResource(getSecurityIcon(mBikeInfo.isLostCar(), mainDevice.getSecurity()));

        ivArrow = (ImageView) framLayout.findViewById(R.id.iv_arrow);
        fram_bg_trans = (FrameLayout) rootView.findViewById(R.id.fram_bg_trans);
        tvNetshow = (TextView) rootView.findViewById(R.id.tvNetshow);
        rlArrow.setOnClickListener(this);
        llCarReport.setOnClickListener(this);

        // llRemoteCtrl is looked up only for non-motorbikes. For motorbikes it stays null and gets
        // no click listener.
        if (!mBikeInfo.isMotoBike()) {
            llRemoteCtrl = (LinearLayout) framLayout.findViewById(R.id.ll_remote_ctrl);
            llRemoteCtrl.setOnClickListener(this);
        }

        llHelpMeFindCar = (LinearLayout) framLayout.findViewById(R.id.ll_help_me_find_car);
        llHelpMeFindCar.setOnClickListener(this);

        mLlRemoteShutdown.setOnClickListener(this);
        mLlFlowServerChinaMobile.setOnClickListener(this);
        mLlDevMgr.setOnClickListener(this);
        fram_bg_trans.setOnClickListener(this);

        // Safe settings respond to clicks only when mainDevice reports itself as the main device.
        if (mainDevice.isMainDevice())
            llSafeSettings.setOnClickListener(this);

        textViewElecNum = (TextView) framLayout.findViewById(R.id.tv_electric_num);
        textViewElecState = (TextView) framLayout.findViewById(R.id.tv_electric_state);
        textViewCanDrive = (TextView) framLayout.findViewById(R.id.tv_can_drive);

        ((TextView) rootView.findViewById(R.id.tv_drive_name)).setText(mBikeInfo.name);
        ((TextView) rootView.findViewById(R.id.tv_device_num)).setText("本车已绑定"
                + mBikeInfo.getBindedDeviceSize() + "台设备");

        // RemoteControlTexts supplies the dialog, toast and status-bar strings for control. It
        // takes the main device and the motorbike flag, so it must be built after mainDevice is
        // known.
        controlTexts = new RemoteControlTexts(activity, mainDevice, mBikeInfo.isMotoBike());

        isG500 = mainDevice.isG500();
        shareUrlBuilder = new UrlBuilder();

        initDeviceButtons();

        // Poll task for this bike. It is created only here and is added to or removed from
        // BoltService in onResume and onPause.
        pollTask = new BoltTask(5000L, mBikeInfo.bike_id, 1);

        // Moves the camera, without animation, to a fixed point at zoom 18 before any fix or
        // device data arrives. updateBikeInfo reframes the camera on first load.
        moveCamera(31.168793, 121.390696, 18, false);

        // Location starts and busListener is registered only after the early return above, so a
        // screen that finished for lack of a main device registers neither.
        startLocating();
        LocalBroadcast.getInstance().register(busListener);

        // setupGuide runs after initDeviceButtons because it attaches a layout listener to
        // deviceButtonLayout.
        setupGuide();
        checkFirstResume();

        return rootView;
    }

    /**
     * Wires the guide only on the first location visit. The confirm button hides the guide. Layout
     * listeners on the map-change button, the device buttons and the arrow feed onGlobalLayout,
     * which places the guide once those views are laid out.
     */
    private void setupGuide() {
        if (BaseInfoStorage.getInstance().isFirstLoc()) {
            guideLayout = rootView.findViewById(R.id.rl_guide);
            guideView = (GuideView) rootView.findViewById(R.id.guideView);
            rootView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    guideLayout.setVisibility(View.GONE);
                }
            });
            mapChangeButton.getViewTreeObserver().addOnGlobalLayoutListener(this);
            deviceButtonLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
            rlArrow.getViewTreeObserver().addOnGlobalLayoutListener(MapCarFragment.this);
        }
    }

    /**
     * Guards checkFirstResume, so the network banner is decided once per fragment instance.
     */
    boolean firstResume = true;

    /**
     * Shows or hides the network banner from connectivity at creation time. Later changes arrive
     * through the action_network_true and action_network_false broadcasts.
     */
    private void checkFirstResume() {
        if (!firstResume) {
            return;
        }
        firstResume = false;
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showNetworkTip();
        } else {
            hideNetworkTip();
        }
    }

    /**
     * The banner is made visible before its show animation starts, so the animation plays on a
     * visible view.
     */
    private void showNetworkTip() {
        Animation animationShow = AnimationUtils.loadAnimation(activity, R.anim.anim_sevday_show);
        tvNetshow.setVisibility(View.VISIBLE);
        tvNetshow.startAnimation(animationShow);
    }

    private void hideNetworkTip() {
        tvNetshow.setVisibility(View.GONE);
        Animation removeAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_sevday_gone);
        tvNetshow.startAnimation(removeAnimation);
    }

    /**
     * Fills deviceButtonLayout from mBikeInfo and connects its two callbacks to the markers. It
     * runs again after action_add_device, once clearAll has emptied the layout, so it has to work
     * when repeated.
     */
    private void initDeviceButtons() {
        deviceButtonLayout = (DeviceButtonsLayout) rootView.findViewById(R.id.deviceButtonLayout);
        deviceButtonLayout.setDevListView(mBikeInfo);
        deviceButtonLayout.setHideDeviceListener(new DeviceButtonsLayout.HideDeviceListener() {

            // Acts only on a marker whose device reports isVisibility(). The marker's visibility
            // is set straight from isHide, and if that device is the checked one its info window
            // is reopened.
            @Override
            public void onHideDevice(int devid, boolean isHide) {
                Marker marker = findMarkerByDevId(devid);
                if (marker != null && ((DeviceDetailModel) marker.getObject()).isVisibility()) {
                    marker.setVisible(isHide);
                    if (deviceButtonLayout.getCheckedDevId() == devid)
                        marker.showInfoWindow();
                }
            }
        });

        deviceButtonLayout.setMoveDeviceListener(new DeviceButtonsLayout.MoveDeviceListener() {

            // Centres the camera on the device's marker while keeping the zoom, opens its info
            // window and raises it above the other markers. A missing or hidden marker, or a
            // device whose isVisibility() is false, shows the not-found toast instead.
            @Override
            public void onMoveDevice(int devId) {
                Marker marker = findMarkerByDevId(devId);
                if (marker != null && marker.isVisible()) {
                    if (((DeviceDetailModel) marker.getObject()).isVisibility()) {
                        LatLng position = marker.getPosition();
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(position));
                        if (!marker.isInfoWindowShown()) {
                            marker.showInfoWindow();
                        }
                        marker.setToTop();
                    } else {
                        showDeviceNotFoundToast();
                    }
                } else
                    showDeviceNotFoundToast();
            }
        });
    }

    /**
     * Does nothing when no position was stored. Otherwise it moves, without animation, to the same
     * fixed point and zoom 18 used in onCreateView, and any exception from the move is swallowed.
     */
    private void moveToDefaultLocation(JSONObject cachedLocation) {
        if (cachedLocation != null) {
            try {
                moveCamera(31.168793, 121.390696, 18, false);
            } catch (Exception e) {
            }
        }
    }

    private void startLocating() {
        locationHelper.startLocation();
    }

    /**
     * Receives broadcasts for this screen. Each branch first compares the event's id (getType(),
     * bikeId or type) with this bike, so events for other bikes are ignored. It is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private LocalBroadcast.OnEvent busListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam params) {
            if ("action_security".equals(action)) {
                SecurityEvent e = (SecurityEvent) params;
                if (mBikeInfo.bike_id == e.getType()) {
                    // The event's isEnabled() fills the isLostCar argument, so an enabled event
                    // shows the search icon whatever its level.
                    ivSecurity.setImageResource(getSecurityIcon(e.isEnabled(), e.getLevel()));
                }
            } else if ("action_un_bind_device".equals(action)) {
                UnbindDeviceEvent e = (UnbindDeviceEvent) params;
                // Only code 2 for this bike closes the screen. Any other code is ignored.
                if (mBikeInfo.bike_id == e.bikeId && e.code == 2) {
                    getActivity().finish();
                }
            } else if ("BikeRuntimeEvent".equals(action)) {
                BikeRuntimeEvent e = (BikeRuntimeEvent) params;
                if (e.getBikeId() == mBikeInfo.bike_id) {
                    // Runtime events do not use their own payload: the record is reloaded from
                    // BikeDetailDao.
                    updateBikeInfo(BikeDetailDao.findBikeDetail(mBikeId));
                }
            } else if ("action_add_device".equals(action)) {
                AddDeviceEvent e = (AddDeviceEvent) params;
                if (mBikeInfo.bike_id == e.type) {
                    // Adding a device rebuilds everything device-related. The bike is re-read, the
                    // buttons are rebuilt and every device marker is removed, so updateBikeInfo
                    // creates fresh markers. The reload is posted to the layout's queue, so it
                    // runs after this handler returns.
                    mBikeInfo = UserInfoStorage.getInstance().getBikeInfo(mBikeInfo.bike_id);
                    deviceButtonLayout.clearAll();
                    initDeviceButtons();
                    for (Marker marker : markers) marker.remove();
                    markers.clear();

                    deviceButtonLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBikeInfo(BikeDetailDao.findBikeDetail(mBikeId));
                        }
                    });
                }
            } else if ("action_network_true".equals(action)) {
                hideNetworkTip();
            } else if ("action_network_false".equals(action)) {
                showNetworkTip();
            }
        }

        // Lists the actions this listener registers for. They match the branches of onEvent one
        // for one.
        @Override
        public String[] registerActions() {
            return new String[] {
                    "action_security",
                    "action_un_bind_device",
                    "BikeRuntimeEvent",
                    "action_add_device",
                    "action_network_true",
                    "action_network_false"
            };
        }
    };

    /**
     * True until updateBikeInfo has framed the camera once. Both exits of the first-load block
     * clear it.
     */
    boolean isFirstLoad = true;

    private BoltTask pollTask;

    /**
     * Ignores fixes that arrive after the fragment is detached, because the callback touches the
     * activity and the map. The first fix creates the phone marker and starts the offline-map
     * check for its city, and later fixes only move the marker. The marker carries the
     * AMapLocation as its object, with a title from the road and a snippet from the accuracy.
     */
    private LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (!isAdded()) {
                return;
            }
            currentAddress = aMapLocation.getAddress();
            currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            AppStorage.getInstance(activity).setNearby(aMapLocation.getLatitude(), aMapLocation.getLongitude());

            if (locationMarker == null) {
                locationMarker = addMineMarker(
                        aMapLocation.getLatitude(),
                        aMapLocation.getLongitude());
                locationMarker.setVisible(true);
                scheduleOfflineCheck(aMapLocation.getCity());
            } else {
                locationMarker.setPosition(currentLatLng);
            }

            locationMarker.setTitle("位置：" + aMapLocation.getRoad());
            locationMarker.setSnippet("精度：" + aMapLocation.getAccuracy() + "米");
            locationMarker.setObject(aMapLocation);
        }
    };


    /**
     * Returns the phone marker's position, or null before the first fix. In the null case the
     * location button only turns on follow mode and does not move the camera.
     */
    @Override
    protected LatLng getCurrentLocation() {
        return locationMarker != null ? locationMarker.getPosition() : null;
    }

    private boolean isMoveUp = false;
    private boolean isArrowUp = true;
    private FrameLayout fram_bg_trans;
    /**
     * Total rotation of the arrow icon. Each moveDown adds 180, so the value runs 0, 180, 360, and
     * so on, and the arrow alternates direction.
     */
    private float currentDegree = 0f;

    /**
     * One click handler for every view wired in onCreateView, switching on view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnMapChange:
                showMapChangePopup(v);
                break;
            case R.id.ibtn_back:
                getActivity().finish();
                break;
            case R.id.rl_arrow:
                // 状态栏下拉
                moveDown();
                break;
            case R.id.ll_dev_mgr:
                Intent intent = new Intent(getContext(), DevBindUsersActivity.class);
                intent.putExtra("param", mBikeInfo);
                startActivity(intent);
                break;

            case R.id.ll_flow_server_chinamobile:
                CreateOrderActivity.launchBuyServiceFragment(this, mBikeInfo.bike_id, 0, 1);
                break;
            // The guards run in this order: motorbike relay confirmation, checkCanControl on the
            // pending status, fault code "193", the detection-process case, and only then the
            // normal control dialog.
            case R.id.ll_remote_shutdown:

                // 摩托车需先确认已安装继电器
                if (mBikeInfo.isMotoBike()) {
                    // The dialog does not block, so the check below still fails on this tap and
                    // returns. After the user confirms, setXudianDone stores the flag for this
                    // bike, and the next tap passes.
                    if (!BaseInfoStorage.getInstance().isXudianDone(mBikeId)) {
                        new CustomDialog.Builder(getContext())
                                .setTitle("检查继电器")
                                .setMessage("使用\"切断油电\"需要安装继电器，是否已安装？")
                                .setPositiveButton("已安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BaseInfoStorage.getInstance().setXudianDone(mBikeId);
                                    }
                                })
                                .setNegativeButton("未安装", null).create().show();
                    }
                    if (!BaseInfoStorage.getInstance().isXudianDone(mBikeId)) {
                        return;
                    }
                }

                // 车辆状态决定是否可以操作
                if (!checkCanControl(pendingControlStatus)) {
                    return;
                }
                // 只有存在异常，才禁用点击
                if ("193".equals(lastFaultCode)) {
                    showFaultDialog();
                    return;
                }

                // The tag holds the BikeDetailModel only after updateRemoteStatus found
                // isTheftInsurance3, and the DAO is checked again here. While a control is in
                // progress (status "1" or "2"), a motorbike opens the restore dialog straight away
                // with a refresh. Other bikes first see a prompt whose positive button opens it.
                boolean isDetectionProcess = v.getTag() instanceof BikeDetailModel
                        && BikeDetailDao.isTheftInsurance3(mBikeId);
                if (isDetectionProcess && isControlInProgress()) {
                    if (mBikeInfo.isMotoBike()) {
                        showControlDialog(true);
                    } else {
                        new CustomDialog.Builder(activity)
                                .setTitle("提示")
                                .setMessage(controlTexts.getLossPowerUpText())
                                .setNegativeButton("暂不处理", null)
                                .setPositiveButton(controlTexts.getPowerOnText(),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showControlDialog(true);
                                            }
                                        })
                                .create().show();
                    }
                    return;
                }
                showControlDialog(false);

                break;
            case R.id.ll_safe_setting:
                OptionActivity.startSafeSetting(this, mBikeInfo.bike_id);
                break;
            case R.id.ll_remote_ctrl:
                if (!mBikeInfo.isMaster()) {
                    Toast.makeText(getContext(), "必须是主用户才可使用该功能", Toast.LENGTH_SHORT).show();
                } else {
                    Intent remoteCtrlInt = new Intent(getContext(),
                            RemoteCtrlDialogActivity.class);
                    remoteCtrlInt
                            .putExtra("bikeInfoModel", mBikeInfo);
                    startActivity(remoteCtrlInt);
                }
                break;
            case R.id.ibtnMapType:
                toggleMapType(v);
                break;
            case R.id.btnPhoneLocation:
                // Centres the phone's last fix and turns follow mode on, so the sensors turn the
                // map with the phone until a drag ends it.
                LatLng mine = getCurrentLocation();
                if (mine != null) {
                    moveCameraKeepZoom(mine.latitude, mine.longitude, true);
                }
                isSensorFollow = true;
                phoneLocationButton.setSelected(true);
                setZoomControls(true);
                break;
            case R.id.ibtnZoomIn:
                aMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.ibtnZoomOut:
                aMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.ll_car_report:
                intent = new Intent(getContext(), OptionActivity.class);
                intent.putExtra("param_bike_id", mBikeInfo.bike_id);
                intent.putExtra("param", 3);
                startActivity(intent);
                break;
            case R.id.ll_help_me_find_car:
                if (!mBikeInfo.isMaster()) {
                    Toast.makeText(getContext(), "必须是主用户才可使用该功能", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A lost car opens its find record with request code 1, which onActivityResult
                // handles. Otherwise the loss-report screen starts with the phone's last position
                // and address, or with nulls before the first fix.
                if (mBikeInfo.isLostCar()) {
                    intent = new Intent(activity, FindCarRecordActivity.class);
                } else {
                    if (currentLatLng != null) {
                        LossCarInfoActivity.start(
                                this, mBikeInfo.bike_id,
                                new PositionModel(currentLatLng.latitude, currentLatLng.longitude),
                                currentAddress, 1);
                        return;
                    } else {
                        LossCarInfoActivity.start(this, mBikeInfo.bike_id, null, null, 1);
                        return;
                    }
                }
                intent.putExtra("param", mBikeInfo);
                startActivityForResult(intent, 1);
                break;
        }

    }

    /**
     * Returns false for pendingStatus 3 or 1, after showing a toast that names the action under
     * way. Every other value, including the initial -2, allows control. Example: after a cut-off
     * is confirmed, pendingControlStatus is 1, so further taps show only the toast until
     * updateBikeInfo stores a new controller status.
     */
    private boolean checkCanControl(int pendingStatus) {
        switch (pendingStatus) {
            case 3:
                showToast(mBikeInfo.isMotoBike() ? "正在开启供电" : isG500 ? "正在解锁" : "正在供电");
                break;
            case 1:
                showToast(mBikeInfo.isMotoBike() ? "正在远程断电" : isG500 ? "正在加锁" : "正在断电");
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * While a control is in progress (last controller status "1" or "2"), it offers to restore
     * power: confirming sends status 2 and sets pendingControlStatus to 3, and the motorbike and
     * other variants differ only in their texts. Otherwise it opens the cut-off dialog for the
     * bike type. isRefresh is passed on so that a restore can fetch the bike again afterwards.
     */
    private void showControlDialog(final boolean isRefresh) {
        // 已断电或正在断电时，提供恢复供电
        if (isControlInProgress()) {
            if (mBikeInfo.isMotoBike()) {
                View customView = getLayoutInflater().inflate(R.layout.dialog_ctrl_msg, null);
                TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
                TextView tvNotice = (TextView) customView.findViewById(R.id.tv_notice);
                tvMsg.setText(controlTexts.getPowerOnHint());
                tvNotice.setText(controlTexts.getPowerOnNotice());
                new CustomDialog.Builder(
                        activity)
                        .setTitle(controlTexts.getPowerOnLabel())
                        .setView(customView)
                        .setPositiveButton(controlTexts.getPowerOnText(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // pendingControlStatus is set as soon as the user
                                        // confirms, whatever the request's result.
                                        sendControlCommand(isRefresh, 2);
                                        pendingControlStatus = 3;
                                    }
                                }).setNegativeButton(null).create()
                        .show();
            } else {
                View customView = getLayoutInflater().inflate(R.layout.dialog_ctrl_msg, null);
                TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
                TextView tvNotice = (TextView) customView.findViewById(R.id.tv_notice);
                tvMsg.setText(controlTexts.getConfirmText());
                tvNotice.setText(controlTexts.getNoticeText());
                new CustomDialog.Builder(
                        activity)
                        .setTitle(controlTexts.getActionName())
                        .setView(customView)
                        .setPositiveButton(controlTexts.getPowerOnText(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendControlCommand(isRefresh, 2);
                                        pendingControlStatus = 3;
                                    }
                                }).setNegativeButton(null).create()
                        .show();
            }
            return;
        }
        if (mBikeInfo.isMotoBike()) {
            showMotoDialog();
        } else if (mainDevice.isG500()) {
            showG500Dialog();
        } else {
            showElectricDialog();
        }
    }

    /**
     * Builds the cut-off prompt for a G500 main device. The range from getFunctionDescriptionRange
     * becomes a clickable RemoteOffSpan, taken as start inclusive and end exclusive as setSpan
     * expects. Confirming sends status 1 and sets pendingControlStatus to 1.
     */
    private void showG500Dialog() {
        SpannableStringBuilder msg = new SpannableStringBuilder(controlTexts.getLockIntroText());
        int[] lockSpan = controlTexts.getFunctionDescriptionRange();
        msg.setSpan(new RemoteOffSpan(), lockSpan[0], lockSpan[1],
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        View customView = getLayoutInflater().inflate(R.layout.dialog_ctrl_msg, null);
        TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
        TextView tvNotice = (TextView) customView.findViewById(R.id.tv_notice);
        tvMsg.setText(msg);
        tvNotice.setText(controlTexts.getLockNoticeText());
        new CustomDialog.Builder(activity)
                .setTitle(controlTexts.getConfirmLockQuestion())
                .setView(customView)
                .setPositiveButton(controlTexts.getPowerOffText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPowerControl(1);
                        pendingControlStatus = 1;
                    }
                }).setNegativeButton(null).create().show();
    }

    /**
     * Cut-off prompt for bikes that are neither motorbikes nor G500. Confirming sends status 1 and
     * sets pendingControlStatus to 1.
     */
    private void showElectricDialog() {
        View customView = getLayoutInflater().inflate(R.layout.dialog_ctrl_msg, null);
        TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
        TextView tvNotice = (TextView) customView.findViewById(R.id.tv_notice);
        tvMsg.setText(controlTexts.getLockDescriptionText());
        tvNotice.setText(controlTexts.getRemoteNoticeText());
        new CustomDialog.Builder(activity)
                .setTitle(controlTexts.getControlActionText())
                .setView(customView)
                .setPositiveButton(controlTexts.getPowerOffText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPowerControl(1);
                        pendingControlStatus = 1;
                    }
                }).setNegativeButton(null).create().show();
    }

    /**
     * Motorbike cut-off prompt. It does the same as the other two cut-off dialogs, with different
     * texts.
     */
    private void showMotoDialog() {
        View customView = getLayoutInflater().inflate(R.layout.dialog_ctrl_msg, null);
        TextView tvMsg = (TextView) customView.findViewById(R.id.tv_msg);
        TextView tvNotice = (TextView) customView.findViewById(R.id.tv_notice);
        tvMsg.setText(controlTexts.getPowerOffWarning());
        tvNotice.setText(controlTexts.getPowerOffNotice());
        new CustomDialog.Builder(activity)
                .setTitle(controlTexts.getPowerOffLabel())
                .setView(customView)
                .setPositiveButton(controlTexts.getPowerOffText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendPowerControl(1);
                        pendingControlStatus = 1;
                    }
                }).setNegativeButton(null).create().show();
    }

    /**
     * Cut-off commands never fetch the bike again, so isRefresh is always false here.
     */
    private void sendPowerControl(int status) {
        sendControlCommand(false, status);
    }

    /**
     * Sends a status to the main device: 1 from the power-off dialogs, 2 from the power-on
     * dialogs. onPrepare shows progress, and each branch of the reply hides it, either directly or
     * after the follow-up fetch when isRefresh is set.
     */
    private void sendControlCommand(final boolean isRefresh, int status) {
        if (mainDevice == null)
            return;
        HttpMethods.getInstance(activity).controlLock(mBikeInfo.bike_id,
                mainDevice.device_id, status, 0, new HttpListener() {

                    @Override
                    public void onPrepare() {
                        showProgress();
                    }

                    @Override
                    public void onResult(String result) {
                        Result2 r = new Result2(result);
                        if (r.checkSuccess(activity)) {

                            BikeStatusModel bikeStatusModel = JsonUtils.parseJsonObject(r.getData(), BikeStatusModel.class);
                            // Passing true forces both parts of updateStatus to redraw even when
                            // unchanged. Passing lastFaultCode as the new code leaves the fault
                            // state as it was.
                            updateStatus(true, lastFaultCode, bikeStatusModel.getControllerstatus());
                            if (isRefresh) {
                                HttpMethods.getInstance(activity).getBikeListForId(mBikeInfo.bike_id, new HttpListener() {

                                    @Override
                                    public void onPrepare() {
                                    }

                                    @Override
                                    public void onResult(String result) {
                                        hideProgress();
                                        Result2 r = new Result2(result);
                                        if (r.checkSuccess(activity)) {
                                            // After a successful fetch, the main device is taken
                                            // again from mBikeInfo.
                                            mainDevice = mBikeInfo.getMainDevice();
                                        }
                                    }
                                });
                            } else {
                                hideProgress();
                            }
                        } else {
                            hideProgress();
                        }
                    }
                });
    }

    /**
     * Redraws the fault part when forced, or when a non-null faultCode differs from lastFaultCode,
     * and the controller part under the same rule for controllerStatus. It then stores both as the
     * new last values. Example: last fault null and new "194" gives the red fault bar with
     * shutdown disabled, and the same "194" on the next poll changes nothing.
     */
    private void updateStatus(boolean isForceUpDate, String faultCode,
                              String controllerStatus) {
        if (isForceUpDate || faultCode != null && !faultCode.equals(lastFaultCode)) {
            // For "193" the dialog appears only on forced updates, that is after a command reply.
            // A polled "193" only sets isFaultShown, and onClick shows the dialog when the user
            // taps shutdown.
            if ("193".equals(faultCode)) {
                if (isForceUpDate) {
                    showFaultDialog();
                }
                isFaultShown = true;
            } else if ("194".equals(faultCode)) {
                updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_red, getString(R.string.lable_duima_fault));
                setShutdownEnabled(false);
                isFaultShown = true;
            } else {
                // Any other code, including null on a forced update, hides the bar and enables
                // shutdown again.
                mToastTv.setVisibility(View.GONE);
                isFaultShown = false;
                setShutdownEnabled(true);
            }
        }

        if (isForceUpDate || controllerStatus != null && !controllerStatus.equals(lastControllerStatus)) {
            // Statuses "0" and "1" show the off icon, and "2" and "3" the on icon. The bar uses
            // the _green background for "0", which updateStatusBar fades out, _orange for "1" and
            // "3", and _red for "2". The "0" bar also needs the relay flag for this bike. While
            // isFaultShown is set, only the icon changes.
            if ("0".equals(controllerStatus)) {
                showPowerOffIcon();
                if (!isFaultShown && BaseInfoStorage.getInstance().isXudianDone(mBikeId)) {
                    updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_green, controlTexts.getLockedStatusText());
                }
            } else if ("1".equals(controllerStatus)) {
                showPowerOffIcon();
                if (!isFaultShown) {
                    updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_orange, controlTexts.getLockingProgressText());
                }
            } else if ("2".equals(controllerStatus)) {
                showPowerOnIcon();
                if (!isFaultShown) {
                    updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_red, controlTexts.getStateText());
                }
            } else if ("3".equals(controllerStatus)) {
                showPowerOnIcon();
                if (!isFaultShown) {
                    updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_orange, controlTexts.getProgressText());
                }
            }
        }
        // A null code causes no redraw but still replaces the stored value. Example: "194", then
        // null, then "194" again makes the second "194" count as a change and redraw.
        lastFaultCode = faultCode;
        lastControllerStatus = controllerStatus;
    }

    /**
     * Applies the record's fault and controller status without forcing. The isTheftInsurance3, 4
     * and 5 checks then override the bar text. Cases 4 and 5 disable shutdown. Case 3 tags the
     * shutdown view with the record, which onClick uses to choose the detection-process path, and
     * enables shutdown only when no fault is shown.
     */
    private void updateRemoteStatus(BikeDetailModel bikeDetailModel) {
        updateStatus(false, bikeDetailModel.getFault_code(), String.valueOf(bikeDetailModel.getController_status()));

        int bike_id = bikeDetailModel.getBike_id();

        if (BikeDetailDao.isTheftInsurance3(bike_id)) {
            updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_red, controlTexts.getDetectionProcessText());
            mLlRemoteShutdown.setTag(bikeDetailModel);
            if (!isFaultShown)
                setShutdownEnabled(true);
        } else if (BikeDetailDao.isTheftInsurance4(bike_id)) {
            updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_red, controlTexts.getClaimsProcessText());
            setShutdownEnabled(false);
        } else if (BikeDetailDao.isTheftInsurance5(bike_id)) {
            updateStatusBar(R.drawable.bg_toast_remote_poweroff_corner_red, controlTexts.getHavePayText());
            setShutdownEnabled(false);
        }
    }

    private void setShutdownEnabled(boolean enabled) {
        mLlRemoteShutdown.setEnabled(enabled);
    }

    /**
     * Receives the latest record from onMapLoaded, from runtime events and from the add-device
     * reload, and ignores null. It refreshes the battery, drive and acc texts, updates remote
     * status only for a master with remote power, then creates or updates a marker for each device
     * in the record.
     */
    private void updateBikeInfo(BikeDetailModel bikeDetailModel) {
        if (bikeDetailModel == null) {
            return;
        }
        textViewElecNum.setText(bikeDetailModel.getBattMsg());
        textViewCanDrive.setText(bikeDetailModel.getCanDrive());
        textViewElecState.setText(bikeDetailModel.getAcc());
        textViewElecState.setBackgroundResource(bikeDetailModel.getAccBackground());
        textViewElecState.setTextColor(bikeDetailModel.getAccTextColor());

        if (mainDevice != null && mBikeInfo.isMaster() && mBikeInfo.isRemotePower()) {
            updateRemoteStatus(bikeDetailModel);
            // The pending status is overwritten with the record's controller status, so values 1
            // and 3 coming from a record also block control in checkCanControl.
            pendingControlStatus = bikeDetailModel.getController_status();
        }

        List<DeviceDetailModel> listsDev = bikeDetailModel.getDeviceDetailModels();
        for (int i = 0; i < listsDev.size(); i++) {
            DeviceDetailModel deviceDetailModel = listsDev.get(i);
            Marker marker = findMarkerByDevId(deviceDetailModel.getDev_id());
            if (marker == null) {
                addDeviceMarker(deviceDetailModel);
            } else {
                updateDeviceMarker(marker, deviceDetailModel);
            }
        }

        // Runs once. A single marker that is visible: centre on it at the map's maximum zoom.
        // Several markers with one visible: centre on the first point from getMarkerBounds, click
        // the main device's button and return. Several visible: fit the first two points from
        // getDeviceBounds. Every path ends by clicking the main device's button.
        if (isFirstLoad) {
            float maxZoom = aMap.getMaxZoomLevel();
            if ((markers.size() == 1) && (countVisibleMarkers()) == 1) {
                LatLng latLng = markers.get(0).getPosition();
                moveCamera(latLng.latitude, latLng.longitude, maxZoom, false);
            } else if ((markers.size() > 1)) {

                // 80 dp converted to pixels. The last two paddings passed below are three times
                // this value; for example, 240 px gives paddings of 240, 240, 720 and 720.
                int mapPadding = DensityUtil.getInstance(getContext()).dp2px(80);

                // With several markers but exactly one visible, the first entry of
                // getMarkerBounds is used. This branch selects the main device and returns early.
                if ((countVisibleMarkers()) == 1) {
                    LatLng[] singleDeviceLatLngs = BikeDetailDao.getMarkerBounds(markers);
                    LatLng latLng;
                    if (singleDeviceLatLngs != null) {
                        latLng = singleDeviceLatLngs[0];
                    } else {
                        latLng = null;
                    }

                    if (latLng != null)
                        moveCamera(latLng.latitude, latLng.longitude, maxZoom, false);
                    deviceButtonLayout.findNumView(mainDevice.device_id).performClick();
                    isFirstLoad = false;
                    return;

                } else if (countVisibleMarkers() > 1) {
                    LatLng[] latLngs = BikeDetailDao.getDeviceBounds(bikeDetailModel.getBike_id());
                    LatLngBounds build = LatLngBounds
                            .builder()
                            .include(latLngs[0])
                            .include(latLngs[1])
                            .build();
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(build, mapPadding, mapPadding,
                            mapPadding * 3, mapPadding * 3));
                }
            }
            deviceButtonLayout.findNumView(mainDevice.device_id).performClick();
            isFirstLoad = false;
        }

    }

    /**
     * Counts only markers that are currently visible, so hidden devices do not count toward
     * first-load framing.
     */
    private int countVisibleMarkers() {
        int sum = 0;
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Informational only: the positive button just closes the dialog.
     */
    private void showFaultDialog() {
        new CustomDialog.Builder(activity).setTitle("提示")
                .setMessage("车辆设备通信故障，请立即检查。")
                .setPositiveButton("我知道了", null).create().show();
    }

    /**
     * Starts at -2, before any record or command. The values 1 and 3 block new control in
     * checkCanControl. updateBikeInfo and the confirm buttons of the dialogs write it.
     */
    private int pendingControlStatus = -2;
    /**
     * Last values seen by updateStatus, both null until its first call. isControlInProgress reads
     * lastControllerStatus, and onClick reads lastFaultCode.
     */
    private String lastFaultCode;
    private String lastControllerStatus;

    /**
     * Any background other than the _green one leaves the bar showing until a later update hides
     * it. The _green one plays a set in which the fade-in lasts 500 ms and the fade-out starts at
     * 3000 ms and lasts 500 ms. The bar then goes GONE, so it shows for about 3.5 s.
     */
    private void updateStatusBar(int backgroundResId, CharSequence text) {
        mToastTv.setBackgroundResource(backgroundResId);
        mToastTv.setText(text);
        if (backgroundResId != R.drawable.bg_toast_remote_poweroff_corner_green) {
            mToastTv.setVisibility(View.VISIBLE);
        } else {
            AlphaAnimation animationIn = new AlphaAnimation(0, 1);
            AlphaAnimation animationOut = new AlphaAnimation(1, 0);
            animationIn.setDuration(500);
            animationOut.setDuration(500);
            animationOut.setStartOffset(3000);
            animationOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToastTv.setVisibility(View.GONE);
                }
            });

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animationIn);
            animationSet.addAnimation(animationOut);
            mToastTv.setVisibility(View.VISIBLE);
            mToastTv.startAnimation(animationSet);
        }
    }

    /**
     * Motorbikes get the _oil_off drawable and other bikes _elec_off. The label is the power-off
     * text.
     */
    private void showPowerOffIcon() {
        if (mBikeInfo.isMotoBike()) {
            mIvRemoteShutDownStatus.setImageResource(R.drawable.ic_car_green_oil_off);
        } else {
            mIvRemoteShutDownStatus.setImageResource(R.drawable.ic_car_green_elec_off);
        }
        tvRemoteStatus.setText(controlTexts.getPowerOffText());
    }

    /**
     * Same choice as showPowerOffIcon, with the _on drawables and the power-on text.
     */
    private void showPowerOnIcon() {
        if (mBikeInfo.isMotoBike()) {
            mIvRemoteShutDownStatus.setImageResource(R.drawable.ic_car_green_oil_on);
        } else {
            mIvRemoteShutDownStatus.setImageResource(R.drawable.ic_car_green_elec_on);
        }
        tvRemoteStatus.setText(controlTexts.getPowerOnText());
    }

    /**
     * Set when fault code "193" or "194" was last applied. It stops controller-status texts from
     * replacing the fault bar, and it keeps updateRemoteStatus from enabling shutdown in the
     * isTheftInsurance3 case.
     */
    private boolean isFaultShown;

    /**
     * Opens or closes the bottom panel with a slide and dims the map behind it. The arrow icon
     * turns half a turn on every call.
     */
    private void moveDown() {

        // Pivots at the view's centre (0.5 of its own size) and rotates 180 degrees from the
        // accumulated angle. setFillAfter keeps the final angle after the animation ends.
        RotateAnimation iconAnim = new RotateAnimation(currentDegree, currentDegree + 180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // translateAnimShowAll slides in from one full panel height below. translateAnimShowLine
        // starts from 0.65 of the height, so the first reveal travels a shorter distance.
        TranslateAnimation translateAnimShowAll = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        TranslateAnimation translateAnimDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

        TranslateAnimation translateAnimShowLine = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF
                , 0, Animation.RELATIVE_TO_SELF, 0.65f, Animation.RELATIVE_TO_SELF, 0f);

        AlphaAnimation transparentAnimIn = new AlphaAnimation(0, 1);
        transparentAnimIn.setDuration(500);

        AlphaAnimation transparentAnimOut = new AlphaAnimation(1, 0);
        transparentAnimOut.setDuration(500);

        translateAnimShowAll.setDuration(500);
        translateAnimDown.setDuration(500);
        translateAnimShowLine.setDuration(500);
        iconAnim.setDuration(500);
        iconAnim.setFillAfter(true);

        // The panel is hidden only after the collapse slide finishes, so the slide stays visible.
        // The arrow's background switches to its white drawable at the same moment.
        translateAnimDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLlAll.setVisibility(View.GONE);
                rlArrow.setBackgroundResource(R.drawable.bg_arrow_white);
            }
        });

        if (!isMoveUp) {
            if (isArrowUp) {
                isArrowUp = false;
                mLLLine2.setVisibility(View.VISIBLE);
                mLlAll.startAnimation(translateAnimShowLine);
            } else {
                // 全部都显示
                mLlAll.startAnimation(translateAnimShowAll);
                mLlAll.setVisibility(View.VISIBLE);
                rlArrow.setBackgroundColor(getResources().getColor(R.color.white));
            }

            // 透明背景显示
            fram_bg_trans.setAnimation(transparentAnimIn);
            fram_bg_trans.setVisibility(View.VISIBLE);
            isMoveUp = true;
        } else {
            // 全部都收起来
            mLlAll.startAnimation(translateAnimDown);

            // 透明背景消失
            fram_bg_trans.setAnimation(transparentAnimOut);
            fram_bg_trans.setVisibility(View.GONE);
            isMoveUp = false;
        }
        ivArrow.startAnimation(iconAnim);
        currentDegree = currentDegree + 180f;

    }

    /**
     * True for last controller status "1" or "2". It is false before the first status, while the
     * value is still null.
     */
    private boolean isControlInProgress() {
        return "2".equals(lastControllerStatus) || "1".equals(lastControllerStatus);
    }

    /**
     * The view's tag holds the state: null means normal and non-null means satellite, and each tap
     * flips it. It is separate from the radio group in the map-type popup.
     */
    private void toggleMapType(View view) {
        if (view.getTag() == null) {
            view.setTag(true);
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            view.setTag(null);
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Tracks zoom continuously in zoomLevel, a field inherited from the base fragment.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        zoomLevel = cameraPosition.zoom;
    }

    /**
     * Runs pendingCameraAction after a move settles, then clears it so it runs only once.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        lastCameraPosition = cameraPosition;
        if (pendingCameraAction != null) {
            pendingCameraAction.run();
            pendingCameraAction = null;
        }
    }

    /**
     * The first device data is drawn here rather than in onCreateView, so markers and the
     * first-load framing happen on a loaded map. isRemoving() skips the bearing seed and the GPS
     * prompt when the fragment is on its way out.
     */
    @Override
    public void onMapLoaded() {
        CameraPosition cameraPosition = aMap.getCameraPosition();
        if (!isRemoving() && cameraPosition != null) {
            lastBearing = cameraPosition.bearing;
            checkGpsEnabled();
        }
        updateBikeInfo(BikeDetailDao.findBikeDetail(mBikeId));
    }

    /**
     * Asks at most once across visits, because the show flag in AppStorage is cleared before the
     * dialog appears, whatever the answer. If no activity handles the location-source settings,
     * general settings are tried, and if that fails too, a toast is shown.
     */
    private void checkGpsEnabled() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && AppStorage.getInstance(activity).isShowSetGps()) {
            AppStorage.getInstance(activity).setShowSetGps(false);
            new CustomDialog.Builder(activity)
                    .setTitle("打开GPS")
                    .setMessage("打开GPS功能可以提高手机定位精度，是否立即打开？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception e2) {
                                    AppUtil.makeGeneralToast(activity, "无法打开GPS设置程序");
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        }
    }

    /**
     * Starts or stops the compass sensors. It returns at once when a sensor is missing or the
     * state is unchanged, so listeners are never registered twice. Enabling computes a bearing
     * straight away from the last stored readings.
     */
    public void setZoomControls(boolean isShow) {
        if (magnetometer == null || accelerometer == null) {
            return;
        }
        if (isSensorListening == isShow) {
            return;
        }
        isSensorListening = isShow;
        if (isShow) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            updateCompassBearing();
        } else {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Turns the stored readings into an azimuth using the rotation matrix and getOrientation,
     * converting radians to degrees. Only a change of more than 15 degrees is sent. A pending
     * message is dropped and the new one is delayed 100 ms, so a burst of readings collapses into
     * one turn. Example: lastBearing 10 and reading 30 sends 30, and a following reading of 40 is
     * ignored.
     */
    private void updateCompassBearing() {
        float[] values = new float[3];
        // The local array named R hides the resource class R inside this method.
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelValues, magnetValues);
        SensorManager.getOrientation(R, values);
        values[0] = (float) Math.toDegrees(values[0]);
        if (Math.abs(lastBearing - values[0]) > 15) {
            lastBearing = values[0];
            compassHandler.removeMessages(1);
            Message message = compassHandler.obtainMessage(1, values[0]);
            compassHandler.sendMessageDelayed(message, 100);
        }
    }

    /**
     * A drag on the map ends both rotation modes, deselects the location button and stops the
     * sensors. setZoomControls returns at once if the sensors were already off.
     */
    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isDetectingOn) {
                isDetectingOn = false;
            }
            if (isSensorFollow) {
                isSensorFollow = false;
                phoneLocationButton.setSelected(false);
            }
            setZoomControls(false);
        }
    }

    /**
     * True while either rotation mode is on. onResume uses it to decide whether to restart the
     * sensors.
     */
    private boolean isSensorListening() {
        return isDetectingOn || isSensorFollow;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // -1 means no device button is checked. Otherwise the checked device's marker, if it has
        // one in markers, hides its info window.
        int devId;
        if ((devId = deviceButtonLayout.getCheckedDevId()) != -1) {
            Marker marker = findMarkerByDevId(devId);
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
            deviceButtonLayout.clearChecked();
        }
    }

    /**
     * Request code 1 comes from the find-record launch in onClick. On RESULT_OK the bike is read
     * again from storage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果是车辆页面更新车的状态
        if (resultCode == Activity.RESULT_OK) {
            if (1 == requestCode) {
                mBikeInfo = UserInfoStorage.getInstance().getBikeInfo(mBikeInfo.bike_id);
            }
        }
    }

    /**
     * Number of global-layout passes, summed over the three guide views, after which their bounds
     * are read.
     */
    private static final int GLOBAL_LAYOUT_OK = 3;
    private PopupWindow mapTypePopup;
    private TextView tvNetshow;
    private View mapTypeTagView;
    // 监听重力变化
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    /**
     * Latest sensor readings. They start as zeros, so until both sensors have reported, the
     * bearing comes partly from zeros.
     */
    float[] accelValues = new float[3];
    float[] magnetValues = new float[3];
    /**
     * The bearing animation currently running. The handler reads its value as the start of the
     * next turn, so consecutive turns continue from where the last one stood.
     */
    private ValueAnimator bearingAnimator;
    /**
     * Applies each animated bearing to the camera without animation, so the ValueAnimator alone
     * sets the pace.
     */
    private ValueAnimator.AnimatorUpdateListener bearingUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Float value = (Float) valueAnimator.getAnimatedValue();
            aMap.moveCamera(CameraUpdateFactory.changeBearing(value));
        }
    };
    /**
     * Created on the main thread as a field, so its messages run there. It receives message 1 with
     * the target azimuth and animates from 0 when no animation has run yet. The current value is
     * read before end(), because end() jumps the animator to its old target.
     */
    private Handler compassHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            float destValue = (float) msg.obj;
            float startVal = 0;
            if (bearingAnimator != null) {
                startVal = (float) bearingAnimator.getAnimatedValue();
                bearingAnimator.end();
                bearingAnimator.cancel();
            }
            bearingAnimator = ViewAnimations.animateFloat(startVal, destValue, bearingUpdateListener);
        }
    };

    // 用于实现不断地在各个监测器发生变化的时候，获取变化值并设置图片
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // Stores the reading from whichever sensor fired and recomputes the bearing on every
        // event.
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetValues = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelValues = event.values;
            }
            updateCompassBearing();
        }
    };

    @Override
    public String getTitle() {
        return "MapFragmentTiger";
    }

    /**
     * Builds the popup once and reuses it, so the radio group's initial check comes from the map
     * type only at creation. The popup opens below viewSwithMapTag with viewCover faded in, and
     * the dismiss listener fades the cover out again.
     */
    private void showMapChangePopup(final View v) {
        if (null == mapTypePopup) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View mapChangePopup = inflater.inflate(R.layout.map_change, null);
            mapTypePopup = new PopupWindow();
            mapTypePopup.setContentView(mapChangePopup);
            mapTypePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mapTypePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mapTypePopup.setBackgroundDrawable(new ColorDrawable());
            mapTypePopup.setOutsideTouchable(false);
            mapTypePopup.setFocusable(true);

            mapChangePopup.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapTypePopup.dismiss();
                }
            });

            RadioGroup radioGroup = (RadioGroup) mapChangePopup.findViewById(R.id.rgroupMapType);
            radioGroup.check(currentMapTypeId());
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rbtnNormalMap) {
                        setMapTypeAndTilt(AMap.MAP_TYPE_NORMAL);
                    } else if (checkedId == R.id.rbtnSatelliteMap) {
                        setMapTypeAndTilt(AMap.MAP_TYPE_SATELLITE);
                    } else if (checkedId == R.id.rbtnThreeDmap) {
                        // setMapTypeAndTilt treats type 4 as the normal map plus a tilt.
                        setMapTypeAndTilt(4);
                    }
                }
            });
            mapTypeTagView = rootView.findViewById(R.id.viewSwithMapTag);
            viewCover = rootView.findViewById(R.id.viewCover);

            mapTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    viewCover.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                    viewCover.setVisibility(View.GONE);
                }
            });
        }
        mapTypePopup.showAsDropDown(mapTypeTagView);
        viewCover.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        viewCover.setVisibility(View.VISIBLE);
    }

    // 4 表示 3D 视图：普通地图加倾斜角
    private void setMapTypeAndTilt(int type) {
        // Normal and satellite animate the tilt back to 0. Type 4 sets the normal map type and
        // animates the tilt to 35 degrees, so the map type itself is never set to 4 here.
        if (type == AMap.MAP_TYPE_NORMAL) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            CameraUpdate tiltUpdate = CameraUpdateFactory.changeTilt(0);
            aMap.animateCamera(tiltUpdate);
        } else if (type == AMap.MAP_TYPE_SATELLITE) {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            CameraUpdate tiltUpdate = CameraUpdateFactory.changeTilt(0);
            aMap.animateCamera(tiltUpdate);
        } else if (type == 4) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            CameraUpdate tiltUpdate = CameraUpdateFactory.changeTilt(35);
            aMap.animateCamera(tiltUpdate);
        }
    }

    /**
     * Maps the map's current type to a radio id. Any type not listed falls back to the normal
     * button.
     */
    private int currentMapTypeId() {
        switch (aMap.getMapType()) {
            case AMap.MAP_TYPE_SATELLITE:
                return R.id.rbtnSatelliteMap;
            case 4:
                return R.id.rbtnThreeDmap;
            default:
                return R.id.rbtnNormalMap;
        }
    }

    /**
     * The listeners are never removed, so this runs on every layout, but the equality test lets
     * the body run only on the third call. It gives GuideView three rectangles as left, top,
     * right, bottom: the map-change button, a column with the button's x-range and the device
     * list's y-range, and the arrow centred at the screen bottom.
     */
    @Override
    public void onGlobalLayout() {
        layoutPassCount++;
        if (layoutPassCount == GLOBAL_LAYOUT_OK) {
            ArrayList<int[]> loc = new ArrayList<int[]>();
            loc.add(new int[] {
                    mapChangeButton.getLeft(),
                    mapChangeButton.getTop(),
                    mapChangeButton.getRight(),
                    mapChangeButton.getBottom()
            });
            loc.add(new int[] {
                    mapChangeButton.getLeft(),
                    deviceButtonLayout.getTop(),
                    mapChangeButton.getRight(),
                    deviceButtonLayout.getBottom()
            });
            int[] arrowbuttonLoc = new int[4];
            int screenWidth = DensityUtil.getInstance(getContext()).getScreenWidth();
            int screenHeight = DensityUtil.getInstance(getContext()).getScreenHeight();
            // Example: a 1080 x 1920 screen and a 120 x 60 arrow give the rectangle 480, 1860,
            // 600, 1920.
            arrowbuttonLoc[0] = (screenWidth - (rlArrow.getRight() - rlArrow.getLeft()))
                    / 2;
            arrowbuttonLoc[1] = screenHeight
                    - (rlArrow.getBottom() - rlArrow.getTop());
            arrowbuttonLoc[2] = screenWidth - arrowbuttonLoc[0];
            arrowbuttonLoc[3] = screenHeight;
            loc.add(arrowbuttonLoc);
            guideView.setLoc(loc);
            guideLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search by device id. It returns null when no device marker has that id.
     */
    private Marker findMarkerByDevId(int devid) {
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            if (((DeviceDetailModel) marker.getObject()).getDev_id() == devid) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Skips any device without a number view in deviceButtonLayout, so every marker has a button.
     * A bike with exactly one bound device uses the single-device icon; otherwise getDeviceMapIcon
     * picks an icon from the main flag and order. Anchor (0.5, 1) puts the icon's bottom centre on
     * the position.
     */
    private void addDeviceMarker(DeviceDetailModel deviceDetailModel) {

        int devId = deviceDetailModel.getDev_id();
        if (deviceButtonLayout.findNumView(devId) == null) {
            return;
        }

        BitmapDescriptor icon = mBikeInfo.getBindedDeviceSize() == 1 ? BitmapDescriptorFactory.fromBitmap(BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_map_dev_only))
                : BitmapDescriptorFactory.fromBitmap(BitmapFactory
                .decodeResource(getResources(),
                        getDeviceMapIcon(deviceDetailModel.isMainDev(),
                                deviceDetailModel.getDev_order())));

        // A marker is shown only when both flags hold. A main device with isVisibility() is forced
        // visible, and its model is updated to match.
        boolean isVisibility = deviceDetailModel.isVisibility() && deviceDetailModel.isVisible();
        // 主设备可显示时总是显示
        if (deviceDetailModel.isVisibility() && deviceDetailModel.isMainDev() && !deviceDetailModel.isVisible()) {
            deviceDetailModel.setVisible(true);
            isVisibility = true;
        }
        LatLng latLng = new LatLng(deviceDetailModel.getLatitude(),
                deviceDetailModel.getLongtitude());

        MarkerOptions options = new MarkerOptions().position(latLng)
                .anchor(0.5f, 1).draggable(true)
                .visible(isVisibility)
                .snippet(deviceDetailModel.getWinInfoSnippet())
                .title(deviceDetailModel.getWinInfoTitle()).icon(icon);
        Marker marker = aMap.addMarker(options);

        marker.setObject(deviceDetailModel);
        markers.add(marker);
    }

    /**
     * Builds the download notice only while noticeBar is null, so repeated checks do not stack
     * notices. Tapping the notice opens the offline map for the city and hides the notice through
     * onDownloadStart.
     */
    @Override
    protected void onCityChecked(final String city) {
        super.onCityChecked(city);
        if (null == noticeBar) {
            CroutonStyle croutonStyle = new CroutonStyle.TipStyleBuilder()
                    .setAlpha(R.color.crouton_normal)
                    .build();
            Duration duration = new Duration.TipDurationBuilder()
                    .setDurationInMilliseconds(-1)
                    .build();
            noticeBar = LoadingDialog.make(activity, "当前所在城市地图未下载，点击下载", croutonStyle, R.id.layoutMapContent);
            noticeBar.setConfiguration(duration);
            noticeBar.setOnNoticeClickListener(new LoadingDialog.OnNoticeClickListener() {
                @Override
                public void onNoticeClick(LoadingDialog l, View v) {
                    OfflineMapActivity.startWithCity(activity, city);
                    onDownloadStart();
                }
            }).show();
        }
    }

    /**
     * Hides and drops the notice, so a later onCityChecked can build a new one.
     */
    @Override
    protected void onDownloadStart() {
        super.onDownloadStart();
        if (null != noticeBar) {
            noticeBar.hide();
            noticeBar = null;
        }
    }

    /**
     * Reuses the existing marker: it copies the options, changes title, snippet and visibility,
     * then moves the marker and attaches the new model. An info window that is already open is
     * shown again with the new texts.
     */
    private void updateDeviceMarker(Marker marker, DeviceDetailModel deviceDetailModel) {
        LatLng latLng = new LatLng(deviceDetailModel.getLatitude(),
                deviceDetailModel.getLongtitude());
        MarkerOptions markerOptions = marker.getOptions();
        markerOptions.snippet(deviceDetailModel.getWinInfoSnippet())
                .title(deviceDetailModel.getWinInfoTitle())
                .visible(deviceDetailModel.isVisibility() && deviceDetailModel.isVisible());
        marker.setMarkerOptions(markerOptions);
        marker.setPosition(latLng);
        marker.setObject(deviceDetailModel);

        if (marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
    }

    /**
     * Broadcasts refresh_marker for this bike and clears any LoadingDialog notices on the activity
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        LocalBroadcast.getInstance().sendWithParam("refresh_marker", new RefreshMarkerEvent(mBikeInfo.bike_id));
        LoadingDialog.clearAll(activity);
        super.onDestroy();
    }

    /**
     * A lost car always gets the search icon. Otherwise levels 1, 2, 3 and 9 have their own icons,
     * and any other level falls back to the medium one; for example, level 5 gives
     * ic_car_green_noti_medium.
     */
    private int getSecurityIcon(boolean isLostCar, int securityLevel) {
        if (isLostCar)
            return R.drawable.ic_car_green_search;
        else {
            switch (securityLevel) {
                case 1:
                    return R.drawable.ic_car_green_noti_low;
                case 2:
                    return R.drawable.ic_car_green_noti_medium;
                case 3:
                    return R.drawable.ic_car_green_noti_high;
                case 9:
                    return R.drawable.ic_car_green_noti_close;
            }
        }
        return R.drawable.ic_car_green_noti_medium;
    }

    /**
     * Main devices share the single-device icon. Other devices get numbered icons for orders 0 to
     * 4, with order 0 mapping to ic_map_dev_1, and any other order reuses ic_map_dev_1.
     */
    private int getDeviceMapIcon(boolean isMainDevice, int devOrder) {

        if (isMainDevice)
            return R.drawable.ic_map_dev_only;
        else {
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
            }
        }
        return R.drawable.ic_map_dev_1;
    }

    /**
     * Clickable part of the G500 cut-off dialog text. It is drawn in a fixed colour and opens the
     * explanation page.
     */
    private class RemoteOffSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // 不用默认链接颜色，不要下划线
            ds.setColor(Color.parseColor("#4F59AD"));
            ds.setUnderlineText(false);
        }

        /**
         * Opens an in-app web page with a fixed title. The URL is built from the main device's id
         * and resolved through AppConfig.
         */
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.putExtra("param_title", "远程锁车功能说明");
            intent.putExtra("param_url", AppConfig.getInstance()
                    .getWebUrl(shareUrlBuilder.buildG500LockUrl(activity, String.valueOf(mainDevice.device_id))));
            OptionActivity.startWebWithIntent(activity, intent);
        }

    }
}
