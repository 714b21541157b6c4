/*
 * No-op ActivityCallback that reports neither ringing nor paused. showWarning stores one under a
 * warning's key while that warning's window is being started.
 */
package com.elmetra.qws.activity;

import com.elmetra.qws.contacts.WarnTool;

/**
 * 占位实现，标记某个告警的窗口正在打开
 */
class EmptyWarning implements ActivityCallback {

    @Override
    public void close() {

    }

    @Override
    public void update(WarnTool.WarnInfo info, int imageResId) {

    }

    @Override
    public boolean isRinging() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }
}
