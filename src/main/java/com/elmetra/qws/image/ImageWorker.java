/*
 * Loads images from http and https URLs into ImageViews, or preloads them, through three tiers: an
 * LruCache of BitmapDrawables keyed by URL plus effect flags, a DiskCache under the app cache
 * directory, and an OkHttp download. display and preload put a TaskDrawable on the view that
 * points to a new LoadTask and start that task on a three-thread pool. Before slow steps the task
 * checks that the view still points to it. A per-URL lock lets one task download while later tasks
 * wait and then read the caches. The result returns through a Handler to the thread that created
 * the task, optionally greyscaled, blurred or faded in.
 */
package com.elmetra.qws.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.IoUtils;
import com.elmetra.qws.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 此类统一管理应用中的图片加载行为。<br>
 *
 * 功能包括：
 * <ul>
 * <li>网络请求去重；</li>
 * <li>管理图片的内存缓存和硬盘缓存；</li>
 * <li>支持加载网络图片；</li>
 * <li>支持淡入效果；</li>
 * <li>支持对图片做效果处理。</li>
 * </ul>
 *
 */
@Deprecated
public class ImageWorker
{
    private static final String TAG = "ImageWorker";

    // 图片存储目录名
    private static final String IMAGE_DIR_NAME = "images";

    // 淡入效果的动画时长
    private static final int FADE_DURATION_MS = 200;

    // 模糊半径
    private static final int BLUR_RADIUS = 16;

    // LruCache容量占最大内存的比例，容量单位为KB
    private static final float MEMORY_CACHE_FRACTION = 0.4f;

    // 线程池的线程数
    private static final int THREAD_COUNT = 3;

    private static ImageWorker instance;

    /**
     * 图片存储目录。
     */
    private final File imageDir;

    private final DiskCache diskCache;

    /**
     * 把图片转成drawable，用于在ImageView中显示。
     */
    private Resources resources;

    private Context appContext;

    /**
     * 内存缓存
     */
    private final LruCache<String, BitmapDrawable> memoryCache;

    private final Executor executor;

    /**
     * 每个url对应的锁，用于网络请求去重，这里使用弱引用。
     */
    private final WeakHashMap<String, ReentrantLock> lockMap = new WeakHashMap<String, ReentrantLock>(THREAD_COUNT);

    /**
     * 屏幕的宽度
     */
    private final int reqWidth;

    /**
     * 屏幕的高度
     */
    private final int reqHeight;

    /**
     * 是否开启淡入效果。
     */
    private boolean fadeEnabled = true;

    private ImageWorker(Context context)
    {
        super();
        resources = context.getResources();
        appContext = context.getApplicationContext();
        executor = Executors.newFixedThreadPool(THREAD_COUNT);

        // 初始化存储网络图片的路径
        imageDir = getImageDir(context);
        
        diskCache = DiskCache.getInstance(context, imageDir);

        // 读取屏幕的宽高，用于加载网络图片时初步缩小Bitmap
        DensityUtil densityUtil = DensityUtil.getInstance(context);
        reqWidth = densityUtil.getScreenWidth();
        reqHeight = densityUtil.getScreenHeight();

        // 初始化LruCache
        int cacheSize = Math.round(MEMORY_CACHE_FRACTION * Runtime.getRuntime().maxMemory() / 1024);
        // The capacity is in kilobytes. With a maxMemory of 268435456 bytes, 0.4 times that
        // divided by 1024 is 104857.6, which rounds to 104858.
        memoryCache = new LruCache<String, BitmapDrawable>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, BitmapDrawable value)
            {
                return sizeOfDrawable(key, value);
            }

            protected int sizeOfDrawable(String key, BitmapDrawable value)
            {
                Bitmap bitmap = value.getBitmap();
                // the cache size will be measured in kilobytes rather than number of items.
                int count = BitmapUtil.byteCount(bitmap) / 1024;
                // Entries are weighed in kilobytes to match the capacity. A bitmap under 1024
                // bytes would weigh 0, so it is counted as 1.
                return 0 == count ? 1 : count;
            }
        };
    }

    /**
     * @param context 上下文
     * @return 存储网络图片的目录
     */
    private File getImageDir(Context context)
    {
        File file;
        // External cache is used when storage is mounted, internal otherwise. The images
        // subdirectory is created later, by the first write in download or DiskCache.
        if (StorageUtils.isExternalStorageMounted())
        {
            file = StorageUtils.getExternalCacheDir(context);
        }
        else
        {
            file = StorageUtils.getInternalCacheDir(context);
        }

        return new File(file, IMAGE_DIR_NAME);
    }

    public static ImageWorker getInstance(Context context)
    {
        if (null == instance)
        {
            synchronized (ImageWorker.class)
            {
                if (null == instance)
                {
                    instance = new ImageWorker(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void display(String path, ImageView imageView)
    {
        display(path, imageView, reqWidth, reqHeight, false, false);
    }

    /**
     *
     * @param path 网络图片的url
     * @param imageView ImageView
     * @param isBlurRequired 是否需要模糊效果
     */
    public void displayBlurred(String path, ImageView imageView, boolean isBlurRequired)
    {
        display(path, imageView, reqWidth, reqHeight, isBlurRequired, false);
    }

    public void displayGrayscale(String path, ImageView imageView)
    {
        display(path, imageView, reqWidth, reqHeight, false, true);
    }

    public void displayWithSize(String path, ImageView imageView, int width, int height)
    {
        display(path, imageView, width, height, false, false);
    }

    /**
     * A null view, or a path that is not http or https, returns without touching the view. A
     * memory hit is shown at once, without fade. On a miss the view gets a TaskDrawable and a new
     * LoadTask, unless its running task already has this URL.
     */
    public void display(String path, ImageView imageView, int width, int height, boolean isBlurRequired, boolean isGrayscale)
    {
        if (null == imageView)
        {
            return;
        }

        if (!isHttpUrl(path))
        {
            return;
        }

        // 先从内存中查找
        BitmapDrawable drawable = memoryCache.get(cacheKey(path, isBlurRequired, isGrayscale));
        if (null != drawable)
        {
            imageView.setImageDrawable(drawable);
        }
        else if (cancelPotentialWork(path, imageView))
        {
            // Reached when the view had no task, or had a task for another URL that was just
            // cancelled. The URL comparison ignores the effect flags, so a request that differs
            // from a running one only in blur or grayscale never reaches this point.
            LoadTask task = new LoadTask(imageView, path, width, height, isBlurRequired, isGrayscale);

            // Keeps the bitmap currently shown inside the TaskDrawable so the view does not go
            // blank while loading. Only a BitmapDrawable, or a TransitionDrawable whose layer 1 is
            // one, is kept; a shape, colour or vector placeholder is not.
            Drawable existingDrawable = imageView.getDrawable();
            Bitmap existingBitmap = null;
            if (existingDrawable instanceof TransitionDrawable)
            {
                TransitionDrawable oldTransitionDrawable = (TransitionDrawable) imageView.getDrawable();
                if (oldTransitionDrawable.getNumberOfLayers() > 1)
                {
                    // The cast holds for the TransitionDrawables built by LoadTask, whose layer 1
                    // is the loaded BitmapDrawable.
                    existingBitmap = ((BitmapDrawable) oldTransitionDrawable.getDrawable(1)).getBitmap();
                }
            }
            else if (existingDrawable instanceof BitmapDrawable)
            {
                existingBitmap = ((BitmapDrawable) existingDrawable).getBitmap();
            }
            TaskDrawable taskDrawable = new TaskDrawable(resources, existingBitmap, task);

            imageView.setImageDrawable(taskDrawable);
            // executeOnExecutor spreads tasks over the pool; the fallback execute uses AsyncTask's
            // default executor.
            if (DeviceUtils.isExecutorSupported())
            {
                task.executeOnExecutor(executor);
            }
            else
            {
                task.execute();
            }
        }
    }

    /**
     * 预加载图片。
     *
     * @param url 网络图片的地址
     */
    public void preload(android.content.Context context, String url)
    {
        preload(context, url, reqWidth, reqHeight, null);
    }

    public void preload(android.content.Context context, String url, BitmapCallback callback)
    {
        preload(context, url, reqWidth, reqHeight, callback);
    }

    public void preload(Context context, String path, int width, int height)
    {
        preload(context, path, width, height, null);
    }

    /**
     * Uses the same memory lookup as display, with both effects off. A memory hit calls the
     * callback at once on the calling thread. On a miss a LoadTask runs against a new detached
     * ImageView, and the callback fires later through the task's Handler. There is no check for a
     * running task, so two preloads of one URL start two tasks; the second waits on the URL lock
     * and then reads the caches.
     */
    public void preload(Context context, String path, int width, int height, BitmapCallback callback)
    {
        if (!isHttpUrl(path))
        {
            return;
        }

        // 先从内存中查找
        BitmapDrawable drawable = memoryCache.get(cacheKey(path, false, false));
        if (null != drawable)
        {
            if (null != callback)
            {
                callback.onBitmapLoaded(drawable.getBitmap());
            }
        }
        else
        {
            ImageView imageView = new ImageView(context);
            LoadTask task = new LoadTask(imageView, path, width, height, false, false, callback);
            // imageRef is weak, so heldView keeps the detached view reachable while the task
            // lives. Otherwise the view could be collected, and getTargetView would return null
            // and skip the load.
            task.heldView = imageView;

            TaskDrawable taskDrawable = new TaskDrawable(resources, null, task);

            imageView.setImageDrawable(taskDrawable);
            if (DeviceUtils.isExecutorSupported())
            {
                task.executeOnExecutor(executor);
            }
            else
            {
                task.execute();
            }
        }
    }

    /**
     * 判断给定的ImageView，其LoadTask是否是代表传入的url。
     *
     * @param path 网络图片的url
     * @param imageView ImageView
     * @return 如果传入的url和ImageView的LoadTask所要加载的不一致，返回true；如果该ImageView的LoadTask就是传入的url，则返回false。
     */
    public static boolean cancelPotentialWork(Object path, ImageView imageView)
    {
        // String.equals is used, so only a String path can match. cancel(true) may interrupt the
        // worker; the task also stops once getTargetView no longer finds its view, and the Handler
        // drops results of cancelled tasks.
        LoadTask task = getLoadTask(imageView);

        if (null != task)
        {
            String path2 = task.url;
            if (null == path2 || !path2.equals(path))
            {
                task.cancel(true);
            }
            else
            {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled.
        return true;
    }

    /**
     * 设置显示图片时是否开启淡入效果。默认开启。
     * @param fadeIn 是否需要淡入效果
     */
    public void setFadeEnabled(boolean fadeIn)
    {
        this.fadeEnabled = fadeIn;
    }

    private String cacheKey(String url, boolean blur, boolean grayscale)
    {
        return url + "|" + blur + "|" + grayscale;
    }

    private Bitmap toGrayscale(Bitmap src)
    {
        // Draws src through a saturation-0 colour matrix into a new ARGB_8888 bitmap of the same
        // size; src is not changed or recycled.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }

    private boolean isHttpUrl(String path)
    {
        return null != path && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * @param imageView 用于加载网络图片的view
     * @param drawable 图片的drawable
     */
    private void setImageWithFade(ImageView imageView, Drawable drawable)
    {
        imageView.setImageDrawable(drawable);

        // Only drawables wrapped by LoadTask when fade is on are TransitionDrawables.
        // startTransition crossfades from the transparent layer 0 over FADE_DURATION_MS.
        if (null != drawable && drawable instanceof TransitionDrawable)
        {
            ((TransitionDrawable) drawable).startTransition(FADE_DURATION_MS);
        }
    }

    /**
     * Synchronized on the worker because WeakHashMap is not thread-safe. Keys are weak, so an
     * entry lasts while the String first stored as key is still referenced, for example by its
     * task's url; after that, an equal URL gets a new lock.
     */
    private synchronized ReentrantLock getLock(String url)
    {
        ReentrantLock lock = lockMap.get(url);
        if (null == lock)
        {
            lock = new ReentrantLock();
            lockMap.put(url, lock);
        }
        return lock;
    }

    private static LoadTask getLoadTask(ImageView imageView)
    {
        if (null != imageView)
        {
            Drawable drawable = imageView.getDrawable();
            // Only a TaskDrawable links a view to a task; once a loaded drawable replaces it, the
            // view has no task.
            if (drawable instanceof TaskDrawable)
            {
                TaskDrawable imageDrawable = (TaskDrawable) drawable;
                return imageDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Builds a new OkHttpClient on each call. Only status 200 writes the body to targetFile and
     * returns true. Other statuses return false silently, while I/O errors and a malformed URL,
     * which Request.Builder.url rejects with IllegalArgumentException, are logged first. The
     * response is closed in finally on both paths.
     */
    private boolean download(String url, File targetFile)
    {
        BoltLogger.debug(TAG, "img url:" + url + " file:" + targetFile.getAbsolutePath());
        try
        {
            Request request = new Request.Builder().url(url).build();
            Response response = new OkHttpClient().newCall(request).execute();
            try
            {
                if (200 == response.code())
                {
                    File parent = targetFile.getParentFile();
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }
                    targetFile.createNewFile();
                    IoUtils.copyStreamToFile(response.body().byteStream(), targetFile);
                    return true;
                }
            }
            finally
            {
                response.close();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            BoltLogger.error(TAG, e);
        }
        catch (IOException e)
        {
            BoltLogger.error(TAG, e);
        }
        catch (IllegalArgumentException e)
        {
            BoltLogger.error(TAG, e);
        }
        return false;
    }

    private File fileFor(File dir, String url)
    {
        return diskCache.fileFor(dir, url);
    }

    /**
     * 加载网络图片的异步任务，依次从内存、硬盘和网络获取图片，最后返回Drawable。
     */
    private class LoadTask extends AsyncTask<Void, Void, Drawable>
    {
        /**
         * 网络图片的url
         */
        private String url;

        /**
         * 弱引用，避免ImageView释放不了
         */
        private final WeakReference<ImageView> imageRef;

        private boolean blurEnabled = false;

        private boolean grayscaleEnabled = false;

        /**
         * 要缩小到的宽度
         */
        private int reqWidth = 0;

        /**
         * 要缩小到的高度
         */
        private int reqHeight = 0;

        /**
         * 把下载结束的消息传递到主线程
         */
        private Handler handler = new Handler(new Handler.Callback()
        {
            // Runs on the Looper of the thread that built the task. A cancelled task drops its
            // drawable, so neither the callback nor the view is touched. The callback gets the
            // plain bitmap, taken from layer 1 when fade wrapped it.
            @Override
            public boolean handleMessage(Message msg)
            {
                Drawable drawable = (Drawable) msg.obj;
                // 判断任务是否被取消
                if (isCancelled())
                {
                    drawable = null;
                }
                else if (null != callback && null != drawable)
                {
                    if (drawable instanceof TransitionDrawable)
                    {
                        TransitionDrawable td = (TransitionDrawable) drawable;
                        callback.onBitmapLoaded(((BitmapDrawable) td.getDrawable(1)).getBitmap());
                    }
                    else
                    {
                        callback.onBitmapLoaded(((BitmapDrawable) drawable).getBitmap());
                    }
                }

                // 判断该ImageView是否还存在
                ImageView imageView = getTargetView();

                // 加载图片到ImageView
                if (null != drawable && null != imageView)
                {
                    setImageWithFade(imageView, drawable);
                }

                return false;
            }
        });

        private BitmapCallback callback;

        /**
         * Strong reference to a detached view used by preload, kept while the task lives.
         */
        private ImageView heldView;

        public LoadTask(ImageView imageView, String url, int width, int height, boolean blur, boolean grayscale)
        {
            this(imageView, url, width, height, blur, grayscale, null);
        }

        /**
         * The Handler field is built during construction with the current thread's Looper, so a
         * task must be created on a thread that has one; elsewhere construction throws.
         */
        public LoadTask(ImageView imageView, String url, int width, int height, boolean blur, boolean grayscale, BitmapCallback callback)
        {
            super();
            this.url = url;
            reqWidth = width;
            reqHeight = height;
            blurEnabled = blur;
            imageRef = new WeakReference<ImageView>(imageView);
            grayscaleEnabled = grayscale;
            this.callback = callback;
        }

        @Override
        protected Drawable doInBackground(Void... params)
        {
            return loadDrawable(params);
        }

        /**
         * Runs on a worker thread. A task that finds the URL lock free reads the disk cache and,
         * if that misses, downloads. A task that finds the lock taken waits, then reads memory and
         * disk only, relying on the first task to have filled them; if the first task failed, it
         * returns null.
         */
        protected Drawable loadDrawable(Void... params)
        {
            ReentrantLock lock = getLock(url);
            String key = cacheKey(url, blurEnabled, grayscaleEnabled);

            // The check runs before lock(). A task that saw the lock free but lost the race still
            // waits in lock(), then takes the disk-then-download path.
            boolean isLockedBefore = lock.isLocked();

            lock.lock();
            Drawable drawable = null;
            Bitmap bitmap = null;
            if (isLockedBefore)
            {
                // 先从内存中查找
                drawable = memoryCache.get(key);
                if (null == drawable && !isCancelled() && getTargetView() != null)
                {
                    // 如果内存中没有，再从硬盘中查找
                    bitmap = diskCache.get(url);
                    if (null != bitmap)
                    {
                        drawable = new BitmapDrawable(resources, bitmap);
                    }
                }
            }
            else
            {
                // 判断任务是否取消，判断是否有目标view
                if (!isCancelled() && getTargetView() != null)
                {
                    // 从硬盘中查找
                    bitmap = diskCache.get(url);
                    if (null != bitmap)
                    {
                        drawable = new BitmapDrawable(resources, bitmap);
                    }
                }

                if (null == drawable && !isCancelled() && getTargetView() != null)
                {
                    // The temp name is the hash of url plus .tmp, which is a different numeric
                    // name in the same directory rather than the final name with an extension.
                    File tempFile = fileFor(imageDir, url + ".tmp");
                    if (download(url, tempFile))
                    {
                        // Decoding samples toward reqWidth by reqHeight, the screen size by
                        // default. DiskCache then re-encodes the bitmap in its own format, and the
                        // temp file is deleted only after that write succeeds.
                        bitmap = BitmapUtil.decodeSampledFile(tempFile.getAbsolutePath(), reqWidth, reqHeight);
                        if (null != bitmap)
                        {
                            boolean success = diskCache.put(url, bitmap);
                            if (success)
                            {
                                drawable = new BitmapDrawable(resources, bitmap);
                                tempFile.delete();
                            }
                        }
                    }
                    else if (null != tempFile)
                    {
                        tempFile.delete();
                    }
                }
            }

            // bitmap is set only for results read from disk or the network. A memory hit already
            // holds the effect for its key, so no effect is applied twice. Grayscale wins when
            // both flags are set and crops to a square first; blur runs through BlurHelper with
            // radius 16.
            if (null != drawable && null != bitmap)
            {
                if (grayscaleEnabled)
                {
                    Bitmap bmp = toGrayscale(BitmapUtil.cropToSquare(((BitmapDrawable) drawable).getBitmap()));
                    drawable = new BitmapDrawable(resources, bmp);
                }
                else if (blurEnabled)
                {
                    Bitmap bmp = BlurHelper.blurBitmap(appContext, ((BitmapDrawable) drawable).getBitmap(), BLUR_RADIUS);
                    drawable = new BitmapDrawable(resources, bmp);
                }
            }

            if (null != drawable)
            {
                // Keeps the first drawable cached for a key; a later result for the same key is
                // not stored.
                BitmapDrawable existingDrawable = memoryCache.get(key);
                if (null == existingDrawable)
                {
                    // The plain BitmapDrawable is cached before any fade wrapping, so a memory hit
                    // in display shows without fade.
                    memoryCache.put(key, (BitmapDrawable) drawable);
                }
            }

            if (null != drawable)
            {
                if (fadeEnabled)
                {
                    Drawable[] array = new Drawable[] { new ColorDrawable(0), drawable };
                    drawable = new TransitionDrawable(array);
                }
            }

            // The lock is released before posting, so waiting tasks can read the caches. The
            // message is sent even for a cancelled task, and the Handler discards it. Results
            // reach the view only through the Handler, because onPostExecute is not overridden.
            lock.unlock();
            Message.obtain(handler, 0, drawable).sendToTarget();
            return drawable;
        }

        /**
         * <br>
         * 功能简述：如果给定的ImageView还存在，并且没有设置新的网络图片url，则返回该ImageView，否则返回空。
         * @return 如果给定的ImageView还存在，并且没有设置新的网络图片url，则返回该ImageView，否则返回空
         */
        private ImageView getTargetView()
        {
            ImageView imageView = imageRef.get();
            LoadTask task = getLoadTask(imageView);
            // An identity test: a view whose TaskDrawable points to a newer task, or that already
            // holds a loaded image, gives null.
            return this == task ? imageView : null;
        }
    }

    /**
     * 加载图片时设置到ImageView上的drawable，持有对应的LoadTask。
     */
    private static class TaskDrawable extends BitmapDrawable
    {
        private final WeakReference<LoadTask> taskRef;

        /**
         * With a null bitmap, as in preload or when the view had no bitmap, the drawable shows
         * nothing until the result arrives. The task is held weakly, so this drawable does not
         * keep a finished task alive.
         */
        public TaskDrawable(Resources res, Bitmap bitmap, LoadTask bitmapWorkerTask)
        {
            super(res, bitmap);
            taskRef = new WeakReference<LoadTask>(bitmapWorkerTask);
        }

        public LoadTask getTask()
        {
            return taskRef.get();
        }
    }

    /**
     * Called either directly on a preload memory hit or through the task's Handler, and always
     * with the plain bitmap.
     */
    public interface BitmapCallback
    {
        public void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Looks only for the disk file under the DiskCache name; the memory cache and DiskCache's path
     * map are not consulted.
     */
    public boolean isCached(String url)
    {
        return diskCache.fileFor(imageDir, url).exists();
    }
}
