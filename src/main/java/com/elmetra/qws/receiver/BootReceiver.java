/*
 * Broadcast receiver whose onReceive does nothing, so broadcasts routed here have no effect.
 */
package com.elmetra.qws.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
