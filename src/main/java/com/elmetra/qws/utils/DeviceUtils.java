/*
 * Answers feature questions about the running system: each API check compares
 * Build.VERSION.SDK_INT with a version code through atLeast, and several checks simply reuse
 * another one. Device checks look at Build fields, use reflection on Build, or read system
 * properties by running getprop in a child process. isAppInstalled and isDebugBuild ask the
 * package manager and the application's flags. No state is kept, so the methods may be called in
 * any order.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.elmetra.scoreboard.BoltApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Checks of the platform level the running system offers, and of the ROM it runs.
 * Each check is named after the feature its callers guard.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True for the given level and every later one; e.g. on level 19, atLeast(19) holds and
     * atLeast(21) does not.
     */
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
        // True only from Honeycomb up to the release before Lollipop; Lollipop and later get
        // false.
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
        // The substring matches are case-sensitive, so a build that matches none of these patterns
        // counts as a real device.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /** The running app is a debuggable build. */
    public static boolean isDebugBuild() {
        // Gives false while the application instance is not set yet, so no null context is used.
        return BoltApplication.instance != null && NetworkUtils.isDebugEnabled(BoltApplication.instance);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static final String EMUI_VERSION_PROPERTY = "ro.build.version.emui";

    public static boolean isQikuDevice() {
        return Build.MANUFACTURER.equals("QiKU");
    }

    public static boolean isEmuiDevice() {
        return hasAnyProperty(EMUI_VERSION_PROPERTY);
    }

    public static boolean isXiaomiDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equals("Xiaomi");
    }

    public static boolean hasSmartBar() {
        try {
            // getMethod throws when Build has no public hasSmartBar, so reaching the return means
            // the method exists, and the null check then always passes.
            Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasAnyProperty(String... propNames) {
        for (String prop : propNames) {
            // TextUtils.isEmpty treats null (no output or a failed read) and an empty line the
            // same way, as an unset property; the first property that is set ends the loop with
            // true.
            if (!TextUtils.isEmpty(readSystemProperty(prop))) {
                return true;
            }
        }
        return false;
    }

    private static String readSystemProperty(String propName) {
        BufferedReader input = null;
        try {
            // Runs the getprop tool and reads only the first line of its output, which holds the
            // property value.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()),
                    1024
            );
            // readLine gives null when the process printed nothing.
            String line = input.readLine();
            input.close();
            return line;
        } catch (IOException e) {
            return null;
        } finally {
            if (input != null) try {
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
