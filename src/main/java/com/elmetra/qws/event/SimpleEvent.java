/*
 * Data-free event with an explicit no-argument constructor.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class SimpleEvent extends LocalBroadcast.BroadcastParam {

    public SimpleEvent() {
    }
}
