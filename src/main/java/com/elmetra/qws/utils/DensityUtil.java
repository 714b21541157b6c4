/*
 * Converts between dp, sp and pixels, and reports the screen size, using display metrics read once
 * in the constructor. getInstance caches the first instance, so later contexts are ignored. The
 * public constructor still allows separate instances.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {
    private float density;
    private float scaledDensity;
    private int screenWidth;
    private int screenHeight;

    private static DensityUtil instance;

    public static DensityUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DensityUtil(context);
        }
        return instance;
    }

    public DensityUtil(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.density = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.scaledDensity = metrics.scaledDensity;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dp2px(float dpValue) {
        // Rounds half away from zero. For example, 1.25 dp at density 2 gives 2.5 + 0.5 = 3, and
        // -1.25 dp gives -3.
        return (int) (dpValue * density + 0.5f * (dpValue>=0?1:-1));
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dp(int pxValue) {
        return (int) (pxValue / density + 0.5f * (pxValue>=0?1:-1));
    }

    /**
     * 根据手机的分辨率将px（像素）转成为sp
     */
    public int px2sp(float pxValue) {
        // Always adds 0.5, so the rounding is to the nearest value only for inputs that are not
        // negative.
        return (int) (pxValue / scaledDensity + 0.5f);
    }

    /**
     * 根据手机的分辨率将sp转成为px
     */
    public int sp2px(float spValue) {
        return (int) (spValue * scaledDensity + 0.5f);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
