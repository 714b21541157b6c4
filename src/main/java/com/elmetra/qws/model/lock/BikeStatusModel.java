/*
 * Holds the controller status from a JSON response. getControllerstatus turns the integer into a
 * string so it can be compared with the four STATUS constants, 0 to 3.
 */
package com.elmetra.qws.model.lock;

import com.alibaba.fastjson.annotation.JSONField;

public class BikeStatusModel {
    public int controller_status;

    public static final String STATUS_UNLOCK = "0";
    public static final String STATUS_LOCKKING = "1";
    public static final String STATUS_LOCKED = "2";
    public static final String STATUS_UNLOCKKING = "3";

    @JSONField(serialize = false)
    public String getControllerstatus() {
        return String.valueOf(controller_status);
    }
}
