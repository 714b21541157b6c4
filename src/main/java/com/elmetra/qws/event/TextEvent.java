/*
 * Carries one public text string through the local broadcast.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class TextEvent extends LocalBroadcast.BroadcastParam {
    public String text;

    public TextEvent(String text) {
        this.text = text;
    }
}
