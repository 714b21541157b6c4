/*
 * Helpers for talking to a BLE device through BluetoothLeService and for reading advertisement
 * data. Commands go out as a single write to one characteristic. State query and reset are issued
 * as reads of their own characteristics. parseScanRecord walks the length-prefixed advertising
 * fields and keeps only a 16-bit service UUID and the local name.
 */
package com.elmetra.qws.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elmetra.qws.api.BleDeviceFilter;
import com.elmetra.qws.service.BluetoothLeService;

@Deprecated
public class BleScanUtils {

	public static String TAG = "QwsBLEUtils";

	/**
	 * 写命令：首字节为命令，其后为数据
	 */
	public static void sendBytes(BluetoothLeService service,
			String address, byte byte1, byte[] byte3) {
		// A null payload sends only the command byte; otherwise the payload follows it, so 0x05
		// with {1, 2} becomes {0x05, 1, 2}.
		final int len = byte3 == null ? 1 : byte3.length + 1;
		byte[] sends = new byte[len];
		sends[0] = byte1;
		for (int i = 0; byte3 != null && i < byte3.length; i++)
			sends[i + 1] = byte3[i];

		service.writeCharacteristicByUuid(address,
				BleDeviceFilter.SERVICE_UUID, BleDeviceFilter.WRITE_CHARACTERISTIC_UUID,
				sends);
	}

	/**
	 * 执行状态查询命令
	 */
	public static void sendQueryCommand(BluetoothLeService service,
			String address) {
		service.readCharacteristicByUuid(address,
				BleDeviceFilter.SERVICE_UUID,
				BleDeviceFilter.STATE_CHARACTERISTIC_UUID);
	}

	/**
	 * 执行设备重置命令
	 */
	public static void sendResetCommand(BluetoothLeService service,
			String address) {
		// Reset is triggered by reading the reset characteristic, not by writing to it.
		service.readCharacteristicByUuid(address,
				BleDeviceFilter.SERVICE_UUID,
				BleDeviceFilter.RESET_CHARACTERISTIC_UUID);
	}

	/**
	 * Gathers the connection, service discovery, data, RSSI and address-removal actions into one
	 * filter for registering a receiver.
	 */
	public static IntentFilter makeGattIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tilink.qws.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tilink.qws.ble.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.tilink.qws.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tilink.qws.ble.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.tilink.qws.ble.ACTION_READ_RSSI");
		intentFilter.addAction("ACTION_RM_ADDRESS");
		return intentFilter;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean isBleSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Returns null, not an empty string, for null or empty input.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder("");
		if (bytes != null && bytes.length > 0) {
			for (int i = 0; i < bytes.length; ++i) {
				String m = Integer.toHexString(bytes[i] & 0xFF);
				if (m.length() < 2) {
					sb.append(0);
				}
				sb.append(m);
			}
		} else {
			return null;
		}

		return sb.toString();
	}

	/**
	 * 对Scan数据进行解析
	 */
	public static ScanInfo parseScanRecord(byte[] scanRecord) {
		ScanInfo scanInfo = new ScanInfo();
		// A null record throws NullPointerException here, because this line runs before the try
		// block.
		Log.v(TAG, "parseScanRecord:" + scanRecord.length + "--"
				+ bytesToHex(scanRecord));

		int packetLength = scanRecord.length;

		int startByte = 0;

		try {
			while (startByte < packetLength) {
				// Each field is laid out as [length][type][length-1 data bytes], and the length
				// counts the type byte.
				final int length = scanRecord[startByte] & 0xff;

				// Stops at a zero length, or when the field's last index (startByte + length) is
				// not below packetLength - 1.
				if (length == 0 || startByte + length + 1 >= packetLength)
					break;
				final int fieldName = scanRecord[startByte + 1];

				switch (fieldName) {
					case 0x02: {

						// The UUID is little-endian, so 0x0F, 0x18 give "180f". The mask drops
						// sign bits carried in from the shifted high byte. A later 0x02 field
						// overwrites an earlier one.
						int content = (scanRecord[startByte + 2] & 0xff)
								+ (scanRecord[startByte + 3] << 8);
						content = content & 0xffff;

						scanInfo.uuid = Integer.toHexString(content);

						break;
					}
					case 0x09: {
						// The length-1 data bytes are decoded with the platform default charset.
						final byte[] nameBytes = new byte[length - 1];

						for (int i = 0; i < nameBytes.length; i++)
							nameBytes[i] = scanRecord[startByte + 2 + i];

						final String name = new String(nameBytes);

						scanInfo.name = name;

						break;
					}
				}

				startByte += length + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scanInfo;
	}

	/**
	 * 扫描记录中的UUID和device name
	 */
	public static class ScanInfo {
		public String uuid;
		public String name;

		@Override
		public String toString() {
			return "uuid:" + uuid + ",name:" + name;
		}
	}

}
