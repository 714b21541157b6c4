// Stand-in for the QQ SDK entry point bundled with UMeng (no QQ app here): single sign-on is never
// supported; not the real SDK.
package com.umeng.qq.tencent;

import android.app.Activity;
import android.content.Context;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }
}
