/*
 * Holds ten per-item security scores read by fastjson, plus a cursor that walks the items in a
 * fixed order from index 0 to 9. next() advances the cursor and restore() puts it back before the
 * first item. The getters then map the current index to that item's label, score, icon, warning
 * icon and advice text. getSecurityScore sums every item onto a base of 100, and getScoreResult
 * turns that total into one of three messages; these getters carry serialize=false, so they stay
 * out of fastjson output.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.R;

import java.io.Serializable;

public class SecurityScoreModel implements Serializable {
    /**
     * Fixed so that Java-serialized instances keep matching this class.
     */
    private static final long serialVersionUID = -1816395216819672264L;

    /**
     * fastjson fills these public fields from JSON keys with the same names, and each cursor index
     * reads one of them.
     */
    public int batterypower;
    public int chgcurve;
    public int dischgcurve;
    public int gps;
    public int otherinsured;
    public int parklocation;
    public int realnameauth;
    public int securitysetting;
    public int serviceterm;
    public int trinsured;

    // index of the item being checked, -1 before checking starts
    int current = -1;

    @JSONField(serialize = false)
    public String getCheckingItem() {
        // The default label shares the -1 branch, so any index outside 0 to 9, such as 10 after
        // next() has returned false, gives an empty label.
        switch (current) {
            default:
            case -1:
                return "";

            case 0:
                return "停车位置";

            case 1:
                return "盗抢险";

            case 2:
                return "放电曲线";

            case 3:
                return "充电曲线";

            case 4:
                return "电池电量";

            case 5:
                return "保险";

            case 6:
                return "GPS";

            case 7:
                return "服务期";

            case 8:
                return "实名认证";

            case 9:
                return "是否开启设防";
        }
    }

    @JSONField(serialize = false)
    public int getCheckingItemScore() {
        // Uses the same index order as getCheckingItem: for example, index 1 gives trinsured and
        // index 5 gives otherinsured, while out-of-range indexes give 0.
        switch (current) {
            default:
            case -1:
                return 0;

            case 0:
                return parklocation;

            case 1:
                return trinsured;

            case 2:
                return dischgcurve;

            case 3:
                return chgcurve;

            case 4:
                return batterypower;

            case 5:
                return otherinsured;

            case 6:
                return gps;

            case 7:
                return serviceterm;

            case 8:
                return realnameauth;

            case 9:
                return securitysetting;
        }
    }

    @JSONField(serialize = false)
    public int getCurr() {
        return current;
    }

    @JSONField(serialize = false)
    public String getScoreResult() {
        int score = getSecurityScore();
        // Thresholds on the total: 59 gives the first message, 60 to 79 the second, and 80 or
        // above the third.
        if (score < 60) {
            return "成绩不是很理想，还需要继续努力优化哦";
        } else if (score < 80) {
            return "成绩一般，打败了60%的用户";
        } else {
            return "成绩不错，打败了80%的用户";
        }
    }

    @JSONField(serialize = false)
    public int getSecurityScore() {
        // Adds every item score to a fixed 100 regardless of the cursor; for example, items
        // summing to -25 give 75, and all items at 0 give 100.
        return parklocation + 100 + trinsured + dischgcurve + chgcurve + batterypower + otherinsured + gps + serviceterm + realnameauth + securitysetting;
    }

    @JSONField(serialize = false)
    public int getSecurityScoreImg() {
        // Unlike the text getters, out-of-range indexes such as -1 or 10 fall back to the parking
        // icon rather than an empty value.
        switch (current) {
            case 0:
                return R.drawable.ic_scan_parking;

            case 1:
                return R.drawable.ic_scan_pilfer;

            case 2:
                return R.drawable.ic_scan_discharge;

            case 3:
                return R.drawable.ic_scan_charging;

            case 4:
                return R.drawable.ic_scan_electricity;

            case 5:
                return R.drawable.ic_scan_insurance;

            case 6:
                return R.drawable.ic_scan_gps;

            case 7:
                return R.drawable.ic_scan_service;

            case 8:
                return R.drawable.ic_scan_real_name;

            case 9:
                return R.drawable.ic_scan_set;

            default:
                return R.drawable.ic_scan_parking;
        }
    }

    @JSONField(serialize = false)
    public String getSolution() {
        switch (current) {
            default:
            case -1:
                return "";

            case 0:
                return "安全";

            case 1:
                return "请一键购买盗抢险";

            case 2:
                return "放电曲线正常";

            case 3:
                return "充电曲线正常";

            case 4:
                return "请尽快充电";

            case 5:
                return "请一键购买保险";

            case 6:
                return "GPS信号正常";

            case 7:
                return "不需要延长服务期";

            case 8:
                return "实名已认证";

            case 9:
                return "未开启设防";
        }
    }

    @JSONField(serialize = false)
    public String getSolutionDesc() {
        switch (current) {
            default:
            case -1:
                return "";

            case 0:
                return "安全";

            case 1:
                return "请一键购买盗抢险";

            case 2:
                return "放电曲线正常";

            case 3:
                return "充电曲线正常";

            case 4:
                return "请尽快充电";

            case 5:
                return "请一键购买保险";

            case 6:
                return "GPS信号正常";

            case 7:
                return "不需要延长服务器";

            case 8:
                return "实名已认证";

            case 9:
                return "未开启设防";
        }
    }

    @JSONField(serialize = false)
    public int getWarnSecurityScoreImg() {
        // Uses the same index order as getSecurityScoreImg, with the large warning variants and
        // the same fallback to the parking icon.
        switch (current) {
            case 0:
                return R.drawable.ic_scan_parking_warn_big;

            case 1:
                return R.drawable.ic_scan_pilfer_warn_big;

            case 2:
                return R.drawable.ic_scan_discharge_warn_big;

            case 3:
                return R.drawable.ic_scan_charging_warn_big;

            case 4:
                return R.drawable.ic_scan_electricity_warn_big;

            case 5:
                return R.drawable.ic_scan_insurance_warn_big;

            case 6:
                return R.drawable.ic_scan_gps_warn_big;

            case 7:
                return R.drawable.ic_scan_service_warn_big;

            case 8:
                return R.drawable.ic_scan_real_name_warn_big;

            case 9:
                return R.drawable.ic_scan_set_warn_big;

            default:
                return R.drawable.ic_scan_parking_warn_big;
        }
    }

    @JSONField(serialize = false)
    public boolean next() {
        // Increments before testing, so from -1 the first call moves to 0 and returns true, the
        // tenth call reaches 9 and still returns true, and the eleventh reaches 10 and returns
        // false.
        current++;
        return current < 10;
    }

    @JSONField(serialize = false)
    public void restore() {
        // Resets to -1, so the next call to next() moves to index 0.
        current = -1;
    }

    @JSONField(serialize = false)
    public int size() {
        // Fixed at 10 to match the bound in next() and the cases 0 to 9 in each getter, so adding
        // an item means changing all of them.
        return 10;
    }
}
