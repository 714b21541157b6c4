/*
 * Dispatches a notification action: a "param" of 2147483646 opens the warning details in
 * MainActivity, while any other value, including -1 when the extra is missing, cancels the
 * notification identified by the warning's device id and that value.
 */
package com.elmetra.qws.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.view.NotificationHelper;

public class NotifyReceive extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        int param = intent.getIntExtra("param", -1);
        WarnTool.WarnInfo warnInfo = (WarnTool.WarnInfo) intent.getSerializableExtra("param_warn");
        if(2147483646==param){
            MainActivity.openWarnInfo(context,warnInfo);
        }else {
            NotificationHelper.getInstance(context).cancel(warnInfo.getDevId(),param);
        }
    }
}
