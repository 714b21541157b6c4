/*
 * Drives a screen for controlling bound Bluetooth LE devices. onCreateView wires the views,
 * creates a BleHelper with bleListener as its callback, and starts it; the callbacks then report
 * connection, authorization, lock and state events per MAC address. The callbacks and onClick
 * share two maps keyed by MAC. One records whether a device has passed authorization, the other
 * holds status text, and any non-empty status blocks commands and is shown as a toast instead.
 * setCurrentDevice chooses which device the views reflect, and events for other addresses only
 * update the maps. onDestroyView undoes the receiver, listener and helper setup made in
 * onCreateView.
 */
package com.elmetra.qws.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetra.qws.activity.BleDevBindActivity;
import com.elmetra.qws.callback.Callback2;
import com.elmetra.qws.contacts.BluetoothHelper;
import com.elmetra.qws.event.TextEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BleDeviceCallback;
import com.elmetra.qws.utils.BleDeviceState;
import com.elmetra.qws.utils.BleHelper;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.SpeedLayout;
import com.elmetra.submarine.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙设备控制
 *
 */
@TargetApi(18)
@Deprecated
public class MainBleFragment extends BaseFragment implements OnClickListener, Callback2 {

    public static final String TAG = "MainBleFragment";  //标签

    /**
     * Request codes matched in onActivityResult, where each pairs with a specific result code.
     */
    public static final int REQUEST_BLUETOOTH = 2;
    public static final int REQUEST_BIND = 3;
    public static final int REQUEST_REFRESH = 4;

    //控制布局界面
    private View bleInfoLayout;

    //车速布局
    private SpeedLayout speedLayout;

    //设备等级
    private ImageView securityLevelView;

    //设备名称
    private TextView deviceNameView;

    //设备连接状态
    private TextView connStateView;

    //车锁
    private TextView lockButton;

    //车解锁
    private TextView unlockButton;

    //静音锁车
    private TextView muteLockButton;


    /**
     * Built lazily on the first showMoreMenu call and reused afterwards; its two buttons send
     * their clicks to onClick.
     */
    private PopupWindow moreMenu;

    //蓝牙帮助类
    private BluetoothHelper bleHelper;


    //获取车辆控制
    private BleHelper bleController;


    /**
     * Device whose name, speed, charge and lock state the views show. While it is null,
     * isCurrentDevice returns false for every address, so callbacks touch only the maps and no
     * views.
     */
    private BleDevModel currentDevice;
    private List<BleDevModel> deviceList;

    /**
     * Last raw counter and voltage from onState, kept so refreshDevice can convert them again with
     * a reloaded model.
     */
    private int currentSpeed;
    private float electricLevel;

    /**
     * True only after a successful onFlag. It is set back to false on each connect attempt and on
     * onError, and onClick treats a missing key as not authorized.
     */
    private Map<String, Boolean> authorized = new HashMap<>();
    /**
     * A non-empty entry blocks every command in onClick. An empty string or a removed entry lets
     * commands through, so case 2 of onValue and a successful onFlag both unblock the device.
     */
    private Map<String, String> statusMessages = new HashMap<>();

    /**
     * Every callback takes the device MAC, so several devices can report through one listener.
     * View updates are limited to the current device by isCurrentDevice.
     */
    private BleDeviceCallback bleListener = new BleDeviceCallback() {
        @Override
        public void onToggle(String address, boolean enabled) {
            // 是否为骑卫士车辆
            if (enabled) {
                // When the check passes, notifications are enabled. When it fails, the device is
                // disconnected and connected again, and a failure message is stored, which keeps
                // commands blocked until a later callback clears it.
                Log.e(TAG, "" + address);
                bleController.enableNotify(address);
            } else {
                Log.e(TAG, "不是骑卫士车辆：" + address);
                bleController.disconnect(address);
                bleController.connect(address, true);
                statusMessages.put(address, "连接失败，当前不是骑卫士车辆！");
            }
        }

        @Override
        public void onFlag(String address, boolean success) {
            // Success clears the status and marks the device authorized. Only for the current
            // device does it also clear the state text, enable notifications and repaint the lock
            // buttons from the app's cached state for that MAC, if one exists.
            if (success) {
                Log.e(TAG, "" + address);
                statusMessages.remove(address);
                authorized.put(address, true);
                if (isCurrentDevice(address)) {
                    connStateView.setText("");
                    bleController.enableNotify(address);
                    if (app.bleLockStates.containsKey(address))
                        updateLockButtons(app.bleLockStates.get(address));
                }
            } else {
                Log.e(TAG, "" + address);
                statusMessages.put(address, "鉴权失败,请退出后重试！");
                if (isCurrentDevice(address))
                    connStateView.setText("鉴权失败，请退出后重试");
            }
        }

        @Override
        public void onValue(String address, int error) {
            // Code 1 sends an authority request with the password stored for this MAC. Code 2
            // stores an empty status, which unblocks commands. Code 0 stores the unbound message.
            // Any other value is ignored.
            switch (error) {
                case 1:
                    /**
                     * 车辆鉴权
                     */
                    bleController.requestAuthority(address, AppStorage.getInstance(activity).getBleDevByMac(address).password);
                    break;
                case 2:
                    /**
                     * 车辆连接成功
                     */
                    if (isCurrentDevice(address))
                        connStateView.setText("");
                    statusMessages.put(address, "");
                    break;
                case 0:
                    /**
                     * 未绑定设备
                     */
                    if (isCurrentDevice(address))
                        connStateView.setText("未绑定的设备");
                    statusMessages.put(address, getString(R.string.error_device_unbind));
                    break;
            }
        }

        @Override
        public void onFlags(String address, boolean success, boolean state) {
            // Ignored for other devices. On success the buttons show the reported state, and a
            // failed lock (state false) produces the explanatory toast.
            if (isCurrentDevice(address)) {
                if (success) {
                    updateLockButtons(state);
                } else if (!state) {
                    AppUtil.makeGeneralToast(activity, "车辆上锁失败，请确认电门是否已关闭！");
                } else {
                    AppUtil.makeGeneralToast(activity, "");
                }
            }
        }

        @Override
        public void onState(String address, BleDeviceState deviceState) {
            Log.i(TAG, "onGetDeviceState()" + address + " " + deviceState.getFirstFlag() + " " + deviceState.getVoltage() + " " + deviceState.getCounter());
            if (isCurrentDevice(address)) {
                // The raw counter is converted by the device model. Voltage is applied only when
                // it is above 0, so a reading of 0 leaves electricLevel and the charge display at
                // their previous values, while speed and lock buttons still update.
                currentSpeed = deviceState.getCounter();
                speedLayout.setSpeed(currentDevice.getSpeed(currentSpeed), true);
                if (deviceState.getVoltage() > 0) {
                    electricLevel = deviceState.getVoltage();
                    speedLayout.setElectric(currentDevice.getElectricPercent(electricLevel), true);
                }
                updateLockButtons(deviceState.getFirstFlag());
            }
        }

        @Override
        public void onError(String address) {
            // Stores a non-empty status and clears authorization, so the next command on this
            // device shows the disconnect toast instead of being sent.
            statusMessages.put(address, "车辆连接断开！");
            authorized.put(address, false);
            if (isCurrentDevice(address)) connStateView.setText("");
        }

        @Override
        public void onRangeUpdate(String address, final int error, int fix_accuracy) {
            // Only error 1004 produces a toast; other codes and fix_accuracy are ignored.
            if (error == 1004) {
                AppUtil.makeGeneralToast(activity, "");
            }
        }

        @Override
        public void onSwitch(String address, boolean headlightOn) {

        }

        @Override
        public void onRange(String address, int left, int right) {
        }

        @Override
        public void onConnected(boolean connect) {
            // A false report is ignored, and with no bound device the bind dialog is shown
            // instead. Otherwise the app's current device is selected, which connects it, and
            // every other listed device with a different MAC is also connected and marked
            // unauthorized.
            if (!connect) return;
            if (!ensureDeviceBound()) return;
            BleDevModel model = app.getCurrentBleDev();
            setCurrentDevice(model);
            for (BleDevModel m : deviceList) {
                if (!m.macAddress.equals(model.macAddress)) {
                    authorized.put(m.macAddress, false);
                    if (bleController.connect(m.macAddress, true)) {
                        statusMessages.put(m.macAddress, "车辆连接中！");
                        if (isCurrentDevice(m.macAddress)) connStateView.setText("");
                    } else {
                        statusMessages.put(m.macAddress, "");
                        if (isCurrentDevice(m.macAddress)) connStateView.setText("");
                    }
                }
            }
        }
    };

    /*是否为当前设备*/
    private boolean isCurrentDevice(String address) {
        // Null-safe, and it compares MAC strings with exact, case-sensitive equals.
        return currentDevice != null && currentDevice.macAddress.equals(address);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_ble, null);
        // Registering the receiver and setting app.bleDevListener to this are both undone in
        // onDestroyView.
        LocalBroadcast.getInstance().register(actionReceiver);
        app.bleDevListener = this;
        bleInfoLayout = v.findViewById(R.id.layoutBleInfo);
        speedLayout = (SpeedLayout) v.findViewById(R.id.speedLayout);
        securityLevelView = (ImageView) v.findViewById(R.id.ivSecurityLevel);
        deviceNameView = (TextView) v.findViewById(R.id.tvDeviceName);
        connStateView = (TextView) v.findViewById(R.id.tvConnState);
        lockButton = (TextView) v.findViewById(R.id.btnDevLock);
        unlockButton = (TextView) v.findViewById(R.id.btnDevUnLock);
        muteLockButton = (TextView) v.findViewById(R.id.btnMuteLock);

        deviceNameView.setOnClickListener(this);
        securityLevelView.setOnClickListener(this);
        v.findViewById(R.id.btnExit).setOnClickListener(this);
        v.findViewById(R.id.btnDetailSetting).setOnClickListener(this);
        v.findViewById(R.id.btnMore).setOnClickListener(this);
        lockButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        muteLockButton.setOnClickListener(this);

        // Snapshot used by onConnected; execute reloads it.
        deviceList = app.getBleDevices();
        bleHelper = BluetoothHelper.getInstance(activity);
        // The result is ignored here; onClick checks support again before sending any command.
        bleHelper.checkSupportedOrToast();

        bleController = new BleHelper(activity);
        // The callback is set before start, so events raised once the helper starts reach
        // bleListener.
        bleController.setCallback(bleListener);
        bleController.start();

        // Lock, unlock and mute buttons follow the control setting from the first draw.
        updateControlsEnabled();

        return v;
    }


    /**
     * Opens the popup directly above the anchor, with its top at the anchor's screen y minus the
     * popup height. For example, an anchor at y=1500 and a measured height of 300 place it at
     * y=1200.
     */
    private void showMoreMenu(View anchor) {
        if (moreMenu == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View popupView = inflater.inflate(R.layout.popview_ble_more, null);

            moreMenu = new PopupWindow();
            moreMenu.setContentView(popupView);
            moreMenu.setWidth(LayoutParams.WRAP_CONTENT);
            moreMenu.setHeight(LayoutParams.WRAP_CONTENT);
            moreMenu.setBackgroundDrawable(new ColorDrawable());
            moreMenu.setOutsideTouchable(false);
            moreMenu.setFocusable(true);

            popupView.findViewById(R.id.btnKeyStart).setOnClickListener(this);
            popupView.findViewById(R.id.btnFindDev).setOnClickListener(this);

            // A tap on the popup content that no button consumes dismisses the menu.
            popupView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreMenu.dismiss();
                }
            });
        }

        int maxHeight = moreMenu.getHeight();
        // The height was set to WRAP_CONTENT, which is a negative constant, so getHeight never
        // gives a real size here and the content is measured instead.
        if (maxHeight <= 0) {
            View popupView = moreMenu.getContentView();
            ViewUtils.measureView(popupView);
            maxHeight = popupView.getMeasuredHeight();
        }
        int[] pos = {0, 0};
        anchor.getLocationOnScreen(pos);
        moreMenu.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, pos[1] - maxHeight);
    }


    /**
     * Returns true straight away when a device is bound. Otherwise it shows a dialog whose
     * positive button opens the binding screen and returns false, so callers stop.
     */
    private boolean ensureDeviceBound() {
        if (app.hasBoundBleDev()) return true;
        new CustomDialog.Builder(activity)
                .setTitle(R.string.dialog_title_bind_dev)
                .setMessage(getString(R.string.msg_bind_dev))
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startBindActivity();
                    }
                }).setNegativeButton(null)
                .create().show();
        return false;
    }


    private void startBindActivity() {
        startActivity(new Intent(activity, BleDevBindActivity.class));
    }

    @Override
    public void onClick(View v) {
        // Exit, detail settings (no action) and the more toggle are handled first, so they work
        // without Bluetooth support or a bound device.
        int id = v.getId();
        if (id == R.id.btnExit) {
            activity.onBackPressed();
            return;
        }

        if (id == R.id.btnDetailSetting) {
            return;
        }

        if (id == R.id.btnMore) {
            if (moreMenu != null && moreMenu.isShowing()) moreMenu.dismiss();
            else showMoreMenu(v);
            return;
        }

        if (!bleHelper.checkSupportedOrToast()) return;
        // Commands need Bluetooth support, a bound device and a selected current device, checked
        // in that order.
        if (!ensureDeviceBound() || currentDevice == null) return;

        // The status gate comes before the authorization check. After onError, for example, the
        // stored disconnect text is shown and nothing is sent, whatever the authorized map holds.
        if (statusMessages.containsKey(currentDevice.macAddress) &&
                !TextUtils.isEmpty(statusMessages.get(currentDevice.macAddress))) {
            AppUtil.makeGeneralToast(activity, statusMessages.get(currentDevice.macAddress));
            return;
        }

        if (v.getId() == R.id.btnMuteLock) {
            // Each command below is sent only when the authorized entry exists and is true, and a
            // bare toast is shown otherwise.
            if (authorized.containsKey(currentDevice.macAddress) && authorized.get(currentDevice.macAddress)) {
                bleController.sendModeCommand(currentDevice.macAddress);
            } else {
                AppUtil.makeGeneralToast(activity, "");
            }
        } else if (v.getId() == R.id.btnFindDev) {
            if (authorized.containsKey(currentDevice.macAddress) && authorized.get(currentDevice.macAddress)) {
                bleController.sendCommand7(currentDevice.macAddress);
            } else {
                AppUtil.makeGeneralToast(activity, "");
            }
        } else if (id == R.id.btnDevLock) {
            if (authorized.containsKey(currentDevice.macAddress) && authorized.get(currentDevice.macAddress)) {
                // The lock request sends true and unlock sends false; the outcome comes back
                // through onFlags.
                bleController.setFlagCommand(currentDevice.macAddress, true);
            } else {
                AppUtil.makeGeneralToast(activity, "");
            }
        } else if (id == R.id.btnDevUnLock) {
            if (authorized.containsKey(currentDevice.macAddress) && authorized.get(currentDevice.macAddress)) {
                bleController.setFlagCommand(currentDevice.macAddress, false);
            } else {
                AppUtil.makeGeneralToast(activity, "");
            }
        } else if (v.getId() == R.id.btnKeyStart) {
            if (authorized.containsKey(currentDevice.macAddress) && authorized.get(currentDevice.macAddress)) {
                bleController.sendCommand16(currentDevice.macAddress);
            } else {
                AppUtil.makeGeneralToast(activity, "");
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Teardown mirrors onCreateView: the receiver is unregistered, the app listener cleared
        // and the helper stopped before the base class runs.
        LocalBroadcast.getInstance().unregister(actionReceiver);
        app.bleDevListener = null;
        bleController.stop();
        super.onDestroyView();
    }

    /**
     * A null device clears the views. Otherwise the device is marked unauthorized and a connection
     * starts, with the status text chosen by whether connect returned true. currentDevice is
     * assigned only at the end, after that connect call.
     */
    public void setCurrentDevice(BleDevModel device) {

        if (device == null) {
            clearDeviceInfo();
        } else {
            Log.e(TAG, "" + device.macAddress);
            deviceNameView.setText(device.name);
            authorized.put(device.macAddress, false);
            if (bleController.connect(device.macAddress, true)) {
                statusMessages.put(device.macAddress, "车辆连接中！");
                connStateView.setText("");
            } else {
                statusMessages.put(device.macAddress, "");
                connStateView.setText("");
            }
        }

        this.currentDevice = device;
    }

    /**
     * Resets speed and charge to 0 and clears both text fields; the lock buttons keep their last
     * look.
     */
    private void clearDeviceInfo() {
        speedLayout.setSpeed(0, true);
        speedLayout.setElectric(0.0F, true);
        connStateView.setText(null);
        deviceNameView.setText(null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled Bluetooth request finishes the activity and returns before super is called.
        // A successful bind result opens the binding screen again, and a successful refresh result
        // re-reads the control setting.
        if (requestCode == REQUEST_BLUETOOTH && resultCode == Activity.RESULT_CANCELED) {
            activity.finish();
            AppUtil.makeGeneralToast(activity, "蓝牙不可用！");
            return;
        } else if (requestCode == REQUEST_BIND && resultCode == Activity.RESULT_OK) {
            //绑定返回
            startBindActivity();
        } else if (requestCode == REQUEST_REFRESH && resultCode == Activity.RESULT_OK) {
            /**
             * 更改安全等级之后刷新按钮状态
             */
            updateControlsEnabled();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listens only for the "action_ble_info" action; the param is cast to TextEvent and its text
     * is used as a MAC for refreshDevice.
     */
    private LocalBroadcast.OnEvent actionReceiver = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if ("action_ble_info".equals(action)) {

                refreshDevice(((TextEvent) param).text);

            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"action_ble_info"};
        }

    };


    /**
     * 根据安全等级更新按钮状态
     */
    private void updateControlsEnabled() {
        // All three buttons follow the one setting; the find and key-start buttons in the popup
        // are not affected.
        if (app.getSettingsManager().isControlDisabled()) {
            unlockButton.setEnabled(false);
            lockButton.setEnabled(false);
            muteLockButton.setEnabled(false);

        } else {
            unlockButton.setEnabled(true);
            lockButton.setEnabled(true);
            muteLockButton.setEnabled(true);
        }
    }

    @Override
    public void execute() {
        // Sends the refresh broadcast, then reloads the device list and selects the app's current
        // device again, which starts a new connection attempt through setCurrentDevice.
        activity.sendBroadcast(new Intent("com.tilink.qws.ble.ACTIOIN_REFRESH_DEV"));
        deviceList = app.getBleDevices();
        setCurrentDevice(app.getCurrentBleDev());
    }

    public void updateLockButtons(boolean lock) {
        // True highlights the lock button and resets unlock to its normal background and icon;
        // false does the reverse.
        if (lock) {
            lockButton.setBackgroundColor(getResources().getColor(R.color.btn_grey_pressed));
            ViewUtils.setTopDrawable(activity, R.drawable.ic_dev_locked_selected, lockButton);
            unlockButton.setBackgroundResource(R.drawable.btn_grey);
            ViewUtils.setTopDrawable(activity, R.drawable.ic_dev_unlocked, unlockButton);
        } else {
            unlockButton.setBackgroundColor(getResources().getColor(R.color.btn_grey_pressed));
            ViewUtils.setTopDrawable(activity, R.drawable.ic_dev_unlocked_selected, unlockButton);
            lockButton.setBackgroundResource(R.drawable.btn_grey);
            ViewUtils.setTopDrawable(activity, R.drawable.ic_dev_locked, lockButton);
        }
    }

    /**
     * 更新当前设备
     */
    public void refreshDevice(String devid) {
        // Acts only when the MAC matches the current device. It reloads the model from storage and
        // converts the stored raw counter and voltage again, so the gauges follow the reloaded
        // model's conversions.
        if (devid.equals(currentDevice.macAddress)) {
            currentDevice = AppStorage.getInstance(activity).getBleDevByMac(devid);
            speedLayout.setSpeed(currentDevice.getSpeed(currentSpeed), true);
            speedLayout.setElectric(currentDevice.getElectricPercent(electricLevel), true);
        }
    }

    @Override
    public String getTitle() {
        // The title is the TAG constant.
        return TAG;
    }

}
