/*
 * Implementers receive an Activity through onActivity, the only method declared.
 */
package com.elmetra.qws.contacts.module.api.callback;

import android.app.Activity;

/**
 * 单个Activity的回调
 */

public interface ActivityCallback {
    void onActivity(Activity activity);
}
