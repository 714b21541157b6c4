/*
 * Carries one integer id through the local broadcast under refresh_marker. The id can be changed
 * with setId.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class RefreshMarkerEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "refresh_marker";

    public RefreshMarkerEvent(int id) {
        this.id = id;
    }

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
