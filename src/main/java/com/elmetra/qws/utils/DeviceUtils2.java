package com.elmetra.qws.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class DeviceUtils2 {

    private static final String EMUI_VERSION_PROPERTY = "ro.build.version.emui";

    public static boolean isQikuDevice() {
        // Exact, case-sensitive match against Build.MANUFACTURER.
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
            // getMethod throws when Build has no public method with this name, so true only means
            // the method exists. It is never invoked.
            Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true as soon as one property reads non-empty. A null from a failed read and an empty
     * line both count as absent.
     */
    private static boolean hasAnyProperty(String... propNames) {
        for (String prop : propNames) {
            if (!TextUtils.isEmpty(readSystemProperty(prop))) {
                return true;
            }
        }
        return false;
    }

    private static String readSystemProperty(String propName) {
        BufferedReader input = null;
        try {
            // Starts a separate getprop process on every call and reads only the first line of its
            // output.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()),
                    1024
            );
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
