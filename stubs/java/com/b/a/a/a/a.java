// Replacement for the obfuscated xUtils 2 BitmapLoadCallBack (com.b.a.a.a.a): the app's callback
// for com.b.a.a_2 loads; not the original library.
package com.b.a.a.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.b.a.a.c_2;

public abstract class a<T extends View> {
    /** onLoadCompleted(container, uri, bitmap, config, from) */
    public abstract void a(T container, String uri, Bitmap bitmap, c_2 config, b from);

    /** onLoadFailed(container, uri, failedDrawable) */
    public abstract void a(T container, String uri, Drawable failedDrawable);
}
