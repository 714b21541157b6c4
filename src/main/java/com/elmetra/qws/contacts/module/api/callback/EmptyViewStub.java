package com.elmetra.qws.contacts.module.api.callback;

import android.app.Activity;

/**
 * 两个Activity相关联
 */

public interface EmptyViewStub {
    /**
     * @param config 关联的Activity
     */
    void onPair(Activity activity,Activity config);
}
