/*
 * Plain public fields for a lost-bike report: an id, coordinates, time, place text and contact
 * details.
 */
package com.elmetra.qws.params;

/**
 * 挂失车辆的实体
 */
public class ReportBikeLostParams {
	
	public int lostid;
	public double lostlongi, lostlati;
	public String losttime, lostlocdesc, phonenum, contact;

}
