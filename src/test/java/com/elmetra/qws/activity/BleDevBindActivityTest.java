package com.elmetra.qws.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elmetra.qws.api.BleDeviceFilter;
import com.elmetra.qws.contacts.BluetoothHelper;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.service.BluetoothLeService;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.submarine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding a BLE lock: the adapter of Robolectric's shadows plays the lock. It advertises the lock
 * service, accepts the connection, offers the service and answers the app's commands the way the
 * bind screen expects; the bound lock is then kept with its name and password.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevBindActivityTest {
    private static final String MAC = "AA:BB:CC:00:13:01";
    private BoltApplication app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = BoltApplication.getInstance();
        Field helper = BluetoothHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        Field storage = AppStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        // the bound service, as the system would start it for bindService
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
    }

    /** The scan record of a lock: its 16-bit service UUID (little-endian) and padding. */
    private static byte[] advertisement(int uuid16) {
        byte[] record = new byte[31];
        record[0] = 3;
        record[1] = 0x02;
        record[2] = (byte) uuid16;
        record[3] = (byte) (uuid16 >> 8);
        return record;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ch);
        return ch;
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The shadow completes a read or write inside the call that makes it; a lock answers later,
     * as the app's request queue expects, so the answers are posted.
     */
    private static void answerLater(ShadowBluetoothGatt lockSide) {
        final BluetoothGattCallback app = lockSide.getGattCallback();
        final Handler main = new Handler(Looper.getMainLooper());
        lockSide.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final int status) {
                main.post(() -> app.onCharacteristicRead(gatt, ch, status));
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final int status) {
                main.post(() -> app.onCharacteristicWrite(gatt, ch, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(gatt, ch);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, rssi, status);
            }
        });
    }

    /** The lock sends a notification on the characteristic. */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte... value) {
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle(100);
    }

    @Test
    public void lockFoundByTheScanIsBoundAndKept() {
        BleDevBindActivity activity = Robolectric.buildActivity(BleDevBindActivity.class).setup().get();
        idle(100);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        assertNotNull("scanning", scan);

        // another device first, then the lock; the best lock is picked after two seconds
        BluetoothDevice lock = adapter.getRemoteDevice(MAC);
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:00:13:02"), -40, advertisement(0x180f));
        scan.onLeScan(lock, -60, advertisement(0xa7c0));
        idle(2100);
        List<BluetoothGatt> gatts = shadowOf(lock).getBluetoothGatts();
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        ShadowBluetoothGatt lockSide = shadowOf(gatt);
        answerLater(lockSide);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleDeviceFilter.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = characteristic(service, BleDeviceFilter.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic state = characteristic(service, BleDeviceFilter.STATE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic value = characteristic(service, BleDeviceFilter.VALUE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        state.setValue(new byte[15]);
        lockSide.addDiscoverableService(service);
        lockSide.notifyConnection(MAC);
        idle(700);

        // services found: the app reads the state; the lock says it is not bound yet
        notify(gatt, value, (byte) 0);
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutWaitAffirm).getVisibility());
        assertArrayEquals(new byte[]{9, 0}, lockSide.getLatestWrittenBytes());

        // the rider confirms on the bike: the app sends the old (zero) and a new password
        notify(gatt, value, (byte) 2);
        byte[] keys = lockSide.getLatestWrittenBytes();
        assertEquals(17, keys.length);
        assertEquals(2, keys[0]);
        assertArrayEquals(new byte[8], Arrays.copyOfRange(keys, 1, 9));
        byte[] password = Arrays.copyOfRange(keys, 9, 17);
        notify(gatt, command, (byte) 2, (byte) 0);

        // the lock asks for authority with the new password and grants it
        notify(gatt, value, (byte) 1);
        byte[] auth = lockSide.getLatestWrittenBytes();
        assertEquals(1, auth[0]);
        assertArrayEquals(password, Arrays.copyOfRange(auth, 1, 9));
        notify(gatt, command, (byte) 1, (byte) 0);

        assertTrue(activity.isFinishing());
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleDevInfoActivity.class.getName(), info.getComponent().getClassName());
        BleDevInfoActivity infoScreen = Robolectric.buildActivity(BleDevInfoActivity.class, info).setup().get();
        ((EditText) infoScreen.findViewById(R.id.etBleDevname)).setText("Blue lock");
        infoScreen.findViewById(R.id.btnSubmit).performClick();
        infoScreen.findViewById(R.id.btnConfirm).performClick();

        List<BleDevModel> bound = app.getBleDevList();
        assertEquals(1, bound.size());
        assertEquals(MAC, bound.get(0).macAddress);
        assertEquals("Blue lock", bound.get(0).name);
        assertArrayEquals(password, bound.get(0).password);
        assertEquals(MAC, app.getCurrentBleDev().macAddress);
    }
}
