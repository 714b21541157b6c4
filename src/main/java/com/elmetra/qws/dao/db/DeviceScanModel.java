/*
 * Stored result of a device scan, keyed by devid. It also supplies two display helpers: a "days
 * ago" suffix and a colour for the result text. The date is stamped with today in yyyy.MM.dd form
 * when the object is created. DeviceScanDao caps score at 100 before saving.
 */
package com.elmetra.qws.dao.db;

import android.content.Context;
import android.graphics.Color;

import com.b.a.c.a.e;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.text.ParseException;

public class DeviceScanModel {

    public DeviceScanModel() {

    }

    @e
    public String devid;

    /**
     * Set at construction time, so a new record always has the current day unless the field is
     * overwritten.
     */
    public String date = DateUtils.formatNow("yyyy.MM.dd");

    public int score;

    public int stayOptimize;

    public String scanResult;

    public int showType;

    /**
     * Counts the days from the stored date to today using the same pattern. The suffix appears
     * only when that count is positive: for a scan two days old it is " / 2天前检测". A same-day or
     * future date, or a date that fails to parse, gives null.
     */
    public String getScanTime() {
        try {
            int days = DateUtils.daysBetween(date, DateUtils.formatNow("yyyy.MM.dd"), "yyyy.MM.dd");
            if (days > 0)
                return String.format(" / %d天前检测", days);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * showType 1 uses the score_warn colour resource. Every other value gets the fixed #878787
     * literal.
     */
    public int getScanResultColor(Context context) {
        if (showType == 1)
            return context.getResources().getColor(R.color.score_warn);
        else
            return Color.parseColor("#878787");
    }

}
