/*
 * Declares the listener methods that deliver device events keyed by address: flags, toggles, range
 * and value readings, parsed state objects, connection results and errors.
 */
package com.elmetra.qws.utils;

public interface BleDeviceCallback {
	public void onFlag(String address, boolean flag);
	public void onToggle(String address, boolean on);
	public void onRangeUpdate(String address, int id, int value);
	public void onConnected(boolean successful);
	public void onFlags(String address,boolean first, boolean second);
	public void onState(String address, BleDeviceState state);
	public void onRange(String address, int value, int counter);
	public void onValue(String address, int value);
	public void onSwitch(String address, boolean on);
	public void onError(String address);
}
