/*
 * Carries a login function code through the local broadcast under action_login. The code is read
 * from an Intent extra.
 */
package com.elmetra.qws.event;

import android.content.Intent;

import com.elmetra.qws.utils.LocalBroadcast;

public class LoginEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "action_login";
    private int loginFunction = 0;

    public LoginEvent(Intent intent) {
        // A null intent, or one without the param_login_fun extra, leaves loginFunction at 0. The
        // no-argument constructor leaves it at 0 too.
        if (intent != null)
            loginFunction = intent.getIntExtra("param_login_fun", 0);
    }

    public LoginEvent() {

    }

    public int getLoginFunction() {
        return loginFunction;
    }
}
