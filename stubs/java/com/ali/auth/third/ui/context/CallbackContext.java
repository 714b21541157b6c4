// Stand-in for the Taobao sign-in SDK's activity-result hook; there is no pending sign-in to finish;
// not the real SDK.
package com.ali.auth.third.ui.context;

import android.content.Intent;

public class CallbackContext {
    private CallbackContext() {
    }

    /** False: the result does not belong to a sign-in. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
