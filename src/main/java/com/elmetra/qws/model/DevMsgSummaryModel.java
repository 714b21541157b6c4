/*
 * Wraps the per-day usage summaries for a device. Each entry carries a day string plus time,
 * distance, speed and alert count, and formats them for display. length treats a missing array as
 * empty.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DecimalUtils;

import java.text.ParseException;
import java.util.Calendar;

public class DevMsgSummaryModel {
	public final static String TAG = "DevMsgSummaryModel";
	public DevMsgSummary[] usagesummary;

	public static class DevMsgSummary {
		public String day;
		public int time;
		public float distance;
		public float speed;
		public String alertcount;
		@JSONField(serialize=false)
		public Calendar getCalendar(){
			// Returns null and logs the error when day is not a yyyy-MM-dd date, so callers must
			// check for null.
			Calendar calendar = null;
			try {
				calendar = Calendar.getInstance();
				calendar.setTime(DateUtils.parseDate(day, "yyyy-MM-dd"));
			} catch (ParseException e) {
				BoltLogger.error(TAG, e);
				calendar = null;
			}
			return calendar;
		}
		
		@JSONField(serialize=false)
		public String showDistance(){
			// Uses a one-optional-decimal pattern with a km suffix; showSpeed formats speed the
			// same way with km/h.
			return DecimalUtils.format(distance, "#.#") + "km";
		}
		
		@JSONField(serialize=false)
		public String showSpeed(){
			return DecimalUtils.format(speed, "#.#")+"km/h";
		}
		
		@JSONField(serialize=false)
		public String showAlertCount(){
			return alertcount+"次";
		}
	}

	@JSONField(serialize = false)
	public int length() {
		return usagesummary == null ? 0 : usagesummary.length;
	}
}
