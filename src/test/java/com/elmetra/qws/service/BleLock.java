package com.elmetra.qws.service;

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

import com.elmetra.qws.api.BleDeviceFilter;
import com.elmetra.qws.contacts.BluetoothHelper;
import com.elmetra.qws.contacts.SettingsManager;
import com.elmetra.qws.utils.AppStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A BLE lock played through Robolectric's Bluetooth shadows: it advertises the lock service,
 * accepts the connection the app opens, offers the service and sends what a test makes it send;
 * {@link #written()} is the last command the app wrote to it.
 */
public class BleLock {
    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt lockSide;
    public BluetoothGattCharacteristic command, state, value;

    /**
     * A phone with Bluetooth LE, its adapter on or off, the app's singletons that keep a context
     * dropped, and the app's Bluetooth service ready to be bound as the system would start it.
     */
    public static BluetoothAdapter preparePhone(boolean adapterOn) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{BluetoothHelper.class, AppStorage.class, SettingsManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapterOn) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        return adapter;
    }

    public BleLock(BluetoothAdapter adapter, String mac) {
        device = adapter.getRemoteDevice(mac);
    }

    /** A scan record with the 16-bit service UUID (little-endian) and padding. */
    public static byte[] advertisement(int uuid16) {
        byte[] record = new byte[31];
        record[0] = 3;
        record[1] = 0x02;
        record[2] = (byte) uuid16;
        record[3] = (byte) (uuid16 >> 8);
        return record;
    }

    public static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ch);
        return ch;
    }

    /** Takes the one connection the app opened, offers the lock service and connects. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(1, gatts.size());
        gatt = gatts.get(0);
        lockSide = shadowOf(gatt);
        answerLater();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleDeviceFilter.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = characteristic(service, BleDeviceFilter.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        state = characteristic(service, BleDeviceFilter.STATE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, BleDeviceFilter.RESET_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{0});
        value = characteristic(service, BleDeviceFilter.VALUE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        state.setValue(new byte[15]);
        lockSide.addDiscoverableService(service);
        lockSide.notifyConnection(device.getAddress());
        idle(700);
    }

    /**
     * The shadow completes a read or write inside the call that makes it; a lock answers later,
     * as the app's request queue expects, so the answers are posted.
     */
    private void answerLater() {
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
    public void send(BluetoothGattCharacteristic ch, byte... bytes) {
        ch.setValue(bytes);
        lockSide.getGattCallback().onCharacteristicChanged(gatt, ch);
        idle(100);
    }

    public byte[] written() {
        return lockSide.getLatestWrittenBytes();
    }

    /** The signal strength the app reads while connected. */
    public void setRssi(int rssi) {
        lockSide.setRssi(rssi);
    }
}
