package com.elmetra.qws.utils;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Files and folders the app keeps in its cache: camera shots, cropped pictures and the update
 * download.
 */
public class CacheFileUtil {

    private CacheFileUtil() {
    }

    /**
     * A new file for the camera app to write a photo into, in the external cache (the camera
     * app must reach it).
     */
    public static File createCameraFile(Activity activity) {
        return new File(dir(StorageUtils.getExternalCacheDir(activity), "camera"),
                "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /** Where the image editor saves the cropped picture; one file, overwritten each time. */
    public static File getCropFile(Context context) {
        return new File(dir(StorageUtils.getInternalCacheDir(context), "crop"), "crop.jpg");
    }

    /** Folder of the downloaded update package (external, so the installer can read it). */
    public static String getApkDir(Activity activity) {
        return dir(StorageUtils.getExternalCacheDir(activity), "apk").getAbsolutePath();
    }

    /** Folder of the text file that records the downloaded package's digest. */
    public static String getTextDir(Activity activity) {
        return getApkDir(activity);
    }

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
