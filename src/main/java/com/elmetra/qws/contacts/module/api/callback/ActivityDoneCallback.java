/*
 * Implementers receive an Activity through onActivityDone, its only method.
 */
package com.elmetra.qws.contacts.module.api.callback;

import android.app.Activity;

public interface ActivityDoneCallback {
    void onActivityDone(Activity activity);
}
