/*
 * Holds an insurance name and its end date, and compares the end date with a server time for
 * expiry checks and display text.
 */
package com.elmetra.qws.model.login;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.DateUtils;

import java.text.ParseException;

public class Insurance {
    public String devName;
    public String name;// 险种名称
    public String endDate;// 失效日期

    @JSONField(serialize = false)
    public void setInfo(String name, String endDate) {
        this.name = name;
        this.endDate = endDate;
    }

    @JSONField(serialize = false)
    public boolean isDueTo(String serverTime) {
        // Compares as plain strings, which matches date order only when both values share the same
        // zero-padded format. A null endDate or serverTime throws.
        return (serverTime.compareTo(endDate) > 0);
    }

    @JSONField(serialize = false)
    public String[] getDueToDesc(String serverTime) {
        try {
            // Uses the yyyy-MM-dd day count from serverTime to endDate. Zero or fewer days gives
            // the 已经到期 text, and for example 30 gives the name with a 30天 label. A parse failure
            // yields 未知天 instead of throwing.
            int interval = DateUtils.daysBetween(serverTime, endDate, "yyyy-MM-dd");
            if (interval <= 0) {
                return new String[]{name, "已经到期"};
            } else {
                return new String[]{name + "有效期还剩", interval + "天"};
            }
        } catch (ParseException e) {
            return new String[]{name + "有效期还剩", "未知天"};
        }
    }
}
