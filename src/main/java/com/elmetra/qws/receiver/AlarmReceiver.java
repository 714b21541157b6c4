/*
 * Reacts only to the ACTION_APP_TEST broadcast: when the application's pushReady flag is false and
 * AppStorage reports the app test as started, it launches SingleTransActivity with the intent's
 * "param_from" extra.
 */
package com.elmetra.qws.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.SingleTransActivity;
import com.elmetra.qws.utils.AppStorage;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_APP_TEST = "action_app_test";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_APP_TEST.equals(action)) {
            BoltApplication application = (BoltApplication) context.getApplicationContext();
            if (application.pushReady) {
                // Once push is ready, the broadcast is ignored and the activity is not launched.
                return;
            }
            String from = intent.getStringExtra("param_from");
            if (AppStorage.getInstance(context).isAppTestStarted()) {
                SingleTransActivity.launch(context, from);
            }
        }
    }
}
