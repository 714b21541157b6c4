/*
 * Carries an integer type through the local broadcast, under the action_add_device action.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class AddDeviceEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "action_add_device";

    public int type;

    public AddDeviceEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
