/*
 * On every connectivity broadcast it sends a local "action_network_true" or "action_network_false"
 * broadcast and drives the application's offline map tool: a connection of network type 1 restarts
 * it, and loss of connection pauses it.
 */
package com.elmetra.qws.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.NetworkUtils;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String logTag = "NetworkReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        BoltApplication application =(BoltApplication)context.getApplicationContext();
        if(NetworkUtils.isConnected(context)){
            LocalBroadcast.getInstance().send("action_network_true");
            int netType = NetworkUtils.getNetworkType(context);
            // Other connected types neither restart nor pause the tool, so it keeps its previous
            // state.
            if(netType == 1)  {
                application.getOfflineMapTool().restart();
            }
        }else{
            LocalBroadcast.getInstance().send("action_network_false");
            application.getOfflineMapTool().pause();
        }
    }
}
