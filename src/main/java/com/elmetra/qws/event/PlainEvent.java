/*
 * Data-free event type used only as a local broadcast parameter.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class PlainEvent extends LocalBroadcast.BroadcastParam {
}
