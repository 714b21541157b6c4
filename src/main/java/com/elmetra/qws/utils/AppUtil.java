/*
 * Static helpers used across the app. Every toast goes through makeGeneralToast, and every intent
 * launch goes through the private startActivity, so a missing handler is logged rather than
 * thrown. There are also package and device details, keyboard and status bar helpers, and masking
 * that keeps the head and tail of a number and stars the middle. The class has a private
 * constructor and no state of its own; the only value it persists is the fallback device id.
 */
package com.elmetra.qws.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.UUID;

/**
 * App-wide helpers: toasts, phone calls, version info, keyboard, settings and masking of
 * personal numbers.
 */
public class AppUtil {

    private static final String TAG = "AppUtil";

    private AppUtil() {
    }

    /**
     * Shows a short toast and returns it, so callers can keep it and show it again.
     */
    public static Toast makeGeneralToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static Toast makeGeneralToastFromResource(Context context, int resId) {
        return makeGeneralToast(context, context.getString(resId));
    }

    /**
     * Shows msg followed by the code in brackets; code 0 shows msg alone.
     */
    public static Toast makeGeneralToastWithCode(Context context, String msg, int code) {
        // For example, "Load failed" with 404 gives "Load failed(404)"; no space is added before
        // the bracket.
        return makeGeneralToast(context, code == 0 ? msg : msg + "(" + code + ")");
    }

    public static void showToast(Context context, String msg) {
        makeGeneralToast(context, msg);
    }

    /**
     * Opens the dialer with the number filled in; the user confirms the call.
     */
    public static void dialPhone(Context context, String phone) {
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void callPhone(Context context, String phone) {
        // Goes through dialPhone, so it also only opens the dialer and places no call itself.
        dialPhone(context, phone);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A missing package info and a null versionName both give "", so callers never get null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The device's ANDROID_ID; where there is none, a random id made once and kept in the
     * app's preferences.
     */
    public static String getDeviceUniqueId(Context context) {
        // ANDROID_ID can be null or empty, and the check below treats both the same way.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        id = prefs.getString("uuid", null);
        // Generated only on the first call without an ANDROID_ID; commit writes it synchronously,
        // so later calls read the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).commit();
        }
        return id;
    }

    public static String getCopyright() {
        // The year comes from the device clock at call time.
        return "Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " All Rights Reserved";
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name. An id of 0 means there is
        // no such resource, and the method then returns 0 instead of throwing.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Opens this app's page in the system settings (permissions).
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, intent);
    }

    public static void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * "13812345678" gives "138****5678".
     */
    public static String maskPhoneNumber(String phone) {
        return mask(phone, 3, 4);
    }

    /**
     * Keeps the first and last four characters, e.g. "1101**********1234".
     */
    public static String maskIdCard(String idCard) {
        return mask(idCard, 4, 4);
    }

    public static void playDefaultNotificationSound(Context context) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    private static String mask(String text, int head, int tail) {
        // Text too short to hide anything is returned as it is, for example a 7-character phone
        // number; null becomes "".
        if (text == null || text.length() <= head + tail) {
            return text == null ? "" : text;
        }
        StringBuilder sb = new StringBuilder(text.substring(0, head));
        // One star per hidden character: 11 characters with head 3 and tail 4 give 4 stars.
        for (int i = head; i < text.length() - tail; i++) {
            sb.append('*');
        }
        return sb.append(text.substring(text.length() - tail)).toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra details, only the basic fields such as the version name
            // and code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            BoltLogger.error(TAG, e);
            return null;
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BoltLogger.error(TAG, e);
        }
    }
}
