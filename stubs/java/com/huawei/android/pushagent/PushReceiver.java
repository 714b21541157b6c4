// Stand-in for the Huawei push agent's receiver class; only its Event enum is used; not the real SDK.
package com.huawei.android.pushagent;

public class PushReceiver {
    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }

    private PushReceiver() {
    }
}
