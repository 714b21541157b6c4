// Stand-in for the UMeng share panel (no platform apps here): open() hands the first platform's
// content (its text and picture link) to the system's share chooser (ACTION_SEND) and answers
// onStart and onResult for that platform on the main looper; not the real SDK.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareContent[] contentList = new ShareContent[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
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
        if (displayList.length == 0) {
            return;
        }
        final SHARE_MEDIA media = displayList[0];
        ShareContent content = contentList.length > 0 ? contentList[0] : new ShareContent();
        String text = content.mText == null ? "" : content.mText;
        if (content.mMedia != null) {
            text = text + "\n" + content.mMedia.toUrl();
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(media);
                listener.onResult(media);
            }
        });
    }
}
