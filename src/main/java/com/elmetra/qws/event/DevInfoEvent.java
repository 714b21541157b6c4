package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

/**
 * Sent as "action_dev_info" when a bike's details (name, devices, users) changed. Receivers take
 * the new name only when the type is 1, which is the default.
 */
public class DevInfoEvent extends LocalBroadcast.BroadcastParam {

    private int bikeId;
    private String name;
    private int type = 1;

    public DevInfoEvent(int bikeId) {
        this.bikeId = bikeId;
    }

    public int getBikeId() {
        return bikeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }
}
