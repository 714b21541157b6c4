/*
 * Wraps the Umeng social API for third-party login and for the share panel. init() must run first,
 * because it sets the activity, the API and a main-thread handler. The host activity forwards its
 * results through onActivityResult. login() reports through LoginCallback with a code: 200 for
 * success, 100 for an error, 101 for a cancel, 102 for a WEIXIN profile failure and 103 for a
 * missing or unsupported app. share() and the lookup methods translate between the model's shareto
 * numbers 1–5 and SHARE_MEDIA values.
 */
package com.elmetra.qws.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.ShareModel;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.qq.tencent.Tencent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHelper {
    private UMShareAPI umShareApi = null;
    private Map<SHARE_MEDIA, ShareModel.ShareDetail> shareMap = new HashMap<>();
    private Activity activity;
    private Handler handler;

    /**
     * onStart fires at once and onFinish fires 500 ms later on the main thread, whatever the
     * outcome. onResult can therefore arrive before or after onFinish.
     */
    public interface LoginCallback {
        void onStart();

        void onResult(int code, String message, SHARE_MEDIA media, String uid, String unionId);

        void onFinish();
    }

    public void init(Activity activity) {
        this.activity = activity;
        umShareApi = UMShareAPI.get(activity.getApplicationContext());
        handler = new Handler(Looper.getMainLooper());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        umShareApi.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isQqSsoSupported() {
        // Creates a new Tencent instance on each call.
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                activity);
        return mTencent.isSupportSSOLogin(activity);
    }

    public boolean isWeixinInstalled() {
        return WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID").isWXAppInstalled();
    }

    public void login(final UMShareAPI api, final SHARE_MEDIA media, final LoginCallback callback) {
        // The onStart and onFinish pair is set up before the install checks, so even an early 103
        // result is wrapped by them.
        callback.onStart();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                callback.onFinish();
            }
        }, 500);

        // When the required app is missing, the call returns before doOauthVerify, so no SDK
        // callback follows.
        if ((media == SHARE_MEDIA.WEIXIN) && (!isWeixinInstalled())) {
            callback.onResult(103, "安装微信后才可以登录！", media, null, null);
            return;
        }

        if ((media == SHARE_MEDIA.QQ) && (!isQqSsoSupported())) {
            callback.onResult(103, "QQ未安装或者此版本不支持sso登陆！", media, null, null);
            return;
        }

        api.doOauthVerify(activity, media, new UMAuthListener() {

            @Override
            public void onComplete(final SHARE_MEDIA media, int arg1, Map<String, String> map) {
                if (map != null) {
                    // SINA gives its user id under "uid", and the other platforms under "openid".
                    final String userId = media == SHARE_MEDIA.SINA ? map.get("uid") : map.get("openid");

                    if (media == SHARE_MEDIA.WEIXIN) {
                        // WeChat needs a second profile request for unionid. If that request
                        // errors or is cancelled, onResult reports 100 or 101.
                        api.getPlatformInfo(activity, media, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {

                            }

                            @Override
                            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                                if (map != null) {
                                    // unionid is read only when the platform is WEIXIN, and is
                                    // null otherwise.
                                    String unionId = share_media == SHARE_MEDIA.WEIXIN ? map.get("unionid") : null;
                                    callback.onResult(200, null, share_media, userId, unionId);
                                } else {
                                    callback.onResult(102, "微信登录错误！", share_media, null, null);
                                }
                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                                callback.onResult(100, "第三方登录错误！", share_media, null, null);
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media, int i) {
                                callback.onResult(101, "第三方登录取消！", share_media, null, null);
                            }
                        });
                    } else {
                        callback.onResult(200, null, media, userId, null);
                    }
                } else {
                    callback.onResult(100, "第三方登录错误！", media, null, null);
                }
            }

            @Override
            public void onStart(SHARE_MEDIA arg0) {
            }

            @Override
            public void onError(SHARE_MEDIA arg0, int arg1,
                                Throwable throwable) {
                callback.onResult(100, "第三方登录错误！", arg0, null, null);
            }

            @Override
            public void onCancel(SHARE_MEDIA arg0, int arg1) {
                callback.onResult(101, "第三方登录取消！", arg0, null, null);
            }
        });
    }

    public void share(ShareModel model, DevFeatureModel feature, UMShareListener listener) {
        // The two lists grow in step, because each case adds to both, so index i of the platform
        // array matches index i of the content array.
        List<SHARE_MEDIA> sharesMediaList = new ArrayList<>();
        List<ShareContent> contentList = new ArrayList<>();

        for (ShareModel.ShareDetail detail : model.share) {
            String icon = detail.getIcon(feature);
            UMImage image = null;
            // An empty icon leaves the content without an image, so only the title is shared.
            if (!TextUtils.isEmpty(icon)) {
                image = new UMImage(activity, icon);
            }

            // Details whose shareto is outside 1–5 are skipped. A repeated shareto value adds a
            // second entry for the same platform.
            switch (detail.shareto) {
                case 1: //微信
                    sharesMediaList.add(SHARE_MEDIA.WEIXIN);
                    ShareContent contentWxFriend = new ShareContent();
                    contentWxFriend.mText = detail.title;
                    contentWxFriend.mMedia = image;
                    contentList.add(contentWxFriend);
                    break;

                case 2: //朋友圈
                    sharesMediaList.add(SHARE_MEDIA.WEIXIN_CIRCLE);
                    ShareContent contentWxCircle = new ShareContent();
                    contentWxCircle.mText = detail.title;
                    contentWxCircle.mMedia = image;
                    contentList.add(contentWxCircle);
                    break;

                case 3: //qq
                    sharesMediaList.add(SHARE_MEDIA.QQ);
                    ShareContent contentQq = new ShareContent();
                    contentQq.mText = detail.title;
                    contentQq.mMedia = image;
                    contentList.add(contentQq);
                    break;

                case 4: //qq空间
                    sharesMediaList.add(SHARE_MEDIA.QZONE);
                    ShareContent contentQqZone = new ShareContent();
                    contentQqZone.mText = detail.title;
                    contentQqZone.mMedia = image;
                    contentList.add(contentQqZone);
                    break;

                case 5: //新浪微博
                    sharesMediaList.add(SHARE_MEDIA.SINA);
                    ShareContent contentWeibo = new ShareContent();
                    contentWeibo.mText = detail.title;
                    contentWeibo.mMedia = image;
                    contentList.add(contentWeibo);
                    break;
            }
        }

        SHARE_MEDIA[] sharesMediaArray = sharesMediaList.toArray(new SHARE_MEDIA[sharesMediaList.size()]);
        ShareContent[] contentArray = contentList.toArray(new ShareContent[contentList.size()]);

        ShareAction action = new ShareAction(activity)
                .setDisplayList(sharesMediaArray)
                .setContentList(contentArray)
                .setCallback(listener);
        action.open();
    }


    /**
     * 获取某个分享项的信息
     */
    public ShareModel.ShareDetail getShareDetail(ShareModel shareModel, SHARE_MEDIA shareTo) {
        // Platforms outside the five supported ones keep -1, match no detail, and return null.
        int type = -1;

        if (shareTo == SHARE_MEDIA.WEIXIN) {
            type = 1;
        } else if (shareTo == SHARE_MEDIA.WEIXIN_CIRCLE) {
            type = 2;
        } else if (shareTo == SHARE_MEDIA.QQ) {
            type = 3;
        } else if (shareTo == SHARE_MEDIA.QZONE) {
            type = 4;
        } else if (shareTo == SHARE_MEDIA.SINA) {
            type = 5;
        }

        // The first detail with a matching shareto is returned.
        for (ShareModel.ShareDetail shareDetail : shareModel.share) {
            if (shareDetail.shareto == type) {
                return shareDetail;
            }
        }

        return null;
    }

    /**
     * 获取某个分享项的分享地址
     */
    public String getShareUrl(ShareModel shareModel, SHARE_MEDIA shareTo) {
        // The model must contain a detail for every supported platform, because shareDetail is
        // used without a null check.
        ShareModel.ShareDetail shareDetail = getShareDetail(shareModel, shareTo);

        if (shareTo == SHARE_MEDIA.WEIXIN) {
            // The number is appended with '&', so url must already hold a query string.
            return shareDetail.url + "&shareto=" + 1;
        } else if (shareTo == SHARE_MEDIA.WEIXIN_CIRCLE) {
            return shareDetail.url + "&shareto=" + 2;
        } else if (shareTo == SHARE_MEDIA.QQ) {
            return shareDetail.url + "&shareto=" + 3;
        } else if (shareTo == SHARE_MEDIA.QZONE) {
            return shareDetail.url + "&shareto=" + 4;
        } else if (shareTo == SHARE_MEDIA.SINA) {
            return shareDetail.url + "&shareto=" + 5;
        }

        return null;
    }
}
