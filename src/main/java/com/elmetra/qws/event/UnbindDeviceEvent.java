/*
 * Reports the unbinding of a bike's device through the local broadcast under
 * action_un_bind_device. It carries the bike id, a response code and flags.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class UnbindDeviceEvent extends LocalBroadcast.BroadcastParam {

    /**
     * Available type values; the code here does not read them.
     */
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;

    public static final String ACTION = "action_un_bind_device";

    public int bikeId;
    public int code;
    public int flags;

    /**
     * The responseCode argument is stored in the field named code.
     */
    public UnbindDeviceEvent(int bikeId, int responseCode, int flags) {
        this.bikeId = bikeId;
        code = responseCode;
        this.flags = flags;
    }

    public int getBikeId() {
        return bikeId;
    }

    public int getCode() {
        return code;
    }
}
