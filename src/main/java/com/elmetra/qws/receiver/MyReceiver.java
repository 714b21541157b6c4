/*
 * Handles JPush broadcasts by action. A new registration id is stored and, for push type 1 with a
 * logged-in user, uploaded; custom messages are turned into JSON and posted to the application's
 * message sink; connection changes only refresh the stored id. Notification received, notification
 * opened and rich-push callbacks are accepted and ignored.
 */
package com.elmetra.qws.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.BoltLogger;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 接收并处理各种JPush相关的通知。
 * */
public class MyReceiver extends BroadcastReceiver {

    private static final String logTag = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        BoltLogger.debug(logTag, intent.getAction());

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 保存Registration ID，当前推送方式为JPush且已登录时上传
            String jpushId = JPushInterface.getRegistrationID(context);
            // Saved whatever the push type, so the id is kept even when the upload below is
            // skipped.
            AppStorage.getInstance(context).setJpushId(jpushId);
            int pushType = AppStorage.getInstance(context).getPushType();
            if(pushType==1 && HttpMethods.getInstance(context).isLoggedIn()){
                HttpMethods.getInstance(context).uploadPushId(pushType,null);
            }
            BoltLogger.debug(logTag,  String.format("[MyReceiver REGISTRATION_ID] jPushId：%s",jpushId));
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            if (bundle == null) {
                // A message broadcast without extras is dropped before logging or forwarding.
                return;
            }
            BoltLogger.debug(logTag,  String.format("自定义消息：\n%s\n%s\n%s",bundle.getString(JPushInterface.EXTRA_EXTRA),bundle.getString(JPushInterface.EXTRA_TITLE),bundle.getString(JPushInterface.EXTRA_MESSAGE)));
           try {
               sendMessageToApp(context,bundle.getString(JPushInterface.EXTRA_EXTRA),bundle.getString(JPushInterface.EXTRA_TITLE),bundle.getString(JPushInterface.EXTRA_MESSAGE));
           }catch (JSONException e){
               // A body that is not a JSON object makes the JSONObject constructor throw; the
               // error is logged and the message is dropped.
               BoltLogger.error(logTag,e);
           }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // 不处理
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // 不处理
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            // 不处理
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            String jpushId = JPushInterface.getRegistrationID(context);
               // Only refreshes the stored id; unlike the registration branch it never uploads.
               AppStorage.getInstance(context).setJpushId(jpushId);
            BoltLogger.debug(logTag,  String.format("[MyReceiver CONNECTION_CHANGE] jPushId：%s",jpushId));
        }

    }
    /*
     * 将推送消息转发给应用处理
     * */
    private void sendMessageToApp(Context context,String body,String title,String description)throws JSONException{
       // Forwards only when the body is non-empty and the user is logged in, otherwise the message
       // is silently dropped. Example: body {"id":5} with title "T" gains "title":"T" and
       // "description" keys and is posted under code 2.
       if(!TextUtils.isEmpty(body)&& HttpMethods.getInstance(context).isLoggedIn()){
           JSONObject jsonObject = new JSONObject(body);
           jsonObject.put("title",title);
           jsonObject.put("description",description);
           BoltApplication application = (BoltApplication)context.getApplicationContext();
           application.getMessageSink().post(2,jsonObject.toString());
       }
    }
}
