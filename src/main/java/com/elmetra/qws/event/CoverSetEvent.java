/*
 * Carries a cover string and an integer mode through the local broadcast under cover_set. Unlike
 * most events here, both fields have setters, so a receiver can change the instance it gets.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class CoverSetEvent extends LocalBroadcast.BroadcastParam {
    public static final String ACTION = "cover_set";

    private String cover;
    private int mode;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public CoverSetEvent(String cover, int mode) {
        this.mode = mode;
        this.cover = cover;
    }
}
