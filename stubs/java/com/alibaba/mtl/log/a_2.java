// Stand-in for the obfuscated class of Alibaba's logging SDK that hands out the application
// context (the running Application); not the real SDK.
package com.alibaba.mtl.log;

import android.content.Context;

public class a_2 {
    private a_2() {
    }

    public static Context getContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
