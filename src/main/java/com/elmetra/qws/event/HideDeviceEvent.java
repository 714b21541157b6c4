/*
 * Tells receivers on hide_device that a device on a bike was hidden or shown. The bike id, device
 * id and hidden flag all have setters.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class HideDeviceEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "hide_device";

    private int bikeId;
    private int deviceId;
    private boolean hidden;

    public HideDeviceEvent(int bikeId, int deviceId, boolean hidden) {
        this.bikeId = bikeId;
        this.deviceId = deviceId;
        this.hidden = hidden;
    }

    /**
     * Static accessor for ACTION, so a caller can get the action name without creating an event.
     */
    public static String getActionName() {
        return ACTION;
    }

    public int getBikeId() {
        return bikeId;
    }

    public void setBikeId(int bikeId) {
        this.bikeId = bikeId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
