/*
 * Carries one integer bind type through the local broadcast under BindApplyEvent, with no setter.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class BindApplyEvent extends LocalBroadcast.BroadcastParam {
    public static final String ACTION = "BindApplyEvent";
    private int bindType;

    public BindApplyEvent(int bindType) {
        this.bindType = bindType;
    }

    public int getBindType() {
        return bindType;
    }
}
