/*
 * In-process event bus over LocalBroadcastManager. Senders post an action name with an optional
 * serializable parameter. Receivers subclass OnEvent, list the actions they want, and get the
 * action and parameter back. A single instance is held statically: init must run before
 * getInstance returns non-null, and every send, register and unregister goes through the manager
 * captured then.
 */
package com.elmetra.qws.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elmetra.scoreboard.BoltApplication;

import java.io.Serializable;

public class LocalBroadcast {

    /**
     * Receivers match these exact strings, so sender and receiver must use the same constant.
     */
    public static final String ACTION_APP_TEST = "action_app_test";
    public static final String ACTION_WEIXIN_TEST = "action_weixin_test";
    public static final String ACTION_PHONE_TEST = "action_phone_test";
    public static final String ACTION_MAIN_DIALOG = "action_main_dialog";
    public static final String ACTION_ACC = "action_acc";
    public static final String ACTION_BUY_INSURE = "action_buy_insure";
    public static final String ACTION_BUY_INSURE2 = "action_buy_insure2";
    public static final String ACTION_GRANT_SUCCESS = "action_grant_sucess";
    public static final String ACTION_BLE_INFO = "action_ble_info";
    public static final String ACTION_MESSAGE = "action_message";
    public static final String ACTION_PAY_SERVER = "action_pay_server";
    public static final String ACTION_SCAN = "action_scan";
    public  static final String ACTION_LOST_CAR="action_lost_car";
    public static final String ACTION_USER_INFO = "action_userinfo";
    public static final String ACTION_BIKE_UN_BIND = "action_bike_un_bind";
    public static final String ACTION_DELETE_USER = "delete_user";
    public static final String ACTION_DEV_INFO = "action_dev_info";
    public static final String ACTION_CLOSE_CAPTURE = "action_close_capture";
    public static final String ACTION_LOGOUT = "action_logout";
    public static final String ACTION_SORT_BIKE = "action_sort_bike";
    public static final String ACTION_NETWORK_TRUE = "action_network_true";
    public static final String ACTION_NETWORK_FALSE = "action_network_false";
    public static final String ACTION_CLOSE_WEB = "action_close_web";

    /**
     * Null until init runs; each call to init replaces it with a new instance.
     */
    protected static LocalBroadcast instance;

    private LocalBroadcast() {
    }

    public static LocalBroadcast getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new LocalBroadcast();
        instance.initManager(context);
    }

    private void initManager(Context context) {
        localManager = LocalBroadcastManager.getInstance(context);
    }

    private LocalBroadcastManager localManager;

    /**
     * Receivers get a null param for broadcasts sent this way.
     */
    public void send(String action) {
        sendWithParam(action, null);
    }

    public void sendWithParam(String action, BroadcastParam param) {
        Intent intent = new Intent();
        intent.setPackage(AppUtil.getAppPackageName(BoltApplication.instance));
        intent.setAction(action);
        // The parameter is always stored under "param", even when null, and OnEvent.onReceive
        // reads it back from that same key.
        intent.putExtra("param", param);
        localManager.sendBroadcast(intent);
    }

    /**
     * The actions are read once, at registration, so later changes to what registerActions returns
     * have no effect. A null array throws NullPointerException.
     */
    public void register(OnEvent onEvent) {
        IntentFilter filter = new IntentFilter();
        String[] actions = onEvent.registerActions();
        for (String action : actions) {
            filter.addAction(action);
        }

        localManager.registerReceiver(onEvent, filter);
    }

    /**
     * Must be passed the same OnEvent object that was given to register.
     */
    public void unregister(OnEvent onEvent) {
        localManager.unregisterReceiver(onEvent);
    }

    /**
     * Carries event data inside the intent extra, so any fields added in subclasses must
     * themselves be serializable.
     */
    public static class BroadcastParam implements Serializable {

    }

    public static abstract class OnEvent extends BroadcastReceiver {
        public abstract String[] registerActions();

        /**
         * Final so every subclass receives the unpacked action and parameter. A non-BroadcastParam
         * value under "param" makes the cast throw ClassCastException.
         */
        public final void onReceive(Context context, Intent intent) {
            BroadcastParam param = (BroadcastParam) intent.getSerializableExtra("param");
            String action = intent.getAction();
            onEvent(context, action, param);
        }

        public abstract void onEvent(Context context, String action, BroadcastParam param);
    }

}
