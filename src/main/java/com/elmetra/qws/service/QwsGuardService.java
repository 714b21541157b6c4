/*
 * Keeps a background watch over the Bluetooth lock devices bound in the app, locking or unlocking
 * each one from its averaged signal strength and showing a rotating status notification. BleHelper
 * drives the links and reports back through the listener callbacks. Those callbacks update the
 * GuardedDevice list, the pending-command map and the RSSI history, then call focusDevice to
 * refresh the notification. A broadcast receiver handles the Bluetooth-open handshake, adapter
 * power changes, device-list refreshes and threshold updates. onStartCommand must create the
 * connector and settings manager before any callback can use them.
 */
package com.elmetra.qws.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.StartupOpenBTActivity;
import com.elmetra.qws.activity.TransActivity;
import com.elmetra.qws.contacts.SettingsManager;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.utils.BleScanUtils;
import com.elmetra.qws.utils.BleDeviceState;
import com.elmetra.qws.utils.BleDeviceCallback;
import com.elmetra.qws.utils.BleHelper;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.view.NotificationHelper;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The guard service to monitor the binded bluetooth lock devices by interval.
 */
@Deprecated
@SuppressLint("NewApi")
public class QwsGuardService extends Service {

    public static String logTag = "QwsGuardService";

    public static final String ACTION_OPEN_BT_REQUEST = "com.tilink.qws.ble.ACTIOIN_OPEN_BT_REQUEST";
    public static final String ACTION_REFRESH_DEV = "com.tilink.qws.ble.ACTIOIN_REFRESH_DEV";

    public static final String EXTRA_IS_OPENED = "isOpened";

    public static final String ACTION_BLE_INDUCTIONS = "com.tilink.qws.ble.ACTION_BLE_INDUCTIONS";
    public static final String EXTRA_INDUCTIONS_MIN = "com.tilink.qws.ble.PARAM_BLE_INDUCTIONS_MIN";
    public static final String EXTRA_INDUCTIONS_MAX = "com.tilink.qws.ble.PARAM_BLE_INDUCTIONS_MAX";

    /**
     * Bound devices in rotation order; currentIndex points into this list, and refreshDevices
     * keeps it in step with the application's device list.
     */
    private List<GuardedDevice> devices = new ArrayList<GuardedDevice>();
    /**
     * True after a lock or unlock command has gone to that MAC and no flags or state answer has
     * come back yet. While true, onRange sends no further command for that device.
     */
    private Map<String, Boolean> pendingStates = new HashMap<String, Boolean>();
    /**
     * Per-MAC window of the latest RSSI minimums; averageRssi keeps at most seven entries in each.
     */
    private Map<String, Queue<Integer>> rssiHistory = new HashMap<String, Queue<Integer>>();

    /**
     * -1 means there is no rotation position. statusTicker resets it to 0 when it is -1 or past
     * the end of the list.
     */
    private int currentIndex = -1;
    /**
     * Lock and unlock bounds compared with the averaged RSSI. They are loaded from AppStorage in
     * onCreate and changed only through setThresholds.
     */
    private int minThreshold;
    private int maxThreshold;
    private BleHelper connector;
    private SettingsManager settingsManager;

    /**
     * Only one toast is kept, so each new reading cancels the previous toast before showing its
     * own.
     */
    private Toast toast;

    /**
     * Shows one device per tick and then moves to the next, rescheduling itself every 6 seconds.
     * With three devices, each device's line therefore comes back every 18 seconds. When the list
     * is empty it stops rescheduling until focusDevice posts it again.
     */
    private Runnable statusTicker = new Runnable() {

        @Override
        public void run() {
            if (devices.size() == 0) {
                currentIndex = -1;
                return;
            } else {
                if (currentIndex == -1 || currentIndex >= devices.size()) {
                    currentIndex = 0;
                }

                GuardedDevice device = devices.get(currentIndex);
                if (!device.authorized) {
                    updateNotification(device.name + "断开连接");
                } else if (device.status == null) {
                    updateNotification(device.name + "已经连接");
                } else {

                    float volt = device.status.getVoltage();
                    // The voltage reading is shown as a percentage capped at 100, so a reading of
                    // 104 displays as 100.
                    updateNotification(device.name + (device.locked ? "  上锁  " : "  解锁  ") + "电量："
                                    + (volt > 100 ? 100 : volt) + "%");
                }
                currentIndex++;
            }

            handler.postDelayed(statusTicker, 6000L);
        }
    };

    private Handler handler = new Handler();
    /**
     * Receives every BleHelper event. Events for a MAC that is not in devices are logged and
     * dropped, so a device must be added before its callbacks can change any state.
     */
    private BleDeviceCallback listener = new BleDeviceCallback() {

        @Override
        public void onRange(String mac, int min, int max) {
            GuardedDevice guarded = findDevice(mac);
            if (guarded == null) {
                BoltLogger.error(logTag, "onReceive got a invalid device:" + mac);
                return;
            }
            // The sample is added to the history even when guarding is off, so the window is
            // already full when guarding is switched on.
            int avmin = averageRssi(mac, min);

            if (guarded.authorized && settingsManager.isBluetoothDefense()) {

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(QwsGuardService.this.getApplication(), "当前信号强度：" + min + " "
                                + avmin
                                + "\n设防撤防范围：" + minThreshold + " " + maxThreshold
                                + "\n上锁解锁状态：" + guarded.locked,
                                Toast.LENGTH_SHORT);
                toast.show();
                // Integer.MIN_VALUE means there are fewer than seven samples yet, so no decision
                // is made. The pending check keeps the same command from being sent on every
                // reading until the device answers.
                if (avmin != Integer.MIN_VALUE && (!pendingStates.containsKey(mac) || !pendingStates.get(mac).booleanValue())) {
                    if (guarded.locked) {
                        // A locked device unlocks when the signal rises above maxThreshold. An
                        // unlocked device locks when the signal falls below minThreshold. Between
                        // the two bounds nothing changes, so the lock does not flap near one edge.
                        if (avmin > maxThreshold) {
                            connector.setFlagCommand(mac, false);
                            pendingStates.put(mac, Boolean.TRUE);
                        }
                    } else if (avmin < minThreshold) {
                        connector.setFlagCommand(mac, true);
                        pendingStates.put(mac, Boolean.TRUE);
                    }
                }
            } else {

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(QwsGuardService.this.getApplication(),
                                "鉴权：" + guarded.authorized
                                                + "\n蓝牙开关：" + settingsManager.isBluetoothDefense(),
                                                Toast.LENGTH_SHORT);
                toast.show();
            }

            if (avmin >= 90) {
                TransActivity.start(QwsGuardService.this);
            }

        }

        @Override
        public void onRangeUpdate(String mac, int min, int max) {
        }

        // If the connector is not ready, the user is asked to turn Bluetooth on. Otherwise the
        // service sends itself ACTION_OPEN_BT_REQUEST with isOpened true, which makes the receiver
        // load and connect every bound device.
        @Override
        public void onConnected(boolean isConnected) {

            if (!connector.isReady()) {
                startOpenBtActivity();
            } else {
                broadcastOpenBtRequest();
            }
        }

        @Override
        public void onFlags(String mac, boolean isOk, boolean flag) {
            GuardedDevice guarded = findDevice(mac);
            if (guarded == null) {
                BoltLogger.error(logTag, "onReceive got a invalid device:" + mac);
                return;
            }
            // An answer clears the pending flag so the range logic can send the next command. The
            // new lock state is copied into the application's shared flags map.
            pendingStates.put(mac, Boolean.FALSE);
            guarded.locked = flag;

            BoltApplication app = (BoltApplication) getApplication();
            app.flags.put(mac, Boolean.valueOf(flag));
            if (isOk) {
                focusDevice(mac);
            } else {
                BoltLogger.error(logTag, "onGuardOnOff got fail" + mac);
            }
        }

        @Override
        public void onSwitch(String mac, boolean on) {
        }

        @Override
        public void onState(String mac, BleDeviceState status) {
            GuardedDevice guarded = findDevice(mac);
            if (guarded == null) {
                BoltLogger.error(logTag, "onReceive got a invalid device:" + mac);
                return;
            }
            pendingStates.put(mac, Boolean.FALSE);

            guarded.status = status;
            // The first flag of the reported state is taken as the lock state. The same value is
            // mirrored into the application's flags map.
            guarded.locked = status.getFirstFlag();

            BoltApplication app = (BoltApplication) getApplication();
            app.flags.put(mac, Boolean.valueOf(guarded.locked));

            focusDevice(mac);
        }

        @Override
        public void onValue(String mac, int value) {
            GuardedDevice guarded = findDevice(mac);
            if (guarded == null) {
                BoltLogger.error(logTag, "onReceive got a invalid device:" + mac);
                return;
            }
            // Only value 1 leads to an authority request with the stored password. Values 0 and 2
            // are logged, and any other value is ignored.
            switch (value) {
                case 0:
                case 2:
                    BoltLogger.warn(logTag, "Not valid state for binded device" + mac);
                    break;
                case 1:
                    connector.requestAuthority(mac, guarded.password);
                    break;
                default:
                    ;
            }
        }

        @Override
        public void onFlag(String mac, boolean isOk) {
            GuardedDevice guarded = findDevice(mac);
            if (guarded == null) {
                BoltLogger.error(logTag, "onReceive got a invalid device:" + mac);
                return;
            }
            // Authorization opens the range logic in onRange. After it succeeds, notifications are
            // turned off for that MAC.
            if (isOk) {
                guarded.authorized = true;
                connector.disableNotify(mac);
            } else {
                BoltLogger.error(logTag, "onGetAuthoried got fail" + mac);
            }
        }

        @Override
        public void onError(String mac) {
            GuardedDevice guarded = findDevice(mac);
            if (guarded == null) {
                BoltLogger.error(logTag, "onReceive got a invalid device:" + mac);
                return;
            }
            // Removing the pending entry, rather than setting it to false, also lets a new command
            // go out once the device is authorized again.
            guarded.authorized = false;
            pendingStates.remove(mac);
            focusDevice(mac);
        }

        @Override
        public void onToggle(String mac, boolean isOk) {
            // Notifications are turned back on for the MAC, and the status line jumps to that
            // device.
            if (isOk) {
                connector.enableNotify(mac);
                focusDevice(mac);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_OPEN_BT_REQUEST.equals(action)) {

                // The extra defaults to false, so a request without it connects nothing. Nothing
                // is connected either when no bound devices can be loaded.
                boolean isOk = intent.getBooleanExtra(EXTRA_IS_OPENED, false);
                if (isOk && loadDevices() > 0) {
                    connectAllDevices(QwsGuardService.this);
                }
                
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                BoltLogger.warn(logTag, "BluetoothAdapter.ACTION_STATE_CHANGED state:" + state);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:

                        // The 800 ms delay lets the adapter settle after STATE_ON before the
                        // devices are connected again. Other adapter states are only logged.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The links were closed when Bluetooth went off: start every
                                // bound device again.
                                devices.clear();
                                refreshDevices();

                            }
                        }, 800);

                        break;
                    default:
                        ;
                }

            } else if (ACTION_REFRESH_DEV.equals(action)) {
                refreshDevices();

            } else if (ACTION_BLE_INDUCTIONS.equals(action)) {
                // just update the threshold
                int min = intent.getIntExtra(EXTRA_INDUCTIONS_MIN, minThreshold);
                int max = intent.getIntExtra(EXTRA_INDUCTIONS_MAX, maxThreshold);

                setThresholds(min, max);
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        // From Android 13 the receiver is registered as not exported. Older versions guard it with
        // the app's own permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, buildIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Index 0 holds the lower bound and index 1 the upper bound.
        int[] range = AppStorage.getInstance(this).getInductionRange();
        minThreshold = range[0];
        maxThreshold = range[1];

        // Starts the ticker with no focus change. With no devices yet it sets currentIndex to -1
        // and stops.
        focusDevice((String) null);

    }

    /**
     * Moves the rotation to the device with this MAC (the last match if the MAC appears twice) and
     * shows it at once. Removing the pending tick first stops two ticker chains from running side
     * by side.
     */
    private void focusDevice(String mac) {

        if (mac != null)
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).mac.equals(mac)) {
                    currentIndex = i;
                }
            }

        handler.removeCallbacks(statusTicker);
        handler.post(statusTicker);
    }

    /**
     * Update the notification on the top statusbar
     */
    private void updateNotification(String msg) {

        BoltLogger.warn(logTag, "updateNotify " + msg);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call reuse one PendingIntent, which is
        // refreshed with the current intent's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                        TransActivity.buildDefaultIntent(getApplication()), PendingIntent.FLAG_UPDATE_CURRENT);

        // The fixed id Integer.MAX_VALUE makes each message replace the last one. onDestroy
        // cancels the same id.
        NotificationHelper.getInstance(getApplication()).show(Integer.MAX_VALUE, R.drawable.ic_launcher,
                        "骑卫士蓝牙", msg, pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without BLE support the service stops itself and asks not to be restarted.
        if (!BleScanUtils.isBleSupported(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The connector is created and started only once per service instance. The settings
        // manager is fetched again on every start command.
        if (connector == null) {
            connector = new BleHelper(this);
            connector.setCallback(listener);
            connector.start();
        }

        settingsManager = ((BoltApplication) getApplication()).getSettingsManager();

        return START_STICKY;
    }

    private void setThresholds(int min, int max) {
        minThreshold = min;
        maxThreshold = max;
        // The new range is persisted, so onCreate restores it the next time the service starts.
        AppStorage.getInstance(this).setInductionRange(min, max);
    }

    private void startOpenBtActivity() {
        Intent intent;
        intent = new Intent(this, StartupOpenBTActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Rebuilds devices from the application's list and returns how many devices there are. A null
     * list returns 0 and leaves the current devices untouched.
     */
    private int loadDevices() {
        List<BleDevModel> devs = ((BoltApplication) getApplication()).getBleDevices();
        if (devs == null) {
            return 0;
        }
        devices.clear();
        for (BleDevModel dev : devs) {
            devices.add(new GuardedDevice(this, dev.macAddress, dev.password, new byte[] {
                1
            }));
        }

        return devices.size();
    }

    private boolean hasDevice(String mac) {
        for (GuardedDevice dev : devices) {
            if (dev.mac.equals(mac)) {
                return true;
            }
        }

        return false;
    }

    private boolean containsMac(String mac, List<BleDevModel> devs) {
        for (BleDevModel dev : devs) {
            if (dev.macAddress.equals(mac)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Brings devices in line with the application's list. An empty or null list disconnects and
     * drops every device. Otherwise new MACs are connected and added, kept ones get the stored
     * name and password, and MACs that are gone are disconnected and removed. Removal is collected
     * first and done after the loop, because removing inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    private void refreshDevices() {

        BoltLogger.warn(logTag, "refreshDevices() start() " + devices.size());

        List<BleDevModel> devs = ((BoltApplication) getApplication()).getBleDevices();
        if (devs == null || devs.size() == 0) {
            for (GuardedDevice d : devices) {
                BoltLogger.warn(logTag, "disconnect() " + d.mac);
                connector.disconnect(d.mac);
            }
            devices.clear();
        } else {

            for (BleDevModel dev : devs) {
                if (!hasDevice(dev.macAddress)) {
                    BoltLogger.warn(logTag, "connect() " + dev.macAddress);
                    connector.connect(dev.macAddress, true);
                    devices.add(new GuardedDevice(this, dev.macAddress, dev.password, new byte[] {
                        1
                    }));
                } else {
                    // A kept device still takes a new name or password saved since.
                    GuardedDevice kept = findDevice(dev.macAddress);
                    kept.name = dev.name;
                    kept.password = dev.password;
                }
            }

            List<GuardedDevice> toDel = new ArrayList<GuardedDevice>();
            for (GuardedDevice d : devices) {
                if (!containsMac(d.mac, devs)) {
                    BoltLogger.warn(logTag, "disconnect() " + d.mac);
                    connector.disconnect(d.mac);
                    toDel.add(d);
                }
            }

            devices.removeAll(toDel);
        }
        
        BoltLogger.warn(logTag, "refreshDevices() end() " + devices.size());
    }

    private void broadcastOpenBtRequest() {
        Intent intent = new Intent(ACTION_OPEN_BT_REQUEST);
        intent.putExtra(EXTRA_IS_OPENED, true);
        sendBroadcast(intent);
    }

    private static IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BLE_INDUCTIONS);
        intentFilter.addAction(ACTION_OPEN_BT_REQUEST);
        intentFilter.addAction(ACTION_REFRESH_DEV);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        // Teardown disconnects every device before stopping the connector, then removes the status
        // notification.
        unregisterReceiver(receiver);

        for (GuardedDevice d : devices) {
            connector.disconnect(d.mac);
        }
        devices.clear();

        if (connector != null) {
            connector.stop();
        }
        
        NotificationHelper.getInstance(getApplication()).cancel(Integer.MAX_VALUE);
        super.onDestroy();
    }

    /**
     * Averages the last 7 readings without the highest and the lowest one.
     */
    private int averageRssi(String mac, int min) {
        Queue<Integer> queue = rssiHistory.get(mac);
        if (queue == null) {
            queue = new LinkedList<Integer>();
            rssiHistory.put(mac, queue);
        }

        queue.add(min);
        // Adding the eighth reading drops the oldest one, so the window slides by one sample per
        // call.
        if (queue.size() == 8) {
            queue.poll();
        }

        if (queue.size() == 7) {

            int sum = 0;
            int max = 0;
            int mmin = 0;
            for (int i : queue) {
                if (max == 0) {
                    mmin = max = i;
                } else {
                    if (i > max)
                        max = i;
                    if (i < mmin)
                        mmin = i;
                }
                sum += i;
            }

            // Integer division truncates toward zero, so a sum of -303 gives -60.
            return (sum - mmin - max) / 5;
        } else {

            return Integer.MIN_VALUE;
        }

    }

    private void connectAllDevices(android.content.Context context) {
        BoltLogger.warn(logTag, "connectAllBindedDevices() " + devices.size());
        for (GuardedDevice device : devices) {
            connector.connect(device.mac, true);
        }
    }

    private GuardedDevice findDevice(String mac) {
        for (GuardedDevice dev : devices) {
            if (dev.mac.equals(mac)) {
                return dev;
            }
        }

        return null;
    }

    /**
     * Runtime state for one bound device. status and locked come from onState and onFlags, and
     * authorized is set by onFlag and cleared by onError.
     */
    public static class GuardedDevice {
        String mac;
        String name;
        byte[] password;
        byte[] token;

        // device state
        BleDeviceState status;
        boolean authorized;
        boolean locked;

        public GuardedDevice(Context context, String mac, byte[] password, byte[] token) {
            this.mac = mac;
            this.password = password;
            this.token = token;

            // The name is taken from stored device data. If storage has no entry for this MAC, it
            // stays null until refreshDevices assigns one.
            BleDevModel bleDevModel = AppStorage.getInstance(context).getBleDevByMac(mac);
            if (bleDevModel != null) {
                this.name = bleDevModel.name;
            }
        }
    }

    public static void sendMinThreshold(Context context, int min) {
        Intent intent = new Intent(ACTION_BLE_INDUCTIONS);
        intent.putExtra(EXTRA_INDUCTIONS_MIN, min);
        context.sendBroadcast(intent);
    }

    public static void sendMaxThreshold(Context context, int max) {
        Intent intent = new Intent(ACTION_BLE_INDUCTIONS);
        intent.putExtra(EXTRA_INDUCTIONS_MAX, max);
        context.sendBroadcast(intent);
    }

    /**
     * Sends both bounds in one broadcast, so the receiver applies them together and saves them
     * once.
     */
    public static void sendThresholds(Context context, int min, int max) {
        Intent intent = new Intent(ACTION_BLE_INDUCTIONS);
        intent.putExtra(EXTRA_INDUCTIONS_MIN, min);
        intent.putExtra(EXTRA_INDUCTIONS_MAX, max);
        context.sendBroadcast(intent);
    }
}
