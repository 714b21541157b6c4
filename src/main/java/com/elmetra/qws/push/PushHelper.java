/*
 * Static helpers around push delivery: fetching a token from the HMS instance-id service, gated
 * debug logging, and reading or writing the push type and push id through AppStorage.
 * syncPushState combines the stored push type with the login state from HttpMethods to decide
 * whether to upload the push id.
 */
package com.elmetra.qws.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.utils.AppStorage;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

public class PushHelper {
    private static final String logTag = "QwsConfig";

    /**
     * Off by default; log() writes nothing until setDebug(true) is called.
     */
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        PushHelper.debug = debug;
    }

    public static void log(String msg) {
        if (debug) {
            if (null != msg) {
                Log.d(logTag, msg);
            } else {
                Log.d(logTag, "msg == null");
            }
        }
    }

    public static String getPushToken(Context context, String appid) {
        String pushId = null;

        //#region HMSSdk
        try {
            // An ApiException leaves pushId null, so callers must treat null as having no token;
            // logIntentUri still runs either way.
            pushId = HmsInstanceId.getInstance(context).getToken(appid, "HCM");
        } catch (ApiException e) {
            pushId = null;
            log("push id is null :" + e.toString());
            e.printStackTrace();
        }

        //#endregion HMSSdk

        logIntentUri();
        return pushId;
    }

    /**
     * Builds a fixed view intent with two extras and the clear-top flag and only logs its
     * intent-scheme URI; nothing is started.
     */
    public static void logIntentUri() {
        //拼接URL
        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        startIntent.setData(Uri.parse("pushscheme://com.huawei.codelabpush/deeplink?"));
        startIntent.putExtra("name", "abc");
        startIntent.putExtra("age", 180);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //打印该Intent的URI
        String uri = startIntent.toUri(Intent.URI_INTENT_SCHEME);
        Log.d("intentUri", uri);
    }

    public static void syncPushState(Context context){
        int pushType = getPushType(context);
        // Uploads only for stored push type 3 with a logged-in user; any other type returns
        // without a network call.
        if(pushType==3&& HttpMethods.getInstance(context).isLoggedIn()){
            HttpMethods.getInstance(context).uploadPushId(pushType,null);
        }
    }

    public static void savePushType(Context context,int pushType){
        AppStorage.getInstance(context.getApplicationContext()).setPushType(pushType);
    }

    public static int getPushType(Context context){
        return  AppStorage.getInstance(context.getApplicationContext()).getPushType();
    }

    public static void savePushId(String pushId){
        // Takes the storage from BoltApplication's static instance rather than from a Context
        // argument.
        AppStorage.getInstance(BoltApplication.instance).setHpushId(pushId);
    }

}
