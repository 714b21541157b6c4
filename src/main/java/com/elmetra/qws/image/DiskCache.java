/*
 * Stores bitmaps as compressed files in one directory, one file per URL, and keeps a synchronized,
 * access-ordered map from URL to absolute path. get and put hold the map's lock for their whole
 * body. A file found on disk but not yet mapped is added to the map on its first get. Only the
 * first getInstance call chooses the directory; later calls return that instance and ignore their
 * arguments.
 */
package com.elmetra.qws.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmetra.qws.utils.BoltLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

class DiskCache
{
    private static final String TAG = "DiskCache";

    /**
     * LinkedHashMap的初始容量。
     */
    private static final int MAX_CACHE_CAPACITY = 32;

    /**
     * LinkedHashMap的加载因子。
     */
    private static final float LOAD_FACTOR = 0.75f;

    private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

    private int quality = 75;

    /**
     * 持久化硬盘缓存的目录。
     */
    private File directory;

    private static DiskCache instance;

    /**
     * url到本地文件路径的映射，其LinkedHashMap的排序模式为访问顺序。
     */
    private final Map<String, String> memoryCache = Collections.synchronizedMap(new LinkedHashMap<String, String>(
            MAX_CACHE_CAPACITY, LOAD_FACTOR, true));

    private DiskCache(Context context, File imageDir)
    {
        directory = imageDir;
    }

    public static DiskCache getInstance(Context context, File imageDir)
    {
        if (null == instance)
        {
            instance = new DiskCache(context, imageDir);
        }
        return instance;
    }

    /**
     * The check runs without the map's lock, and a file already on disk counts even if it was
     * never put through this instance.
     */
    public boolean contains(String url)
    {
        if (memoryCache.containsKey(url))
        {
            return true;
        }

        File file = fileFor(directory, url);

        return file.exists();
    }

    public Bitmap get(String url)
    {
        synchronized (memoryCache)
        {
            String fileName = memoryCache.get(url);
            if (null != fileName)
            {
                return BitmapFactory.decodeFile(fileName);
            }
            else
            {
                File file = fileFor(directory, url);
                if (file.exists())
                {
                    memoryCache.put(url, file.getAbsolutePath());
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        }

        return null;
    }

    /**
     * Returns true without writing when the URL is already mapped, so a later put never replaces
     * the stored file. Encoding uses the format and quality from setCompressOptions, which default
     * to PNG at 75; PNG ignores quality.
     */
    public boolean put(String url, Bitmap bitmap)
    {
        synchronized (memoryCache)
        {
            if (null == memoryCache.get(url))
            {
                File file = fileFor(directory, url);
                try
                {
                    this.writeBitmap(bitmap, file.getAbsolutePath(), format, quality);
                    memoryCache.put(url, file.getAbsolutePath());
                    return true;
                }
                catch (IOException e)
                {
                    // 写入失败时删除硬盘上不完整的文件。
                    deleteFile(file);
                    BoltLogger.debug(TAG, "writeBitmap error:" + url);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Empties the map first, then deletes each entry in the directory. A missing directory makes
     * listFiles return null, and the method stops there.
     */
    public void clear()
    {
        synchronized (memoryCache)
        {
            memoryCache.clear();
            File[] files = directory.listFiles();
            if (null == files)
            {
                return;
            }
            for (int i = 0; i < files.length; i++)
            {
                files[i].delete();
            }
        }
    }

    public void setCompressOptions(Bitmap.CompressFormat format, int quality)
    {
        this.format = format;
        this.quality = quality;
    }

    private void deleteFile(File file)
    {
        if (null != file && file.exists())
        {
            file.delete();
        }
    }

    /**
     * Creates any missing parent directories and the empty file before opening the stream. The
     * stream is closed in finally, so an IOException still releases it and reaches put, which
     * deletes the partial file.
     */
    private void writeBitmap(Bitmap bitmap, String local, Bitmap.CompressFormat format, int quality) throws IOException
    {
        FileOutputStream os = null;
        File target = new File(local);
        File parent = target.getParentFile();
        if (!parent.exists())
        {
            parent.mkdirs();
        }
        target.createNewFile();

        try
        {
            os = new FileOutputStream(local);
            bitmap.compress(format, quality, os);
            os.flush();
        }
        finally
        {
            if (null != os)
            {
                os.close();
            }
        }
    }

    /**
     * 获取用于保存网络图片的文件。
     *
     * @param dir 目录
     * @param url 网络图片的url
     * @return 保存网络图片的文件
     */
    public File fileFor(File dir, String url)
    {
        // The name is the decimal String.hashCode of the URL, so it can carry a leading minus sign
        // and has no extension.
        return new File(dir, String.valueOf(url.hashCode()));
    }
}
