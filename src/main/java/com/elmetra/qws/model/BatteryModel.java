/*
 * Carries a battery charge fraction and an expected range, and picks an error message, a gauge
 * icon and a card background from the charge.
 */
package com.elmetra.qws.model;

import com.elmetra.submarine.R;

public class BatteryModel {
    public float soc;// 电池百分比 0 不可 -1未检测到电池
    public float expecteddistance;// 预计续航

    public static BatteryModel getDefalutBatteryModel() {
        BatteryModel m = new BatteryModel();
        // A full charge by default means getSocIcon shows the top icon and getSocErrorInfo returns
        // null.
        m.soc = 1;
        m.expecteddistance = 0;
        return m;
    }

    public String getSocErrorInfo() {
        if (soc == -1) {
            return "未检测到电瓶";
        } else if (soc == 0) {
            return "电量无法计算";
        } else {
            return null;
        }
    }

    public int getSocIcon() {
        // Buckets by upper bound: 0 or below is empty, then steps of 0.1 up to 0.8, then (0.8,
        // 0.95], then anything higher; for example, 0.25 gives ic_battery_3.
        if (soc <= 0) {
            return R.drawable.ic_battery_0;
        } else if (soc <= 0.1F) {
            return R.drawable.ic_battery_1;
        } else if (soc <= 0.2F) {
            return R.drawable.ic_battery_2;
        } else if (soc <= 0.3F) {
            return R.drawable.ic_battery_3;
        } else if (soc <= 0.4F) {
            return R.drawable.ic_battery_4;
        } else if (soc <= 0.5F) {
            return R.drawable.ic_battery_5;
        } else if (soc <= 0.6F) {
            return R.drawable.ic_battery_6;
        } else if (soc <= 0.7F) {
            return R.drawable.ic_battery_7;
        } else if (soc <= 0.8F) {
            return R.drawable.ic_battery_8;
        } else if (soc <= 0.95F) {
            return R.drawable.ic_battery_9;
        } else {
            return R.drawable.ic_battery_10;
        }
    }

    public int getSocBgIcon() {
        // Only a positive charge of at most 0.1 switches the card background; 0 and -1 keep the
        // normal one.
        if (soc <= 0.1F && soc > 0) {//临界值
            return R.drawable.icon_card_heigh;
        } else {
            return R.drawable.icon_card_normal;
        }
    }

    public int getExpecteddistance() {
        // Truncates toward zero, so 12.9 becomes 12.
        return (int) this.expecteddistance;
    }

}
