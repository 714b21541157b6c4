/*
 * Keeps GATT connections to several Bluetooth LE devices at once, keyed by device address, and
 * reports their events to the rest of the app as broadcast intents. Callers bind through
 * LocalBinder, call initialize(), then connect() an address. The GATT callback then moves a
 * per-address DeviceInfo through its states, schedules service discovery, a connect timeout and
 * RSSI polling on the handler, and retries or closes the connection after an unexpected
 * disconnect. Reads and writes go into the DeviceInfo's bounded queue and are sent one at a time
 * through MSG_PROCESS_REQUESTS. Each write or read callback releases the next request. Public
 * methods and the queue methods all synchronize on the service instance.
 */
package com.elmetra.qws.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.elmetra.qws.api.BleDeviceFilter;
import com.elmetra.qws.utils.BoltLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@Deprecated
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
    /**
     * Handler message codes. Every message carries the device address in msg.obj, and the handler
     * looks up the DeviceInfo by that address.
     */
    public static final int MSG_PROCESS_REQUESTS = 2000;
    public static final int MSG_READ_RSSI = 2001;
    public static final int MSG_DISCOVER_SERVICES = 2003;
    public static final int MSG_RECONNECT = 2004;
    public static final int MSG_CONNECT_TIMEOUT = 2005;

    /**
     * STATE_CONNECTED and STATE_SERVICES_READY share the value 3, so any check for one also
     * matches the other. The connection callback sets 3 as soon as the link is up, before services
     * are discovered.
     */
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_SERVICES_READY = 3;
    public static final int STATE_INVALID = -1;

    /**
     * Actions broadcast with sendBroadcast. Each intent carries the device address in
     * EXTRA_ADDRESS.
     */
    public final static String ACTION_GATT_CONNECTED = "com.tilink.qws.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.tilink.qws.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.tilink.qws.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.tilink.qws.ble.ACTION_DATA_AVAILABLE";
    public final static String ACTION_READ_RSSI = "com.tilink.qws.ble.ACTION_READ_RSSI";
    public final static String ACTION_BLE_ERROR = "com.tilink.qws.ble.ACTION_BLE_ERROR";
    /**
     * EXTRA_DATA holds a byte[] for ACTION_DATA_AVAILABLE and an int[]{rssi, distance} for
     * ACTION_READ_RSSI.
     */
    public final static String EXTRA_DATA = "com.tilink.qws.ble.EXTRA_DATA";
    public final static String EXTRA_ADDRESS = "com.tilink.qws.ble.EXTRA_ADDRESS";
    public final static String EXTRA_ERROR_REASON = "com.tilink.qws.ble.EXTRA_ERROR_REASON";
    public final static String EXTRA_CHAR = "com.tilink.qws.ble.EXTRA_CHAR";
    public final static String EXTRA_STATUS = "com.tilink.qws.ble.EXTRA_STATUS";

    /**
     * Reason codes put into EXTRA_ERROR_REASON of ACTION_BLE_ERROR. EXTRA_STATUS beside them holds
     * the GATT status, or GATT_FAILURE when the failure was local.
     */
    public final static int ERROR_UNKNOWN = 999;
    public final static int ERROR_WRITE = 1000;
    public final static int ERROR_READ = 1001;
    public final static int ERROR_DISCOVER_SERVICES = 1002;
    public final static int ERROR_WRITE_REQUEST_FAILED = 1003;
    public final static int ERROR_REQUEST_QUEUE_FULL = 1004;

    private static final String TAG = "BluetoothLeService";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * One entry per address from connect() until closeDevice() or closeAll() removes it. Every
     * lookup treats a missing entry, or one without a gatt, as an uninitialized device.
     */
    private HashMap<String, DeviceInfo> deviceInfos = new HashMap<String, DeviceInfo>();

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service. All delayed discovery, timeout, RSSI and queue work happens there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String addr = (String) msg.obj;

            // arg1 carries the remaining retry count and arg2 is 1 when the reconnect should use
            // autoConnect. A reconnect is allowed for an address that is no longer in deviceInfos,
            // because the disconnect path closes the device before scheduling it.
            if (msg.what == MSG_RECONNECT) {
                connect(null, addr, msg.arg2 == 1, msg.arg1);
                if (msg.arg2 == 1 && deviceInfos.get(addr) != null) {
                    deviceInfos.get(addr).autoConnect = true;
                }
            } else {
                // The other messages belong to a live connection, so they are dropped if the
                // device has been closed in the meantime.
                DeviceInfo info = deviceInfos.get(addr);

                if (info == null || info.gatt == null) {
                    BoltLogger.warn(TAG, String.format(
                            "handleMessage MSG:%d Device %s should be released", msg.what, msg.obj));
                    return;
                }

                // Only a connected device (state 3) gets discovery, RSSI or queue work. A message
                // still pending after a disconnect is ignored here.
                if (info.state != STATE_SERVICES_READY) {
                    BoltLogger.warn(TAG, String.format("handleMessage MSG:%d Device %s state=%d incorrect",
                            msg.what, msg.obj, info.state));
                    return;
                }

                switch (msg.what) {
                case MSG_READ_RSSI:
                    info.gatt.readRemoteRssi();
                    break;
                case MSG_PROCESS_REQUESTS:
                    info.processNextRequest();
                    break;
                // On a successful start, servicesDiscovered is cleared until onServicesDiscovered
                // sets it again. If discoverServices returns false, only an error is broadcast and
                // nothing is retried.
                case MSG_DISCOVER_SERVICES:
                    if (info.gatt.discoverServices()) {
                        info.servicesDiscovered = false;
                    } else {
                        broadcastError(info.gatt, ERROR_DISCOVER_SERVICES, BluetoothGatt.GATT_FAILURE);
                    }

                    break;
                // Fires when onServicesDiscovered has not removed it within 5 seconds of
                // connecting. The gatt is closed and the address reconnected with autoConnect
                // after 500 ms, using the default three retries.
                case MSG_CONNECT_TIMEOUT:
                    closeDevice(addr);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(null, addr, true);
                        }
                    }, 500);
                    break;
                default:
                    BoltLogger.error(TAG, "Unhandled message!!!");
                    break;
                }
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about. For
    // example,connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Called with the gatt of a device the service opened. A gatt whose entry was already
        // closed is only logged.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DeviceInfo info = findDeviceInfo(gatt);
            if (info == null) {
                BoltLogger.error(TAG, "onConnectionStateChange() info should not be null");
                return;
            }

            final String addr = gatt.getDevice().getAddress();
            BoltLogger.error(TAG, String.format("onConnectionStateChange status=%d, newState=%d, addr=%s", status, newState, addr));

            // The connected branch runs once per connection: state jumps to 3, and discovery (500
            // ms), the connect timeout (5 s) and RSSI polling are scheduled. A repeated connected
            // event while state is already 3 only logs.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (info.state != STATE_SERVICES_READY) {
                    info.state = STATE_SERVICES_READY;
                    broadcastAction(gatt, ACTION_GATT_CONNECTED);
                    BoltLogger.info(TAG, "Connected to GATT server." + addr);

                    // Attempts to discover services after successful
                    // connection.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_DISCOVER_SERVICES, addr), 500);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECT_TIMEOUT, addr), 5000);

                    // The hasMessages check keeps one RSSI poll per address, so a reconnect does
                    // not start a second polling chain.
                    if (!handler.hasMessages(MSG_READ_RSSI, addr))
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_READ_RSSI, addr), 500);
                } else {
                    BoltLogger.info(TAG, "已经连接上." + addr);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The first disconnected event handles the disconnect. Later ones, with state
                // already 0, only log.
                if (info.state != STATE_DISCONNECTED) {
                    BoltLogger.error(TAG, "Disconnected from GATT server." + addr);
                    info.state = STATE_DISCONNECTED;

                    // A disconnect the user asked for, or any disconnect after services were
                    // discovered on a device without autoConnect, is reported and the device is
                    // closed without retry.
                    if (info.userDisconnect) {
                        broadcastAction(gatt, ACTION_GATT_DISCONNECTED);
                        closeDevice(addr);
                    } else {
                        // Retry trace with the default count of 3: the first drop gives 2 and
                        // reconnects, the next gives 1 and reconnects, and the third gives 0 and
                        // falls to the final branch. onServicesDiscovered resets the count to 0,
                        // so after a discovery the first drop gives -1 and goes straight to the
                        // final branch.
                        boolean autoConnect = info.autoConnect;
                        int retryCount = info.retryCount - 1;

                        if (autoConnect) {
                            if (retryCount > 0) {
                                closeDevice(addr);
                                // The autoConnect flag is passed as arg2 = 1 so the reconnect
                                // keeps it.
                                handler.sendMessageDelayed(handler.obtainMessage(MSG_RECONNECT, retryCount, 1, addr), 500);
                            } else {
                                // When the retries run out on an autoConnect device, listeners see
                                // the disconnect, and then a new connect starts with a fresh
                                // default count of 3. This keeps autoConnect devices reconnecting
                                // indefinitely.
                                broadcastAction(gatt, ACTION_GATT_DISCONNECTED);
                                closeDevice(addr);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect(null, addr, true);
                                    }
                                }, 500);
                            }
                        } else {
                            // Without autoConnect, a device gets only the remaining retries, and
                            // after that it is reported disconnected and removed.
                            if (retryCount > 0) {
                                closeDevice(addr);
                                handler.sendMessageDelayed(handler.obtainMessage(MSG_RECONNECT, retryCount, 0, addr), 500);
                            } else {
                                broadcastAction(gatt, ACTION_GATT_DISCONNECTED);
                                closeDevice(addr);
                            }
                        }
                    }
                } else {
                    BoltLogger.info(TAG, "已经断开连接." + addr);
                }
            }
        }

        // A failed write is broadcast as ERROR_WRITE with the GATT status. The queue still moves
        // on in either case.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BoltLogger.warn(TAG, String.format("onCharacteristicWrite() charcteristic=%s, status=%d",
                    characteristic.toString(), status));

            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcastError(gatt, ERROR_WRITE, status);
            }

            // Clears commandPending and posts the next queued request, which keeps the
            // one-at-a-time ordering of the request queue.
            findDeviceInfo(gatt).onCommandComplete();
        }

        // Stops the connect timeout and zeroes retryCount whatever the status, so a later drop is
        // not treated as part of the initial connect retries.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BoltLogger.warn(TAG, "onServicesDiscovered() " + status);

            DeviceInfo info = findDeviceInfo(gatt);
            if (info == null) {
                BoltLogger.error(TAG, "info should not be null");
                return;
            }

            info.retryCount = 0;
            info.servicesDiscovered = true;
            handler.removeMessages(MSG_CONNECT_TIMEOUT, gatt.getDevice().getAddress());

            // After discovery, a device without autoConnect is marked as if the user disconnected,
            // so its next disconnect closes and removes it instead of retrying.
            if (!info.autoConnect) { // 对于手动搜索的设备, 也需要连接断开以后自动移除.
                info.userDisconnect = true;
                // 设置主动断开, 连接断开以后需要移除连接.
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(gatt, ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                broadcastError(gatt, ERROR_DISCOVER_SERVICES, status);
            }
        }

        // A successful read broadcasts the characteristic's current value, and a failed one
        // broadcasts ERROR_READ. Either way onCommandComplete releases the next queued request.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BoltLogger.warn(TAG, "onCharacteristicRead() " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(gatt, ACTION_DATA_AVAILABLE, characteristic);
            } else {
                broadcastError(gatt, ERROR_READ, status);
            }

            findDeviceInfo(gatt).onCommandComplete();
        }

        // Notifications use the same action as reads, so receivers cannot tell them apart except
        // by the characteristic UUID in EXTRA_CHAR.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BoltLogger.warn(TAG, "onCharacteristicChanged() " + characteristic.toString());
            broadcastCharacteristic(gatt, ACTION_DATA_AVAILABLE, characteristic);
        }

        // Broadcasts each RSSI reading and reschedules the next one, so together with
        // MSG_READ_RSSI it forms a polling loop with one reading every 500 ms.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            DeviceInfo info = findDeviceInfo(gatt);
            if (info == null) {
                BoltLogger.error(TAG, "info should not be null");
                return;
            }

            Intent intent = new Intent(ACTION_READ_RSSI);
            intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
            // Example: rssi -81 gives rssiToDistance 3162, so EXTRA_DATA is {-81, 3162}.
            intent.putExtra(EXTRA_DATA, new int[] { rssi, rssiToDistance(rssi) });
            sendBroadcast(intent);

            // The loop continues only while state is 3. Once a disconnect sets state to 0, no
            // further poll is scheduled, and the handler drops any poll already queued.
            if (info.state == STATE_CONNECTED) {
                if (!handler.hasMessages(MSG_READ_RSSI, info.address)) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_READ_RSSI, info.address), 500);
                }
            }
        }
    };

    /**
     * Returns null when the address has no entry, for example after closeDevice has removed it.
     */
    private DeviceInfo findDeviceInfo(BluetoothGatt gatt) {
        return deviceInfos.get(gatt.getDevice().getAddress());
    }

    /**
     * Log-distance formula with reference magnitude 71 and divisor 20, scaled by 1000 and
     * truncated to int.
     */
    private int rssiToDistance(int rssi) {
        // The float literal makes this a float division. Example: rssi -71 gives 0 and a result of
        // 1000, rssi -91 gives 1 and 10000, and rssi -61 gives -0.5 and 316.
        final float tmp = (Math.abs(rssi) - 71) / (10 * 2.0f);
        final double a = Math.pow(10.0, tmp) * 1000.0;
        return (int) a;
    }

    /**
     * Broadcasts an event that carries only the device address.
     */
    private void broadcastAction(BluetoothGatt gatt, final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        sendBroadcast(intent);
    }

    /**
     * reason is one of the ERROR_ codes. status is the GATT status from the callback, or
     * GATT_FAILURE for failures raised inside the service.
     */
    private void broadcastError(BluetoothGatt gatt, int reason, int status) {
        final Intent intent = new Intent(ACTION_BLE_ERROR);
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        intent.putExtra(EXTRA_ERROR_REASON, reason);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    /**
     * EXTRA_CHAR is the characteristic UUID as a string.
     */
    private void broadcastCharacteristic(BluetoothGatt gatt, final String action,
            final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, gatt.getDevice().getAddress());
        intent.putExtra(EXTRA_CHAR, characteristic.getUuid().toString());

        // Null or empty values are left out, so receivers must handle a missing EXTRA_DATA.
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, data);
        }

        sendBroadcast(intent);
    }

    private final IBinder binder = new LocalBinder();
    /**
     * When the adapter reports STATE_OFF, every gatt is closed and the map cleared. No disconnect
     * broadcasts are sent in that case.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_OFF) {
                BluetoothLeService.this.closeAll();
            }
        }
    };

    /**
     * Registers the adapter state receiver for the service's lifetime. onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }

    /**
     * Pending messages are removed first, so no delayed reconnect or poll runs on a closed
     * service.
     */
    @Override
    public void onDestroy() {
        // A null token removes every callback and message for this handler.
        handler.removeCallbacksAndMessages(null);
        closeAll();
        BoltLogger.error(TAG, "onDestroy()");
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returned by onBind so that clients in the same process can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     * 
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                BoltLogger.error(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, while the manager is kept once obtained.
        // connect() returns STATE_INVALID until this has succeeded.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            BoltLogger.error(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * 
     * @param address
     *            The device address of the destination device.
     * @return The connection state after the call, or {@code STATE_INVALID} if the
     *         connection could not be initiated. The connection result is reported
     *         asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public int connect(Context context, String address) {
        // The default is a direct connection without autoConnect and with three retries.
        return connect(context, address, false);
    }

    public int connect(Context context, String address, boolean autoConnect) {
        // Three retries match the count used by the timeout and disconnect paths.
        return connect(context, address, autoConnect, 3);
    }

    /**
     * Returns the state right after the call, and the result of the connection arrives later in
     * onConnectionStateChange. The handler, the timeout and the disconnect paths also call this
     * method to reconnect.
     */
    public synchronized int connect(Context context, String address, boolean autoConnect, int retryCount) {
        BoltLogger.error(TAG, "connect() " + context + " " + address);

        // A disabled adapter counts as not initialized, so the caller gets STATE_INVALID, not an
        // exception from the stack.
        if (bluetoothAdapter == null || address == null || !bluetoothAdapter.isEnabled()) {
            BoltLogger.warn(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return STATE_INVALID;
        }

        // Previously connected device. Try to reconnect.
        DeviceInfo info = deviceInfos.get(address);
        // An existing entry is reused through gatt.connect() instead of opening a second gatt for
        // the same address. The new flags replace the old ones first.
        if (info != null && info.gatt != null) {
            BoltLogger.warn(TAG, "Trying to use an existing mBluetoothGatt for connection. state=" + info.state
                    + ", retryCount=" + retryCount);

            info.autoConnect = autoConnect;
            info.userDisconnect = false;

            // A device that is connected, connecting or disconnecting is returned unchanged. Only
            // an entry in state 0 or another value reaches the reconnect below.
            if (info.state == STATE_CONNECTED) {
                return info.state;
            } else if (info.state == STATE_CONNECTING) {
                BoltLogger.warn(TAG, "connect() STATE_CONNECTING");
                return info.state;
            } else if (info.state == STATE_DISCONNECTING) {
                BoltLogger.warn(TAG, "connect() STATE_DISCONNECTING");
                return info.state;
            }

            // Authorization and discovery are reset because they belong to the previous link.
            info.retryCount = retryCount;
            info.authorized = false;
            info.servicesDiscovered = false;
            if (info.gatt.connect()) {
                BoltLogger.warn(TAG, "info.mGatt.connect() STATE_CONNECTING");
                info.state = STATE_CONNECTING;
                return info.state;
            } else {
                BoltLogger.warn(TAG, "info.mGatt.connect() STATE_INVALID");
                return STATE_INVALID;
            }
        }

        // An address the adapter cannot resolve returns STATE_INVALID with no entry added.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            BoltLogger.warn(TAG, "Device not found.  Unable to connect.");
            return STATE_INVALID;
        }

        // The autoConnect flag goes both to connectGatt and to the entry, where the disconnect
        // path reads it to choose between retrying and giving up.
        DeviceInfo tmpInfo = new DeviceInfo();
        tmpInfo.gatt = device.connectGatt(this, autoConnect, gattCallback);
        tmpInfo.autoConnect = autoConnect;
        tmpInfo.userDisconnect = false;
        tmpInfo.retryCount = retryCount;
        tmpInfo.servicesDiscovered = false;
        tmpInfo.authorized = false;
        BoltLogger.warn(TAG, "Trying to create a new connection with autoConnect:" + autoConnect + " gatt:" + tmpInfo.gatt
                + ", retryCount=" + retryCount);

        tmpInfo.address = address;
        tmpInfo.state = STATE_CONNECTING;

        // Storing the entry under its address replaces any earlier entry without a gatt.
        deviceInfos.put(address, tmpInfo);
        return tmpInfo.state;
    }

    /**
     * The result is asynchronous for a connected device. For one still connecting, the gatt is
     * closed and removed at once.
     */
    public synchronized void disconnect(Context context, String address) {
        BoltLogger.error(TAG, "disconnect() " + context + address);

        DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null)
            return;

        // Only states 0 to 3 and -1 have cases. Any other value leaves the device untouched.
        switch (info.state) {
        // userDisconnect makes the next disconnected callback broadcast ACTION_GATT_DISCONNECTED
        // and close the gatt, with no retry.
        case STATE_CONNECTED:
            info.userDisconnect = true;
            info.gatt.disconnect();
            info.state = STATE_DISCONNECTING;
            break;
        // The entry is removed right away, so a later callback for this gatt finds no DeviceInfo
        // and is only logged, and no ACTION_GATT_DISCONNECTED is broadcast.
        case STATE_CONNECTING:
            info.gatt.disconnect();
            closeDevice(address);
            break;
        case STATE_DISCONNECTED:
			break;
        // An entry in STATE_INVALID is moved to 0, which lets a later connect() reuse its gatt.
        case STATE_INVALID:
            info.state = STATE_DISCONNECTED;
            break;
        }
    }

    /**
     * Unlike disconnect(), this is not synchronized and does not close anything. Each gatt is
     * closed later, when its disconnected callback takes the userDisconnect branch.
     */
    public void disconnectAll() {
        if (deviceInfos.size() == 0) {
            BoltLogger.warn(TAG, "No device info");
            return;
        }

        for (Map.Entry<String, DeviceInfo> entry : deviceInfos.entrySet()) {
            if (entry.getValue().gatt != null) {
                entry.getValue().userDisconnect = true;
                entry.getValue().gatt.disconnect();
                // State is set to 1 (connecting), so connect() returns early until the
                // disconnected callback sets it to 0 and closes the device.
                entry.getValue().state = STATE_CONNECTING;
            }
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released properly.
     */
    public synchronized void closeDevice(String address) {
        // Closing an unknown address, or one already closed, does nothing, so both the callback
        // and the handler can call this without checking first.
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null)
            return;

        // The gatt is closed before the entry is removed, so findDeviceInfo returns null for any
        // callback that arrives afterwards.
        info.gatt.close();

        deviceInfos.remove(address);
        BoltLogger.warn(TAG, "关闭并移除连接 " + address + " " + deviceInfos.size());
    }

    /**
     * Close all connection to BluetoothGatt server.
     */
    public synchronized void closeAll() {
        // Closes every gatt without disconnecting or broadcasting, then empties the map. The
        // adapter-off receiver and onDestroy both call it.
        if (deviceInfos.size() == 0)
            return;

        for (Map.Entry<String, DeviceInfo> entry : deviceInfos.entrySet()) {
            if (entry.getValue().gatt != null)
                entry.getValue().gatt.close();
        }

        // Clearing after the loop avoids changing the map while iterating its entry set.
        deviceInfos.clear();
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     * 
     * @param characteristic
     *            The characteristic to read from.
     */
    public void enqueueRead(String address, BluetoothGattCharacteristic characteristic) {
        // Works on any entry that has a gatt, whatever its state. The request is dropped later by
        // processNextRequest if the device is not in state 3.
        DeviceInfo info = deviceInfos.get(address);

        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }

        info.enqueueRead(characteristic);
    }

    /**
     * Looks the characteristic up in the discovered services, so this does nothing until discovery
     * has filled them in.
     */
    public void readCharacteristicByUuid(String address, String serviceUuid, String charUuid) {
        final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(address, serviceUuid, charUuid);

        if (gattCharacteristic == null) {
            BoltLogger.warn(TAG, "cannot find special characteristic");
            return;
        }

        enqueueRead(address, gattCharacteristic);
    }

    /**
     * Queues a write of the given data to a characteristic.
     * 
     * @param characteristic
     *            Characteristic to write to.
     * @param data
     *            The value to write.
     */
    public void enqueueWrite(String address, BluetoothGattCharacteristic characteristic, byte[] data) {
        // Each call queues a separate write, with no deduplication, up to the queue limit.
        DeviceInfo info = deviceInfos.get(address);

        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }

        info.enqueueWrite(characteristic, data);
    }

    /**
     * Writes to a characteristic found by service and characteristic UUID strings, and only logs
     * when it is not found.
     */
    public void writeCharacteristicByUuid(String address, String serviceUuid, String charUuid, byte[] data) {
        final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(address, serviceUuid, charUuid);

        if (gattCharacteristic == null) {
            BoltLogger.warn(TAG, "can't write to special characteristic");
            return;
        }

        enqueueWrite(address, gattCharacteristic, data);
    }

    /**
     * Enables or disables notification on a give characteristic.
     * 
     * @param characteristic
     *            Characteristic to act on.
     * @param enabled
     *            If true, enable notification. False otherwise.
     */
    public void setNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Not queued: notification is switched on the gatt at once, even while a queued read or
        // write is in flight.
        final DeviceInfo info = deviceInfos.get(address);

        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Only the gatt's local notification setting is changed here.
        info.gatt.setCharacteristicNotification(characteristic, enabled);
    }

    public void setNotificationByUuid(String address, String serviceUuid, String charUuid, boolean enabled) {
        final BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(address, serviceUuid, charUuid);

        if (gattCharacteristic == null) {
            BoltLogger.warn(TAG, "cannot find special characteristic");
            return;
        }

        setNotification(address, gattCharacteristic, enabled);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     * 
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getServices(String address) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, "BluetoothAdapter not initialized");
            return null;
        }

        return info.gatt.getServices();
    }

    /**
     * Both UUID strings are parsed with UUID.fromString, which throws IllegalArgumentException on
     * a malformed string. The method returns null when the device, the service or the
     * characteristic is missing.
     */
    public BluetoothGattCharacteristic findCharacteristic(String address, String serviceUuid, String charUuid) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, String.format("Device %s not initialized", address));
            return null;
        }

        // getService searches only the services already discovered on this gatt.
        final BluetoothGattService service = info.gatt.getService(UUID.fromString(serviceUuid));
        if (service != null) {
            return service.getCharacteristic(UUID.fromString(charUuid));
        }

        return null;
    }

    /**
     * True only when the discovered services include BleDeviceFilter.SERVICE_UUID. Before
     * discovery the list is empty and the result is false.
     */
    public boolean hasService(String address) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, String.format("Device %s not initialized", address));
            return false;
        }

        for (BluetoothGattService service : info.gatt.getServices()) {
            if (service.getUuid().equals(UUID.fromString(BleDeviceFilter.SERVICE_UUID))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns STATE_INVALID for an unknown or closed address. Because connected and services-ready
     * share 3, this cannot tell them apart.
     */
    public int getConnectionState(String address) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, String.format("Device %s not initialized", address));
            return STATE_INVALID;
        }

        return info.state;
    }

    /**
     * Reflects the last onServicesDiscovered, whatever its status. MSG_DISCOVER_SERVICES clears
     * it, and so does a reconnect.
     */
    public boolean isServicesDiscovered(String address) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, String.format("Device %s not initialized", address));
            return false;
        }

        return info.servicesDiscovered;
    }

    /**
     * A flag the app sets through setDeviceAuthorized. Each connect() clears it.
     */
    public boolean isDeviceAuthorized(String address) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, String.format("isDeviceAuthoritied() Device %s not initialized", address));
            return false;
        }

        return info.authorized;
    }

    /**
     * The flag lasts only until the next connect() on this address, or until the entry is closed.
     */
    public void setDeviceAuthorized(String address) {
        final DeviceInfo info = deviceInfos.get(address);
        if (info == null || info.gatt == null) {
            BoltLogger.warn(TAG, String.format("setDeviceAuthoritied() Device %s not initialized", address));
            return;
        }

        info.authorized = true;
    }

    /**
     * @return true if the adapter is enabled.
     */
    public boolean isAdapterEnabled() {
        // False before initialize() or when the adapter is off.
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Per-address connection record and request queue. It is an inner class so it can reach the
     * service's handler, broadcastError and monitor.
     */
    public class DeviceInfo {
        /**
         * Requests beyond this are rejected with ERROR_REQUEST_QUEUE_FULL, not queued.
         */
        public static final int MAX_PENDING_REQUESTS = 10;

        /**
         * Holds a BluetoothGattCharacteristic for a read or a WriteRequest for a write, processed
         * in FIFO order.
         */
        public List<Object> pendingRequests = new LinkedList<>();
        public BluetoothGatt gatt;
        public int state;
        public String address;
        public boolean servicesDiscovered;
        public boolean autoConnect;
        public boolean userDisconnect;
        public int retryCount;
        public boolean authorized;
		/**
		 * True while a read or write has been issued and its callback has not yet arrived. While
		 * it is set, enqueueing does not post MSG_PROCESS_REQUESTS.
		 */
		public boolean commandPending;

        /**
         * Synchronizes on the service so that it shares a lock with connect, disconnect and close.
         */
        public void enqueueRead(BluetoothGattCharacteristic characteristic) {
            synchronized (BluetoothLeService.this) {
                // contains() also matches a read of the same characteristic that is already
                // queued, so repeated reads collapse into one. Writes are never matched because
                // they are wrapped objects.
                if (pendingRequests.contains(characteristic)) {
                    BoltLogger.warn(TAG, "addReadRequest fail:" + characteristic.toString() + " " + pendingRequests.size());
                    return;
                } else if (pendingRequests.size() >= MAX_PENDING_REQUESTS) {
                    broadcastError(gatt, ERROR_REQUEST_QUEUE_FULL, BluetoothGatt.GATT_FAILURE);
                    return;
                } else {
                    pendingRequests.add(characteristic);
                    BoltLogger.warn(TAG, "addReadRequest:" + characteristic.toString() + " " + pendingRequests.size());
                }

                // 没有处于等待命令完成的状态才发送通知.
                if (!handler.hasMessages(MSG_PROCESS_REQUESTS, address) && !commandPending) {
                    // Posts processing only when none is already queued for this address and no
                    // command is in flight. Otherwise the current callback or message picks the
                    // new request up.
                    handler.obtainMessage(MSG_PROCESS_REQUESTS, address).sendToTarget();
                }
            }
        }

        /**
         * The data array is held by reference until the write is issued.
         */
        public void enqueueWrite(BluetoothGattCharacteristic characteristic, byte[] data) {
            synchronized (BluetoothLeService.this) {
                // A full queue gives a broadcast error and the write is not kept.
                if (pendingRequests.size() >= MAX_PENDING_REQUESTS) {
                    broadcastError(gatt, ERROR_REQUEST_QUEUE_FULL, BluetoothGatt.GATT_FAILURE);
                    return;
                } else {
                    pendingRequests.add(new WriteRequest(characteristic, data));
                    BoltLogger.warn(TAG, "addWriteRequest:" + characteristic.toString() + " " + pendingRequests.size());
                }

                // 没有处于等待命令完成的状态才发送通知.
                if (!handler.hasMessages(MSG_PROCESS_REQUESTS, address) && !commandPending) {
                    handler.obtainMessage(MSG_PROCESS_REQUESTS, address).sendToTarget();
                }
            }
        }

        /**
         * Issues the head of the queue and returns true when it is sent, or when the queue was
         * cleared because the device is not ready. It returns false when the request failed
         * locally.
         */
        public boolean processNextRequest() {
            synchronized (BluetoothLeService.this) {
                // Requests for a device that is no longer in state 3 are discarded all together
                // instead of waiting for a reconnect.
                if (state != STATE_SERVICES_READY) {
                    pendingRequests.clear();
                    return true;
                }

                // Removing the head before issuing means a failed request is dropped, not retried.
                final Object request = pendingRequests.remove(0);

                try {
                    if (request instanceof BluetoothGattCharacteristic) {
                        final BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) request;

                        BoltLogger.warn(TAG, "handleReadRequest:" + ch.toString() + " " + pendingRequests.size());

                        if (!gatt.readCharacteristic(ch)) {
                            throw new GattException("handleReadRequest readCharacteristic() failed", ERROR_READ);
                        }
                    } else if (request instanceof WriteRequest) {
                        final WriteRequest wr = (WriteRequest) request;

                        BoltLogger.warn(TAG, "handleWriteRequest:" + wr.characteristic.toString() + " " + pendingRequests.size());

                        // setValue copies the queued bytes into the characteristic just before
                        // writing, so several queued writes to one characteristic each send their
                        // own value.
                        if (!wr.characteristic.setValue(wr.value)) {
                            throw new GattException("handleWriteRequest setValue() failed", ERROR_WRITE_REQUEST_FAILED);
                        }

                        if (!gatt.writeCharacteristic(wr.characteristic)) {
                            throw new GattException("handleWriteRequest setValue() failed", ERROR_WRITE_REQUEST_FAILED);
                        }
                    }

                } catch (GattException e) {
                    // A local failure is broadcast with the request's code and GATT_FAILURE.
                    // commandPending stays false because no callback will arrive for this request.
                    BoltLogger.warn(TAG, e.getMessage());
                    broadcastError(gatt, e.errorCode, BluetoothGatt.GATT_FAILURE);

                    // The following request is posted so the queue keeps draining after a failure.
                    if (pendingRequests.size() > 0) {
                        handler .obtainMessage(MSG_PROCESS_REQUESTS, address).sendToTarget();
                    }

                    return false;
                }

                // Set only after a successful issue. onCommandComplete clears it when the read or
                // write callback arrives.
                commandPending = true;
                return true;
            }
        }

        /**
         * Called from the read and write callbacks. It posts the next request directly, because at
         * this point no processing message is pending.
         */
        public void onCommandComplete() {
            synchronized (BluetoothLeService.this) {
                commandPending = false;
                BoltLogger.warn(TAG, "checkCommandList:" + pendingRequests.size());

                // An empty queue leaves the device idle until the next enqueue posts processing
                // again.
                if (pendingRequests.size() > 0) {
                    handler.obtainMessage(MSG_PROCESS_REQUESTS, address).sendToTarget();
                }
            }
        }

        /**
         * Empties the queue without touching commandPending.
         */
        public void clearRequests() {
            synchronized (BluetoothLeService.this) {
                pendingRequests.clear();
            }
        }

        /**
         * Queue entry for a write, pairing the target characteristic with the bytes to set on it
         * just before writing.
         */
        class WriteRequest {
            BluetoothGattCharacteristic characteristic;
            byte[] value;

            public WriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
                this.characteristic = characteristic;
                this.value = value;
            }
        }

        /**
         * Carries an ERROR_ code from a failed local GATT call to the catch block in
         * processNextRequest.
         */
        class GattException extends Exception {
            private static final long serialVersionUID = 1L;

            /**
             * Goes into EXTRA_ERROR_REASON. The no-argument constructor leaves it at 0.
             */
            private int errorCode;

            public GattException() {
                super();
            }

            public GattException(String msg, int errorCode) {
                super(msg);
                this.errorCode = errorCode;
            }
        }
    }
}
