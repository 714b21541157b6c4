/*
 * Pairs a bike id with its position in the bike order, as a small mutable value built with both
 * fields.
 */
package com.elmetra.qws.model.bike;

public class BikeSeq {
	private int bike_id;
	private int bike_seq;
	
	public BikeSeq(int bike_id , int bike_seq){
		this.bike_id = bike_id;
		this.bike_seq = bike_seq;
	}
	public int getBike_id() {
		return bike_id;
	}
	public void setBike_id(int bike_id) {
		this.bike_id = bike_id;
	}
	public int getBike_seq() {
		return bike_seq;
	}
	public void setBike_seq(int bike_seq) {
		this.bike_seq = bike_seq;
	}
	
	
}
