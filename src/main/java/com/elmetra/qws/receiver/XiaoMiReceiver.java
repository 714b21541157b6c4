/*
 * Receives Xiaomi push callbacks. Pass-through messages are converted to JSON and posted to the
 * application's message sink when the user is logged in, while notification arrival and clicks
 * only record the topic or alias. Command results are logged. A successful "register" result, in
 * either onCommandResult or onReceiveRegisterResult, stores the registration id in AppStorage and
 * uploads it when the stored push type is 2 and the user is logged in. The fields hold the last
 * values seen by this receiver instance.
 */
package com.elmetra.qws.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiReceiver extends PushMessageReceiver {

    private static final String logTag = "XiaoMiReceiver";

    /**
     * mRegId is written to storage; topic, alias, account and the accept times are only read here
     * to build log messages.
     */
    private String mRegId;
    private String account;
    private String alias;
    private String topic;
    private String acceptStartTime;
    private String acceptEndTime;

    /**
     * 将推送消息转发给应用处理
     */
    private void sendMessageToApp(Context context, String body, String title, String description) throws JSONException {
        // Same rule as in MyReceiver: an empty body or a logged-out user drops the message. A body
        // of "{}" with title "T" and description "D" posts an object holding just those two keys
        // under code 2.
        if (!TextUtils.isEmpty(body) && HttpMethods.getInstance(context).isLoggedIn()) {
            JSONObject jsonObject = new JSONObject(body);
            jsonObject.put("title", title);
            jsonObject.put("description", description);
            BoltApplication application = (BoltApplication) context.getApplicationContext();
            application.getMessageSink().post(2, jsonObject.toString());

            // Logged after posting, so the log shows the exact string that was sent.
            BoltLogger.debug(logTag,jsonObject.toString());
        }
    }

    //透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        BoltLogger.verbose(logTag, "onReceivePassThroughMessage is called. " + message.toString());

        // Topic takes precedence: the alias is recorded only when the message has no topic.
        if(!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if(!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
        try{
            sendMessageToApp(context,message.getContent(),message.getTitle(),message.getDescription());
        }catch (JSONException e){
             // Content that is not a JSON object is dropped, with only a stack trace printed.
             e.printStackTrace();
        }

    }

    /**  用户点击通知消息时调用. */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        BoltLogger.verbose(logTag, "onNotificationMessageClicked is called. " + message.toString());

        // A click causes no navigation here; only the topic or alias is recorded.
        if(!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if(!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
    }

    /**
     * 收到通知消息时调用
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        BoltLogger.verbose(logTag, "onNotificationMessageArrived is called. " + message.toString());

        if(!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else if(!TextUtils.isEmpty(message.getAlias())) {
            alias = message.getAlias();
        }
    }

    //客户端发送控制命令后将命令执行的结果反馈回来的方法
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        BoltLogger.verbose(logTag, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists yield null instead of an index error; with one argument,
        // cmdArg1 is set and cmdArg2 is null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {//注册小米推送
            // A result code of 0 is treated as success in every branch; any other code takes the
            // failure branch and logs the SDK's reason.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // Stored before the push-type check, so the id is kept even when no upload
                // happens.
                AppStorage.getInstance(context).setMpushId(mRegId);
                log = "register_success";
                int pushType = AppStorage.getInstance(context).getPushType();
                if(pushType==2 && HttpMethods.getInstance(context).isLoggedIn()){
                    HttpMethods.getInstance(context).uploadPushId(pushType,null);
                }

            } else {
                log = "register_fail";
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
                log = "set_alias_success " + alias;
            } else {
                log = "set_alias_fail " + message.getReason();
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                alias = cmdArg1;
                log = "unset_alias_success " + alias;
            } else {
                log = "unset_alias_fail " + message.getReason();
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                account = cmdArg1;
                log = "set_account_success " + account;
            } else {
                log = "set_account_fail " + message.getReason();
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                account = cmdArg1;
                log = "unset_account_success " + account;
            } else {
                log = "unset_account_fail " + message.getReason();
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
                log = "subscribe_topic_success " + topic;
            } else {
                log = "subscribe_topic_fail " + message.getReason();
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                // Only logs; the recorded topic is not cleared, so the message shows the last
                // topic seen.
                log = "unsubscribe_topic_success " + topic;
            } else {
                log = "unsubscribe_topic_fail " + message.getReason();
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                acceptStartTime = cmdArg1;
                acceptEndTime = cmdArg2;
                // The two times are concatenated with no separator in the log.
                log = "set_accept_time_success " + acceptStartTime + acceptEndTime;
            } else {
                log = "set_accept_time_fail " + message.getReason();
            }
        } else {
            // Unrecognised commands log only the SDK reason.
            log = message.getReason();
        }
        BoltLogger.debug(logTag,  "onCommandResult is log. " + log);
    }

    /**
     * Repeats the register handling of onCommandResult, so a change to how the id is stored or
     * uploaded there should be made here too. On failure this method also shows a toast asking the
     * user to force-stop and reopen the app.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        BoltLogger.verbose(logTag, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                AppStorage.getInstance(context).setMpushId(mRegId);
                log = "SUCCESS RegId：" + mRegId;
                int pushType = AppStorage.getInstance(context).getPushType();
                if(pushType==2 && HttpMethods.getInstance(context).isLoggedIn()){
                    HttpMethods.getInstance(context).uploadPushId(pushType,null);
                }
            } else {
                log = "FAIL";
                AppUtil.makeGeneralToast(context,"小米推送注册失败，请强制停止应用后重新打开！");
            }
        } else {
            log = message.getReason();
        }
        BoltLogger.debug(logTag, "onReceiveRegisterResult is MyLog. " + log);
    }

}
