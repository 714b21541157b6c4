// Replacement for the obfuscated xUtils 2 BitmapUtils (com.b.a.a_2): shows an image from a file
// path, file://, content://, assets/ or http(s) uri in a view; the loading, scaling and caching are
// handed to Picasso 2.5.2, results arrive on the main looper; not the original library.
package com.b.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

public class a_2 {
    /** Picasso keeps targets weakly: each view's pending target is held here until it is replaced. */
    private static final Map<View, Target> PENDING = new WeakHashMap<>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int maxWidth;
    private int maxHeight;
    private int loadingImage;
    private int failedImage;

    public a_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** configDefaultBitmapMaxSize(maxWidth, maxHeight): larger images are scaled down to fit. */
    public void a(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** configDefaultLoadingImage(resId) */
    public void a(int resId) {
        this.loadingImage = resId;
    }

    /** configDefaultLoadFailedImage(resId) */
    public void b(int resId) {
        this.failedImage = resId;
    }

    /** display(container, uri) */
    public <T extends View> void a(T container, String uri) {
        a(container, uri, null);
    }

    /** display(container, uri, callBack): the callback, when given, decides what the view shows. */
    public <T extends View> void a(final T container, final String uri, final com.b.a.a.a.a<T> callBack) {
        if (container == null) {
            return;
        }
        final RequestCreator request = request(uri);
        if (request == null) {
            // A null or blank uri reports failure on a later turn of the main looper, not during
            // this call; xUtils 2 BitmapUtils calls onLoadFailed at once, before display returns.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    failed(container, uri, callBack, failedDrawable());
                }
            });
            return;
        }
        if (maxWidth > 0 && maxHeight > 0) {
            request.resize(maxWidth, maxHeight).centerInside().onlyScaleDown();
        }
        if (callBack == null && container instanceof ImageView) {
            if (loadingImage != 0) {
                request.placeholder(loadingImage);
            }
            if (failedImage != 0) {
                request.error(failedImage);
            }
            request.into((ImageView) container);
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                release(container, this);
                if (callBack != null) {
                    callBack.a(container, uri, bitmap, new com.b.a.a.c_2(maxWidth, maxHeight), loadedFrom(from));
                } else {
                    show(container, new BitmapDrawable(context.getResources(), bitmap));
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                release(container, this);
                failed(container, uri, callBack, errorDrawable != null ? errorDrawable : failedDrawable());
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Drawable loading = placeHolderDrawable != null ? placeHolderDrawable : drawable(loadingImage);
                if (loading != null) {
                    show(container, loading);
                }
            }
        };
        synchronized (PENDING) {
            PENDING.put(container, target);
        }
        request.into(target);
    }

    private RequestCreator request(String uri) {
        if (uri == null || uri.trim().isEmpty()) {
            return null;
        }
        Picasso picasso = Picasso.with(context);
        if (uri.startsWith("/")) {
            return picasso.load(new File(uri));
        }
        if (uri.startsWith("assets/")) {
            return picasso.load(Uri.parse("file:///android_asset/" + uri.substring("assets/".length())));
        }
        return picasso.load(Uri.parse(uri));
    }

    private <T extends View> void failed(T container, String uri, com.b.a.a.a.a<T> callBack, Drawable failed) {
        if (callBack != null) {
            callBack.a(container, uri, failed);
        } else if (failed != null) {
            show(container, failed);
        }
    }

    private static void show(View container, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }
    }

    private Drawable failedDrawable() {
        return drawable(failedImage);
    }

    private Drawable drawable(int resId) {
        return resId == 0 ? null : context.getResources().getDrawable(resId, null);
    }

    private static void release(View container, Target target) {
        synchronized (PENDING) {
            if (PENDING.get(container) == target) {
                PENDING.remove(container);
            }
        }
    }

    private static com.b.a.a.a.b loadedFrom(Picasso.LoadedFrom from) {
        if (from == Picasso.LoadedFrom.MEMORY) {
            return com.b.a.a.a.b.MEMORY_CACHE;
        }
        if (from == Picasso.LoadedFrom.DISK) {
            return com.b.a.a.a.b.DISK_CACHE;
        }
        return com.b.a.a.a.b.URI;
    }
}
