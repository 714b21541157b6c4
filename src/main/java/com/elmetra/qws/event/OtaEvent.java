/*
 * Carries an integer code and a message string through the local broadcast under OTAEvent. Both
 * are fixed at construction.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class OtaEvent extends LocalBroadcast.BroadcastParam {
    public static final String ACTION = "OTAEvent";
    private int code;
    private String message;

    public OtaEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
