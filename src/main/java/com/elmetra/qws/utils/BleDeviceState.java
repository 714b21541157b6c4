/*
 * Decodes a raw status byte array into two flags, an error code, a voltage and a counter, all
 * computed once in the constructor and exposed through getters. Voltage and counter are read
 * little-endian through readHex. If either parse fails, that field is set to zero and every byte
 * is logged.
 */
package com.elmetra.qws.utils;

public class BleDeviceState {

	boolean firstFlag;
	boolean secondFlag;
	int errorCode;
	float voltage;
	int counter;

	/**
	 * Needs at least 15 bytes because index 14 is read. Any nonzero byte at index 0 or 1 sets the
	 * matching flag.
	 */
	public BleDeviceState(byte[] data) {

		firstFlag = (data[0] != 0) ? true : false;
		secondFlag = (data[1] != 0) ? true : false;
		// Big-endian: byte 13 = 0x01 and byte 14 = 0x02 give 0x0102 = 258.
		errorCode = (data[13] & 0xFF) << 8 | (data[14] & 0xFF);
		try {
			// Bytes 2 and 3 = 0x2C, 0x01 give "012c" = 300, which divided by 100 is 3.0.
			voltage = (float) Integer.parseInt(readHex(data, 2, 2), 16) / 100;
		} catch (NumberFormatException e) {
			voltage = 0;
			BoltLogger.error("QwsBleDeviceState", e);
			for (int i = 0; i < data.length; i++) {
				BoltLogger.error("QwsBleDeviceState", "" + data[i]);
			}
		}
		try {
			counter = Integer.parseInt(readHex(data, 4, 2), 16);
		} catch (NumberFormatException e) {
			counter = 0;
			BoltLogger.error("QwsBleDeviceState", e);
			for (int i = 0; i < data.length; i++) {
				BoltLogger.error("QwsBleDeviceState", "" + data[i]);
			}
		}
	}

	/**
	 * Walks from the highest index down to start and writes two lowercase hex digits per byte, so
	 * multi-byte values come out little-endian.
	 */
	public static String readHex(byte[] data, int start, int len) {
		StringBuilder sb = new StringBuilder("");
		for (int i = start + len - 1; i >= start; --i) {
			String m = Integer.toHexString(data[i] & 0xFF);
			if (m.length() < 2) {
				sb.append(0);
			}
			sb.append(m);
		}

		return sb.toString();
	}

	public boolean getFirstFlag() {
		return firstFlag;
	}

	public boolean getSecondFlag() {
		return secondFlag;
	}

	public float getVoltage() {
		return voltage;
	}

	public int getCounter() {
		return counter;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
