package com.elmetra.qws.activity;

import com.elmetra.qws.contacts.WarnTool;

/**
 * Activity对外的回调
 */
interface ActivityCallback {

    boolean isPaused();

    void close();

    boolean isRinging();

    /**
     * Receives a WarnTool.WarnInfo together with an image resource id.
     */
    void update(WarnTool.WarnInfo info, int imageResId);

}
