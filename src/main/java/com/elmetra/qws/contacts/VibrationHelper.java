/*
 * Static wrappers that vibrate the device once for a given number of milliseconds, or by an on/off
 * pattern. When isRepeat is true, the pattern loops from index 1. The app needs the VIBRATE
 * permission for either call.
 */
package com.elmetra.qws.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {

    public static void vibrate(Activity activity, long duration) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    public static void vibratePattern(Activity activity, long[] pattern, boolean isRepeat) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // -1不重复，非-1为从pattern的指定下标开始重复
        vibrator.vibrate(pattern, isRepeat ? 1 : -1);
    }
}
