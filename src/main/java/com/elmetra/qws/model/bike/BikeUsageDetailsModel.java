/*
 * Holds the list of usage-detail entries for a vehicle and sorts each entry by its type code and
 * message text. Callers loop over devmsg using size() as a count that also works on a null array.
 * For each entry they ask whether it is a path record, an abnormal warning or inside a time
 * window, or get a vibration text for display. The helper methods carry serialize=false, so
 * fastjson writes only the data fields.
 */
package com.elmetra.qws.model.bike;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 车辆使用详情, 即车辆使用情况中描述文字
 *
 */
public class BikeUsageDetailsModel{

    public BikeUsageDetailModel[] devmsg; //使用详情描述文字

    @JSONField(serialize = false)
    public int size(){
        return devmsg == null ? 0 : devmsg.length;
    }

    /**
     * 详情描述文字
     */
    public static class BikeUsageDetailModel implements Serializable{

        public String type;  //数据简要类型
        public String title;//类型描述
        public String msg; //详细描述
        public String ts; //时间戳

        @JSONField(serialize = false)
        public boolean isPath(){
            // isPath accepts both "50" and "51", while isNormalPath below accepts only "50".
            return "50".equals(type) || "51".equals(type);
        }

        @JSONField(serialize = false)
        public boolean inTime(String startTime, String endTime){
            // Compares ts as strings and excludes both bounds, so a ts equal to startTime gives
            // false. This follows time order only when all three strings share one fixed-width
            // format.
            return ts.compareTo(startTime) > 0 && ts.compareTo(endTime) < 0;
        }

        @JSONField(serialize = false)
        public String showVibrationDesc(){
            // The checks run in the order 10, 20, 30 on substrings, so a msg holding both "10" and
            // "30" gets the mild text. Any other msg, including null, is returned unchanged.
            if(msg != null && msg.contains("10")){
                return "车辆轻微震动";
            }else if(msg != null && msg.contains("20")){
                return "车辆中等震动";
            }else if(msg != null && msg.contains("30")){
                return "车辆严重震动";
            }

            return msg;
        }



        /**
         * 是否为正常的轨迹描述报警
         */
        @JSONField(serialize = false)
        public boolean isNormalPath(){
            return "50".equals(type);
        }


        @JSONField(serialize = false)
        public boolean isAbNormalWarn(){
            // Type "01" counts only when msg contains "30". Types 05, 07, 09, 10, 11 and 12 count
            // whatever msg holds.
            return ("01".equals(type) && msg != null && msg.contains("30")) || "05".equals(type)
                    || "11".equals(type) || "09".equals(type) || "10".equals(type) || "12".equals(type) || "07".equals(type);
        }

        @Override
        public String toString() {

            return type + " " + title + " " + msg + " " +ts;
        }
    }
}
