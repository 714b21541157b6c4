/*
 * Turns one bike usage detail record into display strings for a ride. When the record reports
 * isPath(), the constructor parses its msg text as a JSON object and fills every field once. For
 * other records, or when msg is not valid JSON, every display field stays null. getTime and
 * getTimeUnit split one duration in seconds into a number and a matching unit, so callers should
 * pass them the same value. The getters only return what the constructor stored.
 */
package com.elmetra.qws.model.viewmodel;

import com.elmetra.qws.model.bike.BikeUsageDetailsModel;
import com.elmetra.qws.utils.DecimalUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BikeUsageViewModel {

    private String begintime, endtime;
    private String pathStart, pathEnd;
    private String driveTime, driveTimeUnit, distance;
    private String speed, topSpeed, overspeedDistance;
    BikeUsageDetailsModel.BikeUsageDetailModel mBikeUsageModel;
	
	public BikeUsageViewModel(BikeUsageDetailsModel.BikeUsageDetailModel model){
		mBikeUsageModel = model;
		if(mBikeUsageModel.isPath()){
			JSONObject msg;
			try {
				// If msg is not valid JSON this throws before any field is set. The opt reads
				// below never throw on missing keys: they return "" for strings, 0 for ints and
				// NaN for doubles.
				msg = new JSONObject(model.msg);
				begintime = msg.optString("begintime");
				endtime = msg.optString("endtime");
				pathStart = msg.optString("road");
				pathEnd = msg.optString("area");
				distance = msg.optString("distance");//骑行距离
				// time is treated as seconds. A missing key gives 0, which is shown as "0" with
				// unit 秒.
				int time = msg.optInt("time");
				driveTime = getTime(time);
				driveTimeUnit = getTimeUnit(time);
				speed = String.valueOf(DecimalUtils.round(msg.optDouble("speed"), 1));
				// The raw maxspeed text gets "km" appended, so a missing key leaves just "km".
				topSpeed =  msg.optString("maxspeed") + "km";//最高车速
				overspeedDistance = msg.optString("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Below 60 this returns the raw count. Below 3600 it divides by 60, and otherwise by 3600,
	 * formatting with pattern #.#. For example, 90 gives 1.5 minutes and 5400 gives 1.5 hours,
	 * told apart only by getTimeUnit. Negative values take the first branch.
	 */
	public static String getTime(int time){
		if(time<60){
			return String.valueOf(time);
		}else{
			if(time<3600){
				return DecimalUtils.format(time/60f, "#.#");
			}else{
				return DecimalUtils.format((time/60f/60f), "#.#");
			}
		}
	}
	
	/**
	 * Uses the same thresholds as getTime so the unit matches its number: 59 is 秒, 60 to 3599 is
	 * 分钟, and 3600 and up is 小时.
	 */
	public static String getTimeUnit(int time){
		if(time<60){
			return "秒";
		}else{
			if(time<3600){
				return "分钟";
			}else{
				return "小时";
			}
		}
	}

	public String getBegintime() {
		return begintime;
	}

	public String getEndtime() {
		return endtime;
	}

	public String getPathStart() {
		return pathStart;
	}

	public String getPathEnd() {
		return pathEnd;
	}

	public String getDriveTime() {
		return driveTime;
	}

	public String getDriveTimeUnit() {
		return driveTimeUnit;
	}

	public String getDistance() {
		return distance;
	}

	public String getSpeed() {
		return speed;
	}

	public String getTopSpeed() {
		return topSpeed;
	}

	public String getOverspeedDistance() {
		return overspeedDistance;
	}

	public BikeUsageDetailsModel.BikeUsageDetailModel getmBikeUsageModel() {
		return mBikeUsageModel;
	}
	
}
