/*
 * Handles a tap on a notification and shows no layout of its own. It stops at once if the user is
 * not logged in or the warning extra is missing. Otherwise it marks the message read, updates and
 * broadcasts the unread count, and opens a screen chosen from the warning's error code and the
 * bike's lost-car state. It then cancels the notification and finishes. dispatchNotify offers the
 * same routing to other callers, without a notification code.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.NotificationHelper;

/**
 * 用户点击通知栏消息的中转页面
 *
 */
public class NotifyReceiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login there is no user to route for, so the activity closes at once.
        if (!HttpMethods.getInstance(this).isLoggedIn()) {
            finish();
            return;
        }
        // -1 when absent; the value is used both for the message-list branch and to cancel the
        // notification.
        int notifyCode = getIntent().getIntExtra("param", -1);
        WarnTool.WarnInfo warnInfo = (WarnTool.WarnInfo) getIntent().getSerializableExtra("param_warn");
        if(warnInfo == null) {
            finish();
            return;
        }
        // The message is marked read before routing, so the count broadcast reflects it even when
        // no screen opens.
        saveAndBroadcast(warnInfo.msgId);
        dispatchNotifyWithCode(this, warnInfo, notifyCode);
        // The notification is cancelled whether or not routing found a screen.
        NotificationHelper.getInstance(this).cancel(warnInfo.getDevId(), notifyCode);
        finish();
    }

    public static boolean dispatchNotify(Context context, WarnTool.WarnInfo warnInfo) {
        // With code -1, the branch that compares notifyCode to the message-list constant can never
        // match, so this path ends at the web message or at false.
        return dispatchNotifyWithCode(context, warnInfo, -1);
    }

    /**
     * 根据消息类型跳转到对应页面
     */
    private static boolean dispatchNotifyWithCode(Context context, WarnTool.WarnInfo warnInfo, int notifyCode) {
        // Returns true when a screen was started, and false when no route matched or the bike
        // needed for a route is unknown.
        UserInfoStorage infoStorage = UserInfoStorage.getInstance();
        BikeInfoModel bikeModel = infoStorage.getBikeInfo(warnInfo.getBikeId());
        String errCode = warnInfo.getErrCode();
        // In lost-car mode only the listed codes open the find-car record; any other code returns
        // false without trying the normal routes.
        if (bikeModel != null && bikeModel.isLostCar()) {
            // 在找车操作模式下
            if ("08".equals(errCode)
                    || "02".equals(errCode)
                    || "03".equals(errCode)
                    || "05".equals(errCode)
                    || "19".equals(errCode)
                    || "12".equals(errCode)
                    || "04".equals(errCode)) {
                Intent intent = new Intent(context, FindCarRecordActivity.class);
                intent.putExtra("param", bikeModel);
                context.startActivity(intent);
                return true;
            }
        }
        else{
            if ("01".equals(errCode) ||
                    "05".equals(errCode) ||
                    "04".equals(errCode) ||
                    "06".equals(errCode) ||
                    "08".equals(errCode) ||
                    "12".equals(errCode) ||
                    "15".equals(errCode) ||
                    "11".equals(errCode)) {
                // Normal routes that need the bike return false when it is not in storage; for
                // example, code 07 with an unknown bike id opens nothing.
                if(bikeModel != null) {
                	OptionActivity.startBikeDetail(context, bikeModel);
                	return true;
                }
            }
            else if ("09".equals(errCode) ||
            		"10".equals(errCode)) {
                if(bikeModel != null) {
                	OptionActivity.startBikeFragmentById(context, warnInfo.getDevId());
                	return true;
                }
            }
            else if ("07".equals(errCode)) {
                if(bikeModel != null) {
                	OptionActivity.startScore(context, bikeModel.bike_id);
                	return true;
                }
            }
            else if ("14".equals(errCode)) {
            	// Code 14 is routed without needing a bike.
            	MainActivity.handleSystemInfo(context, warnInfo);
            	return true;
            }
            // 跳转消息
            else if(0x7FFFFFFC == notifyCode) {
                Intent intent = new Intent(context, MessageActivity.class);
                intent.putExtra("", warnInfo.msgType);
                intent.putExtra("msgid", warnInfo.msgId);
                context.startActivity(intent);
                return true;
            }
            // 网页消息
            else {
                // Fallback: the warning opens as a web message only when both its title and its
                // description are non-empty.
                MessageModel msg = new MessageModel(warnInfo);
                if(!TextUtils.isEmpty(msg.mctitle) && !TextUtils.isEmpty(msg.mcdesc)) {
                    OptionActivity.startWebWithMessage(context, msg);
                    return true;
                }
            }
        }
        return false;
    }

    private void saveAndBroadcast(String msgId) {
        // Failures here are printed and swallowed, so the notification still routes and is
        // cancelled.
        try {
            UserInfoStorage userInfoStorage = UserInfoStorage.getInstance();
            UserInfoModel userInfo = userInfoStorage.getUserInfo();
            if (userInfo != null) {
                MessageDao dao = new MessageDao(this);
                dao.markReadById(msgId);

                // The unread counter is decremented before it is read back, so the broadcast
                // carries the new value.
                AppStorage.getInstance(this).decrementNewMessages(userInfo.getUser_info().getUser_id());
                LocalBroadcast.getInstance().sendWithParam(
                        "action_message",
                        new MessageEvent(AppStorage.getInstance(this)
                                .getNewMessages(userInfo.getUser_info().getUser_id()), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
