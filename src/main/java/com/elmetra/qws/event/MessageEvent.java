/*
 * Carries an integer type and a MessageModel through the local broadcast as public fields, with no
 * ACTION constant.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.utils.LocalBroadcast;

public class MessageEvent extends LocalBroadcast.BroadcastParam {

    public MessageEvent(int type, MessageModel message) {
        this.type = type;
        this.message = message;
    }

    public int type;
    public MessageModel message;

}
