/*
 * Holds per-day usage summaries for a vehicle and turns their raw numbers into display text.
 * getSummaryCalendar parses the day string into a Calendar, and the show methods add units to
 * distance, speed and the two counts.
 */
package com.elmetra.qws.model.bike;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DecimalUtils;

import java.text.ParseException;
import java.util.Calendar;

/**
 * 车辆使用情况
 *
 */
public class BikeUsageSummarysModel {
    public static final String TAG = "BikeUsageSummarysModel";

    public BikeUsageSummaryModel[] usage_summary; //使用情况概要

    public int size(){
        return usage_summary == null ? 0 : usage_summary.length;
    }

    public static class BikeUsageSummaryModel{

        public String day; //日期
        public float speed;	//车辆数度
        public float distance; //骑行距离
        public int time;	//骑行时长
        public int ride_count; //骑行次数
        public int alert_count; //告警次数

        @JSONField(serialize = false)
        public Calendar getSummaryCalendar(){
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils.parseDate(day, "yyyy-MM-dd"));
                return calendar;
            } catch (ParseException e) {
                // A parse failure is logged under TAG and the method returns null, so callers must
                // check the result.
                BoltLogger.error(TAG, e);
            }

            return null;
        }

        public String showDistance(){
            // Formatting goes through DecimalUtils with the pattern "#.#", and this method only
            // adds the km suffix. showSpeed below works the same way with km/h.
            return DecimalUtils.formatDecimal(distance, "#.#") + "km";
        }

        public String showSpeed(){
            return DecimalUtils.formatDecimal(speed, "#.#") + "km/h";
        }

        public String showAlertCount(){
            return  alert_count + "次";
        }

        public String showRideCount(){
            return ride_count + "次";
        }
    }
}
