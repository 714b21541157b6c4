/*
 * Immutable pair of an integer type and an enabled flag, sent through the local broadcast. It
 * declares no ACTION constant of its own.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class BikeStatusEvent extends LocalBroadcast.BroadcastParam {
    private int type;
    private boolean enabled;

    public BikeStatusEvent(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
