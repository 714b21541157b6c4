/*
 * Connects the app to BluetoothLeService and turns its broadcasts into BleDeviceCallback calls.
 * start() registers gattReceiver and binds the service; once bound, the listener learns through
 * onConnected whether initialization worked. connect() puts an address in connectingAddresses,
 * which gattReceiver uses to decide which broadcasts to handle. The send methods build command
 * payloads and pass them to BleScanUtils. Removal is done in two steps: broadcastRemoveAddress
 * marks the address, and the address leaves both sets only when its disconnect broadcast arrives.
 * Call setCallback before start(), because binding calls the listener.
 */
package com.elmetra.qws.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elmetra.qws.api.BleDeviceFilter;
import com.elmetra.qws.service.BluetoothLeService;

import java.util.HashSet;
import java.util.Set;

public class BleHelper {
    public static String TAG = "QwsBleHelper";
    public static final String ACTION_RM_ADDRESS = "ACTION_RM_ADDRESS";

    /**
     * Runs on the thread that delivers broadcasts and reads the two address sets without locking.
     * A broadcast whose address was never passed to connect() is dropped, and this applies to
     * ACTION_RM_ADDRESS as well.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra("com.tilink.qws.ble.EXTRA_ADDRESS");

            if (!connectingAddresses.contains(address)) {
                return;
            }
            if ("com.tilink.qws.ble.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do until the services are discovered
            } else if ("com.tilink.qws.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The address leaves both sets only if a removal is pending. Otherwise it stays in
                // connectingAddresses, so later broadcasts about reconnecting still reach the
                // listener. onError fires in both cases.
                if (pendingRemoveAddresses.contains(address)) {
                    pendingRemoveAddresses.remove(address);
                    connectingAddresses.remove(address);
                }

                listener.onError(address);
            } else if ("com.tilink.qws.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.w(TAG, "ACTION_GATT_SERVICES_DISCOVERED " + (bleService.hasService(address)));
                // Notifications on both characteristics are turned on before onToggle(true), so
                // replies and state updates can arrive as soon as the listener reacts.
                if (bleService.hasService(address)) {
                    // Set notification to receive data from input characteristics.
                    bleService.setNotificationByUuid(address, BleDeviceFilter.UUID_SERVICE,
                            BleDeviceFilter.UUID_COMMAND, true);
                    bleService.setNotificationByUuid(address, BleDeviceFilter.UUID_SERVICE,
                            BleDeviceFilter.UUID_STATE, true);
                    listener.onToggle(address, true);
                } else {
                    listener.onToggle(address, false);
                }

            } else if ("com.tilink.qws.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                final String uuid = intent.getStringExtra("com.tilink.qws.ble.EXTRA_CHAR");
                final byte[] data = intent
                        .getByteArrayExtra("com.tilink.qws.ble.EXTRA_DATA");

                if (uuid.equals(BleDeviceFilter.UUID_VALUE)) {
                    listener.onValue(address, data[0]);
                } else if (uuid.equals(BleDeviceFilter.UUID_COMMAND)) {
                    // Byte 0 is the command id, and byte 1 equal to 0 means success. For example,
                    // the reply {3, 0, 1} becomes onFlags(address, true, true).
                    switch (data[0]) {
                        case 1:
                            // On a granted reply the service marks the address authorized before
                            // onFlag fires. Later requestAuthority calls then answer from that flag
                            // without sending command 1.
                            if (data[1] == 0) {
                                bleService.setDeviceAuthorized(address);
                            }
                            listener.onFlag(address, data[1] == 0);
                            break;
                        case 2:
                            listener.onSwitch(address, data[1] == 0);
                            break;
                        case 3:
                            listener.onFlags(address, data[1] == 0, data[2] != 0);
                            break;
                        default:
                            Log.w(TAG, "Unhandled cmd=" + data[0]);
                    }
                } else if (uuid.equals(BleDeviceFilter.UUID_STATE)) {
                    BleDeviceState state = new BleDeviceState(data);
                    listener.onState(address, state);
                }
            } else if ("com.tilink.qws.ble.ACTION_READ_RSSI".equals(action)) {
                final int[] data = intent.getIntArrayExtra("com.tilink.qws.ble.EXTRA_DATA");
                // Arrays with fewer than two ints are ignored and cause no callback.
                if (data != null && data.length >= 2) {
                    listener.onRange(address, data[0], data[1]);
                }
            } else if ("com.tilink.qws.ble.ACTION_BLE_ERROR".equals(action)) {
                // When the extras are missing, the error defaults to 999 and the status to 0.
                final int error = intent.getIntExtra("com.tilink.qws.ble.EXTRA_ERROR_REASON", 999);
                final int status = intent.getIntExtra("com.tilink.qws.ble.EXTRA_STATUS", 0);
                listener.onRangeUpdate(address, error, status);
            } else if (ACTION_RM_ADDRESS.equals(action)) {
                // This only marks the address and starts the disconnect. The sets are cleared
                // later, in the ACTION_GATT_DISCONNECTED branch.
                pendingRemoveAddresses.add(address);
                disconnect(address);
            }
        }
    };

    // Manages Bluetooth LE services
    private BluetoothLeService bleService;
    /**
     * Set through setCallback and used without a null check in every callback path.
     */
    private BleDeviceCallback listener;
    private boolean bleSupported;
    /**
     * Addresses this helper reports on. They are added in connect() and removed only after a
     * removal has finished.
     */
    private Set<String> connectingAddresses = new HashSet<>();
    /**
     * Addresses waiting to be dropped once their disconnect is confirmed.
     */
    private Set<String> pendingRemoveAddresses = new HashSet<>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // Passes the result of bleService.initialize() to the listener, which is the first
            // signal that the helper can be used.
            listener.onConnected(bleService.initialize());
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Called only if the service ends unexpectedly, so stop() also clears bleService
            // itself.
            bleService = null;
        }
    };

    private Context context;
    private Handler handler;

    public BleHelper(Context context) {
        this.context = context;
        // A Handler made with no arguments is tied to the constructing thread's Looper, so posted
        // callbacks run on that thread. The helper must therefore be built on a thread that has a
        // Looper.
        handler = new Handler();
        bleSupported = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setCallback(BleDeviceCallback listener) {
        this.listener = listener;
    }

    public boolean start() {
        if (!bleSupported) {
            // When the device has no BLE, nothing is registered or bound, and stop() also returns
            // at once.
            return false;
        }

        // On API 33 and later, the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gattReceiver, BleScanUtils.makeGattIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gattReceiver, BleScanUtils.makeGattIntentFilter());
        }
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    /**
     * Returns false before the service is bound and after stop().
     */
    public boolean isReady() {
        if (bleService == null) {
            Log.e(TAG, "cannot check when service is not bind");
            return false;
        }

        return bleService.isAdapterEnabled();
    }

    public int getConnectionState(String address) {
        // Needs a bound service, because bleService is used without a check.
        return bleService.getConnectionState(address);
    }

    public void stop() {
        if (!bleSupported) {
            return;
        }

        // unregisterReceiver throws if the receiver was never registered, so stop() must follow a
        // start() that returned true.
        context.unregisterReceiver(gattReceiver);
        context.unbindService(serviceConnection);
        bleService = null;
    }

    public boolean connect(final String address, boolean byAuto) {
        Log.i(TAG, "connect() " + address);
        if (bleService == null) {
            Log.e(TAG, "cannot connect when service is not bind");
            return false;
        }

        // The address is added before the connect attempt and stays even if the attempt fails, so
        // its broadcasts are still handled.
        connectingAddresses.add(address);
        return doConnect(address, byAuto);

    }

    public boolean doConnect(final String address, boolean byAuto) {
        // The service result is read as follows: -1 and 2 return false; 1 returns true with
        // nothing else done; 3 returns true and may report that services are ready; any other code
        // is logged and returns true.
        int ret = bleService.connect(context, address, byAuto);
        if (ret == -1) {
            return false;
        }
        switch (ret) {
            case 1:
                break;

            case 2:
                return false;

            case 3:
                // When services were already discovered, onToggle(true) is posted through the
                // handler, so the listener hears it after connect returns.
                if (bleService.isServicesDiscovered(address)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onToggle(address, true);
                        }
                    });
                }
                break;

            default:
                Log.e(TAG, "ERROR! UNHANDLED STATE");
                break;
        }
        return true;
    }

    /**
     * Disconnects the device with the given address.
     */
    public void disconnect(String address) {
        bleService.disconnect(context, address);
    }

    public void broadcastRemoveAddress(String address) {
        // Sent app-wide and handled by the ACTION_RM_ADDRESS branch of gattReceiver, which marks
        // the address and then disconnects it.
        Intent intent = new Intent(ACTION_RM_ADDRESS);
        intent.putExtra("com.tilink.qws.ble.EXTRA_ADDRESS", address);
        context.sendBroadcast(intent);
    }

    public boolean enableNotify(String address) {
        // Always returns true, whatever happens to the send. The same holds for the other send
        // methods below.
        BleScanUtils.sendQueryCommand(bleService, address);
        return true;
    }

    public boolean disableNotify(String address) {
        BleScanUtils.sendResetCommand(bleService, address);
        return true;
    }

    public boolean sendKeys(String address, byte[] keyA, byte[] keyB) {
        // Bytes 0–7 take keyA and bytes 8–15 take keyB. Longer keys are cut to 8 bytes and shorter
        // ones are padded with zeros. For example, a 3-byte keyA leaves data[3..7] at 0. Sent as
        // command 2.
        byte[] data = new byte[16];

        for (int i = 0; i < 8; i++) {
            if (i >= keyA.length) {
                data[i] = 0;
            } else {
                data[i] = keyA[i];
            }
        }

        for (int i = 8; i < 16; i++) {
            if ((i - 8) >= keyB.length) {
                data[i] = 0;
            } else {
                data[i] = keyB[i - 8];
            }
        }

        BleScanUtils.sendBytes(bleService, address, (byte) 2, data);
        return true;
    }

    public boolean requestAuthority(final String address, byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestAuthority() ");
        sb.append(address);

        BoltLogger.e(TAG, sb.toString());

        // An address that is already authorized gets onFlag(true), posted through the handler, and
        // nothing is sent to the device.
        if (bleService.isDeviceAuthorized(address)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFlag(address, true);
                }
            });
        } else {
            // Only the first 8 bytes are filled from the input, and bytes 8–15 always stay zero.
            // Sent as command 1, whose reply is handled in gattReceiver.
            byte[] data = new byte[16];

            for (int i = 0; i < 8; i++) {
                if (i >= bytes.length) {
                    data[i] = 0;
                } else {
                    data[i] = bytes[i];
                }
            }

            BleScanUtils.sendBytes(bleService, address, (byte) 1, data);
        }

        return true;
    }

    public boolean setFlagCommand(String address, boolean newValue) {
        byte[] data = new byte[1];
        if (newValue) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        // Command 3 carries 1 or 0 here. sendModeCommand uses the same command id with the value
        // 2.
        BleScanUtils.sendBytes(bleService, address, (byte) 3, data);
        return true;
    }

    public boolean sendModeCommand(String address) {
        BleScanUtils.sendBytes(bleService, address, (byte) 3, new byte[]{2});
        return true;
    }

    public boolean sendCommand4(String address, boolean newValue) {
        byte[] data = new byte[1];
        if (newValue) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        BleScanUtils.sendBytes(bleService, address, (byte) 4, data);
        return true;
    }

    public boolean sendCommand5(String address, boolean newValue) {
        byte[] data = new byte[1];
        if (newValue) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        BleScanUtils.sendBytes(bleService, address, (byte) 5, data);
        return true;
    }

    public boolean sendPair(String address, byte[] bytes, byte[] receiveIdentityKey) {
        // Only byte 0 of each array is sent, so empty arrays throw ArrayIndexOutOfBoundsException.
        byte[] data = new byte[]{bytes[0], receiveIdentityKey[0]};
        BleScanUtils.sendBytes(bleService, address, (byte) 6, data);
        return true;
    }

    public boolean sendCommand7(String address) {
        // Commands 7 and 16 send a null payload, while command 9 sends a single zero byte.
        BleScanUtils.sendBytes(bleService, address, (byte)7, null);
        return true;
    }

    public boolean sendCommand9(String address) {
        BleScanUtils.sendBytes(bleService, address, (byte)9, new byte[]{0});
        return true;
    }

    public boolean sendCommand16(String address) {
        BleScanUtils.sendBytes(bleService, address, (byte)16, null);
        return true;
    }
}
