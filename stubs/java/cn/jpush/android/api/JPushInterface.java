// Stand-in for the JPush SDK (no push service here): hands out a registration id (settable by a
// test or the start command) and delivers nothing by itself; the action and extra strings are the
// SDK's, for the app's receiver in the manifest and for tests that send such intents; not the real SDK.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static final String DEFAULT_REGISTRATION_ID = "jpush-stand-in-0001";
    private static String registrationId = DEFAULT_REGISTRATION_ID;

    private JPushInterface() {
    }

    /** The id handed out from now on; "" or null for "not registered yet" (as the SDK before registering). */
    public static synchronized void setTestRegistrationID(String id) {
        registrationId = id == null ? "" : id;
    }

    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
