/*
 * Receives events from the push agent: raw push messages, tokens, notification taps and plugin
 * report results. A push message is decoded as UTF-8 JSON and, when the user is logged in, its
 * extras object is posted to the application's message sink with the notification title and
 * content added. A new token is stored in AppStorage. The other events are only logged before the
 * base receiver handles them.
 */
package com.elmetra.qws.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.BoltLogger;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaWeiReceiver extends PushEventReceiver {

    /**
     * Only used as log prefixes by logStatus.
     */
    private static final int STATUS_MESSAGE_TRANSMIT = 256;
    private static final int STATUS_TOKEN = 257;
    private static final int STATUS_OPENED_MESSAGE = 258;
    private static final int STATUS_MESSAGE_PLUGINRSP = 259;

    /**
     * Writes title and description into the extras object passed in, so the caller's object is
     * changed, then posts its string form with code 2; nothing is posted for a null object or a
     * logged-out user.
     */
    private void showPushNotification(Context ctx, JSONObject jsonObject, String title, String description)
            throws JSONException {
        if (jsonObject != null) {
            HttpMethods apiService = HttpMethods.getInstance(ctx);
            if (apiService.isLoggedIn()) {
                jsonObject.put("title", title);
                jsonObject.put("description", description);

                String jsonStr = jsonObject.toString();

                BoltApplication application = (BoltApplication) ctx.getApplicationContext();
                application.getMessageSink().post(2, jsonStr);

                BoltLogger.d("HuaWeiReceiver", jsonStr);
            }
        }

    }

    public void logStatus(int status, String msg) {
        BoltLogger.d("HuaWeiReceiver", status + " " + msg);
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extraBundle) {

        if ((PushReceiver.Event.NOTIFICATION_OPENED.equals(event))
                || (PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event))) {
            // A notify id of 0, the default when the extra is absent, means there is no
            // notification to cancel.
            int notifyId = extraBundle.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = extraBundle.getString("pushMsg");

            logStatus(STATUS_OPENED_MESSAGE, "收到通知附加消息： " + content);
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            final int LBS_RESULT = 1;
            final int TAG_RESULT = 2;
            boolean isSuccess = extraBundle.getBoolean("isReportSuccess", false);
            int reportType = extraBundle.getInt("reportType", -1);
            // Report types other than 1 and 2 log just the boolean with an empty prefix.
            String result = "";
            if (LBS_RESULT == reportType) {
                result = "LBS report result :";
            } else if (TAG_RESULT == reportType) {
                result = "TAG report result :";
            }
            logStatus(STATUS_MESSAGE_PLUGINRSP, result + isSuccess);
        }

        // Every event, handled above or not, is also passed to the base receiver.
        super.onEvent(context, event, extraBundle);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extraBundle) {
        try {
            String content = new String(msg, "UTF-8");
            logStatus(STATUS_MESSAGE_TRANSMIT, "收到一条Push消息： " + content);
            JSONObject obj = new JSONObject(content);
            // Any failure, such as bytes that are not JSON or extras that are missing or not a
            // JSON object, ends in the catch below, and the message is dropped after its stack
            // trace is printed.
            showPushNotification(context, new JSONObject(obj.optString("extras")),
                    obj.optString("notification_title"), obj.optString("notification_content"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onToken(Context context, String token, Bundle extraBundle) {
        String belongId = extraBundle.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
        logStatus(STATUS_TOKEN, content);

        AppStorage prefs = AppStorage.getInstance(context);
        prefs.setHpushId(token);
    }
}
