/*
 * Carries one WarnTool.WarnInfo through the local broadcast under RemoteControlAction, as a public
 * field.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.utils.LocalBroadcast;

public class RemoteControlEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "RemoteControlAction";

    public WarnTool.WarnInfo warnInfo;

    public RemoteControlEvent(WarnTool.WarnInfo warnInfo) {
        this.warnInfo = warnInfo;
    }

}
