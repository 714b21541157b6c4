// Stand-in for the UMeng share panel (no platform apps here): open() answers onStart and onCancel
// for the first platform on the main looper, as if the user closed the panel; not the real SDK.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareContent[] contentList = new ShareContent[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list == null ? new SHARE_MEDIA[0] : list.clone();
        return this;
    }

    public ShareAction setContentList(ShareContent... list) {
        this.contentList = list == null ? new ShareContent[0] : list.clone();
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public void open() {
        final UMShareListener listener = callback;
        if (listener == null || displayList.length == 0) {
            return;
        }
        final SHARE_MEDIA media = displayList[0];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(media);
                listener.onCancel(media);
            }
        });
    }
}
