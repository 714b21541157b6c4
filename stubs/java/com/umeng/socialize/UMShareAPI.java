// Stand-in for the UMeng social sign-in API (no platform apps or servers here): every sign-in and
// profile request answers onStart and then onComplete on the main looper, for the one account of
// that platform the stand-in keeps for this phone (an id made once and stored, a name, a gender and
// a picture it draws once into the app's files); not the real SDK.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        answer(activity, media, 0, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        answer(activity, media, 2, listener);
    }

    private void answer(Activity activity, final SHARE_MEDIA media, final int action, final UMAuthListener listener) {
        final Map<String, String> data = account(activity.getApplicationContext(), media);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onStart(media);
                listener.onComplete(media, action, data);
            }
        });
    }

    /** The platform's account on this phone, made at its first use: Weibo's id is "uid", the others' "openid" (WeChat's also "unionid"). */
    private static synchronized Map<String, String> account(Context context, SHARE_MEDIA media) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_socialize_accounts", Context.MODE_PRIVATE);
        String id = prefs.getString(media.name(), null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(media.name(), id).commit();
        }
        File picture = new File(context.getFilesDir(), "umeng_" + media.name() + ".png");
        if (!picture.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | id.hashCode());
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                picture.delete();
            }
        }
        Map<String, String> data = new HashMap<>();
        data.put(media == SHARE_MEDIA.SINA ? "uid" : "openid", id);
        if (media == SHARE_MEDIA.WEIXIN) {
            data.put("unionid", id);
        }
        data.put("screen_name", "user" + id.substring(0, 6));
        data.put("gender", "1");
        data.put("profile_image_url", Uri.fromFile(picture).toString());
        return data;
    }
}
