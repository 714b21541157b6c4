/*
 * Holds the vehicle-tracking history as FindLostModel records. Each record has a numeric type
 * code, a timestamp string, a description and optional picture file names. Records derive display
 * values from these fields: the date part of the timestamp, a long date with weekday, and a
 * drawable chosen by the type code. size and pictureSize treat a null array as empty.
 */
package com.elmetra.qws.model;

import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

/**
 * 追车记录
 */

public class FindLostRecordModel {
    public FindLostModel[] findlost;

    /**
     *1：打开 ACC
     * 2：关闭 ACC
     * 3：抬起位置
     * 4：围栏外位置
     * 5：开始寻车
     * 6：结束寻车
     * 7：已失效位置
     * 9: 移除电池
     */
    public static class FindLostModel {

        //开ACC
        public final static int TYPE_OPEN_ACC = 1;
        //关闭ACC
        public final static int TYPE_CLOSE_ACC = 2;
        //地点位置
        public final static int TYPE_LOCATION = 3;
        //围栏预警
        public final static int TYPE_CUSTOME = 4;
        //开始寻车
        public final static int TYPE_START_FIND = 5;
        //结束寻车
        public final static int TYPE_FINISH_FIND = 6;
        //失效位置
        public final static int TYPE_LOST_LOCATION = 7;
        //移除电池
        public final static int TYPE_RM_BATTERY = 9;
        //客户端
        public final static int TYPE_CLIENT = -1;

        public int findlostid;//int 是 事件ID
        public String time;//string 是 事件时间
        public int type;//int 是 事件类型 1：打开 ACC 2：关闭 ACC 3：抬起位置 4：围栏外位置 5：开始寻车 6：结束寻车
        public String desc;//string 是 内容描述
        public String[] picture;//array 否 图片文件名（上传多张）

        //天
        public String getDay() {
            // Takes the first ten characters, the yyyy-MM-dd part of a yyyy-MM-dd HH:mm:ss time. A
            // shorter or null time throws.
            return time.substring(0, 10);
        }

        //星期几
        public String showDay() throws ParseException {
            // Parse failures reach the caller as ParseException. The EEEE pattern prints the full
            // weekday name in the default locale.
            Date date = DateUtils.parseDate(time, "yyyy-MM-dd HH:mm:ss");
            return DateUtils.formatDate(date, "yyyy年MM月dd日 EEEE");
        }

        public String getPicture(int i) {
            // Returns null instead of throwing when there is no picture array or i is at or past
            // its end. With two pictures, getPicture(2) is null.
            return picture != null && picture.length > i ? picture[i] : null;
        }

        public int pictureSize() {
            return picture == null ? 0 : picture.length;
        }

        //根据事件类型获取事件图标
        public int getTypeIcon() {
            // Both ACC codes share one icon. Each other branch matches exactly one code, so the
            // order of the tests does not change the result.
            if (TYPE_OPEN_ACC == type || TYPE_CLOSE_ACC == type) {
                return R.drawable.ic_warn_acc_small;
            } else if (TYPE_LOST_LOCATION == type) {
                return R.drawable.ic_warn_location;
            } else if (TYPE_CUSTOME == type) {
                return R.drawable.ic_warn_custom;
            } else if (TYPE_START_FIND == type) {
                return R.drawable.ic_record_find;
            } else if (TYPE_FINISH_FIND == type) {
                return R.drawable.ic_record_finish;
            } else if (TYPE_LOCATION == type) {
                return R.drawable.ic_location2;
            } else if (TYPE_RM_BATTERY == type) {
                return R.drawable.ic_warn_remove_battery_small;
            }
            // Unmapped codes, among them TYPE_CLIENT (-1) and 8, return 0, which is never a valid
            // Android resource id.
            return 0;
        }

        @Override
        public String toString() {
            return "FindLostModel{" +
                    "findlostid=" + findlostid +
                    ", time='" + time + '\'' +
                    ", type=" + type +
                    ", desc='" + desc + '\'' +
                    ", picture=" + Arrays.toString(picture) +
                    '}';
        }
    }

    //追车记录数量
    public int size() {
        // A null findlost array counts as no records.
        return findlost == null ? 0 : findlost.length;
    }
}
