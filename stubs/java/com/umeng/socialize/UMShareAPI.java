// Stand-in for the UMeng social sign-in API (no platform apps or servers here): every sign-in and
// profile request answers onStart and then onCancel on the main looper; a test may make the next
// answers onComplete with given data through setTestAuthData; not the real SDK.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI instance;
    private static Map<String, String> testAuthData;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Only tests set this: non-null makes sign-in and profile requests complete with a copy of it. */
    public static synchronized void setTestAuthData(Map<String, String> data) {
        testAuthData = data == null ? null : new HashMap<>(data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        answer(media, 0, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        answer(media, 2, listener);
    }

    private void answer(final SHARE_MEDIA media, final int action, final UMAuthListener listener) {
        final Map<String, String> data;
        synchronized (UMShareAPI.class) {
            data = testAuthData == null ? null : new HashMap<>(testAuthData);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onStart(media);
                if (data != null) {
                    listener.onComplete(media, action, data);
                } else {
                    listener.onCancel(media, action);
                }
            }
        });
    }
}
