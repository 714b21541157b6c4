package com.elmetra.qws.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elmetra.scoreboard.BoltApplication;

/**
 * Checks of the platform level the running system offers (ROM checks live in DeviceUtils2).
 * Each check is named after the feature its callers guard.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean hasGingerbread() {
        return atLeast(Build.VERSION_CODES.GINGERBREAD);
    }

    public static boolean hasHoneycomb() {
        return atLeast(Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isHoneycombOrLater() {
        return hasHoneycomb();
    }

    public static boolean hasJellyBeanMr1() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /** AsyncTask.executeOnExecutor exists. */
    public static boolean isExecutorSupported() {
        return hasHoneycomb();
    }

    /** The date picker still has the old calendar view (before the material picker). */
    public static boolean isLegacyDatePicker() {
        return hasHoneycomb() && !atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** The window can draw under a translucent status bar. */
    public static boolean isTranslucentStatusBar() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean isImmersiveStatusBar() {
        return isTranslucentStatusBar();
    }

    /** Settings.ACTION_APPLICATION_DETAILS_SETTINGS exists. */
    public static boolean isAppDetailsSupported() {
        return hasGingerbread();
    }

    /** BluetoothManager and Bluetooth LE exist. */
    public static boolean isBleSdkSupported() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /** WebSettings.setMixedContentMode exists. */
    public static boolean supportsMixedContentMode() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** WebView.removeJavascriptInterface exists. */
    public static boolean supportsRemoveJavascriptInterface() {
        return hasHoneycomb();
    }

    /** Guards the file-URL access settings of WebSettings (Jelly Bean). */
    public static boolean hasJellyBean() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    /** JSONArray.remove exists. */
    public static boolean supportsJsonArrayRemove() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /** The running app is a debuggable build. */
    public static boolean isDebugBuild() {
        return BoltApplication.instance != null && NetworkUtils.isDebugEnabled(BoltApplication.instance);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
