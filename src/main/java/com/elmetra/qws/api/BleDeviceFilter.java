package com.elmetra.qws.api;

/**
 * GATT UUIDs of the BLE lock, as text. A lock is recognised by its advertised 16-bit service UUID
 * (StringHasher: lower-case hex, as BleScanUtils.parseScanRecord reads it; the full UUIDs put the
 * short ones on the Bluetooth base UUID). One service carries the characteristics: commands are
 * written to and answered on the command characteristic, the state is read or notified on the state
 * characteristic, a reset is read from the reset characteristic and single values are notified on
 * the value characteristic. The lock itself is a stand-in, so these are the app's own values.
 */
public class BleDeviceFilter {
    public static final String SERVICE_UUID = "0000a7c0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARACTERISTIC_UUID = "0000a7c1-0000-1000-8000-00805f9b34fb";
    public static final String STATE_CHARACTERISTIC_UUID = "0000a7c2-0000-1000-8000-00805f9b34fb";
    public static final String RESET_CHARACTERISTIC_UUID = "0000a7c3-0000-1000-8000-00805f9b34fb";
    public static final String VALUE_CHARACTERISTIC_UUID = "0000a7c4-0000-1000-8000-00805f9b34fb";

    public static final String StringHasher = "a7c0";

    public static final String UUID_SERVICE = SERVICE_UUID;
    public static final String UUID_COMMAND = WRITE_CHARACTERISTIC_UUID;
    public static final String UUID_STATE = STATE_CHARACTERISTIC_UUID;
    public static final String UUID_VALUE = VALUE_CHARACTERISTIC_UUID;
}
