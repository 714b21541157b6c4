package com.elmetra.qws.activity;

import com.elmetra.qws.contacts.WarnTool;

/**
 * Activity对外的回调
 */
interface ActivityCallback {

    boolean isActive();

    void showLoading();

    boolean isLoading();

    /**
     * Receives a WarnTool.WarnInfo together with an int request code.
     */
    void onResult2(WarnTool.WarnInfo info, int requestCode);

}
