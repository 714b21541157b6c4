/*
 * Carries key, value and detail strings as public fields. The no-argument constructor leaves all
 * three null.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class UserInfoEvent extends LocalBroadcast.BroadcastParam {

    public String key;
    public String value;
    public String detail;

    public UserInfoEvent(String key, String value, String detail) {

        this.key = key;
        this.value = value;
        this.detail = detail;
    }

    public UserInfoEvent(){}

}
