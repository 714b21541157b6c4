/*
 * Static helpers that find the external and internal cache directories and measure storage space.
 * The private constructor prevents instances. The cache-dir methods fall back to a path built by
 * hand when the platform returns null; that directory is neither checked nor created.
 */
package com.elmetra.qws.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储卡帮助类
 */
public class StorageUtils {

    private StorageUtils() {

    }

    /**
     * 获取外部存储根目录的绝对路径
     * @return 外部存储根目录路径
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 检查外部存储是否可用
     *
     * @return 是否可读或者可写
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * 获取外部缓存目录
     *
     * @param ctx {@link Context}
     * @return 外部存储目录的文件 <设备>/Android/data/包名/cache
     */
    @SuppressLint("SdCardPath")
    public static File getExternalCacheDir(Context ctx) {
        File externalCacheDir = ctx.getExternalCacheDir();
        if (externalCacheDir == null) {
            // Builds the usual per-app cache path under external storage when getExternalCacheDir
            // returns null, for example when storage is not mounted.
            return new File(getExternalStoragePath() + "/Android/data/" + ctx.getPackageName() + "/cache");
        }
        return externalCacheDir;
    }

    /**
     * 获取内部缓存目录
     *
     * @param ctx {@link Context}
     * @return 内部存储目录的文件 /data/data/包名/cache
     */
    @SuppressLint("SdCardPath")
    public static File getInternalCacheDir(Context ctx) {
        File cacheDir = ctx.getCacheDir();
        if (cacheDir == null) {
            return new File("/data/data/" + ctx.getPackageName() + "/cache");
        }
        return cacheDir;
    }

    /**
     * 获取外部存储的存储大小
     * @return byte 单位
     */
    public static long getExternalStorageSize() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        int blockSize = fs.getBlockSize();
        int blockCount = fs.getBlockCount();
        // Casting to long before multiplying avoids int overflow. For example, 4096 × 1,000,000
        // blocks is 4,096,000,000, which is more than the int maximum.
        return (long) blockSize * blockCount;
    }

    /**
     * 获取可用空间大小
     *
     * @param path {@link File}
     * @return byte ，单位
     */
    @TargetApi(VERSION_CODES.GINGERBREAD)
    @SuppressWarnings("deprecation")
    public static long getAvailableSpace(File path) {
        if (DeviceUtils.hasGingerbread()) {
            // From Gingerbread on, File.getUsableSpace gives the space this app can use. Older
            // systems fall back to available blocks times block size, with the same cast to long.
            return path.getUsableSpace();
        } else {
            StatFs stats = new StatFs(path.getPath());
            return (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }

    }


}
