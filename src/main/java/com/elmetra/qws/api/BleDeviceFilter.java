package com.elmetra.qws.api;

/**
 * GATT UUIDs of the BLE lock, as text. A lock is recognised by its advertised service UUID
 * (StringHasher, lower case). One service carries the characteristics: commands are written to
 * and answered on the command characteristic, the state is read or notified on the state
 * characteristic, a reset is read from the reset characteristic and single values are notified on
 * the value characteristic. The lock itself is a stand-in, so these are the app's own values.
 */
public class BleDeviceFilter {
    public static final String SERVICE_UUID = "8f3a0001-2c4b-4d8e-9a61-5b7c2e9d4f10";
    public static final String WRITE_CHARACTERISTIC_UUID = "8f3a0002-2c4b-4d8e-9a61-5b7c2e9d4f10";
    public static final String STATE_CHARACTERISTIC_UUID = "8f3a0003-2c4b-4d8e-9a61-5b7c2e9d4f10";
    public static final String RESET_CHARACTERISTIC_UUID = "8f3a0004-2c4b-4d8e-9a61-5b7c2e9d4f10";
    public static final String VALUE_CHARACTERISTIC_UUID = "8f3a0005-2c4b-4d8e-9a61-5b7c2e9d4f10";

    public static final String StringHasher = SERVICE_UUID;

    public static final String UUID_SERVICE = SERVICE_UUID;
    public static final String UUID_COMMAND = WRITE_CHARACTERISTIC_UUID;
    public static final String UUID_STATE = STATE_CHARACTERISTIC_UUID;
    public static final String UUID_VALUE = VALUE_CHARACTERISTIC_UUID;
}
