// Stand-in for the UMeng common SDK's device info (the served common 1.5.4 jar fails bytecode
// verification at run time): the Android id and the fixed MAC text Android reports to apps; not
// the real SDK.
package com.umeng.commonsdk.statistics.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceConfig {
    private DeviceConfig() {
    }

    public static String getDeviceIdForGeneral(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMac(Context context) {
        return "02:00:00:00:00:00";
    }
}
