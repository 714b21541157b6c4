/*
 * Holds plain public fields for one order: two dates, an id, a device name and a boolean state.
 */
package com.elmetra.qws.model.server;

public class ServerOrderModel {
	public String orderDate, id, devName, serverLastDate;
	public boolean state;
}
