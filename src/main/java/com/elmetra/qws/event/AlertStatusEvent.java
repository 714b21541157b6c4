/*
 * Carries an integer type and an AlertStatusModel through the local broadcast under
 * ACTION_SHECHEFANG. Both values are fixed at construction because the class has no setters.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.utils.LocalBroadcast;

public class AlertStatusEvent extends LocalBroadcast.BroadcastParam {
    public static final String ACTION = "ACTION_SHECHEFANG";
    private int type;
    private AlertStatusModel status;

    public AlertStatusEvent(int type, AlertStatusModel status) {
        this.type = type;
        this.status = status;
    }

    public AlertStatusModel getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

}
