/*
 * Makes blurred bitmaps with the RenderScript support library's intrinsic blur. blurView draws the
 * part of a source bitmap that lies under a view into a bitmap one eighth the view's size, blurs
 * that copy through blurBitmap, and sets the result as the view's background.
 */
package com.elmetra.qws.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurHelper
{
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void blurView(Context p_context, Bitmap src, View target)
    {
        final float BITMAP_SCALE = 0.125f;
        // The view must already be measured. Sizes truncate, so an 800 by 400 view gives a 100 by
        // 50 bitmap, and a view under 8 pixels in either direction gives 0, which createBitmap
        // rejects.
        Bitmap scaledBitmap = Bitmap.createBitmap((int) (target.getMeasuredWidth() * BITMAP_SCALE),
                (int) (target.getMeasuredHeight() * BITMAP_SCALE), Bitmap.Config.ARGB_8888);
        float dx = -target.getLeft() * BITMAP_SCALE;
        float dy = -target.getTop() * BITMAP_SCALE;
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.translate(dx, dy); //translate
        canvas.scale(BITMAP_SCALE, BITMAP_SCALE); //scale
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, 0, 0, paint);
        int radius = 2;
        scaledBitmap = blurBitmap(p_context, scaledBitmap, radius);
        //         setBackground is added in API level 16
        target.setBackground(new BitmapDrawable(p_context.getResources(), scaledBitmap));
    }

    /**
     * Blurs into a mutable copy and leaves src unchanged. U8_4 expects four bytes per pixel, as in
     * ARGB_8888, and the intrinsic accepts radii above 0 up to 25.
     */
    public static Bitmap blurBitmap(Context p_context, Bitmap src, int radius)
    {
        //copy src
        Bitmap bitmap = src.copy(src.getConfig(), true);
        //script
        RenderScript renderScript = RenderScript.create(p_context);

        Allocation input = Allocation.createFromBitmap(renderScript, src, Allocation.MipmapControl.MIPMAP_NONE,
                android.renderscript.Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));

        /*the larger the radius, the stronger the blur*/
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);

        // Each call creates its own RenderScript context, and every native object is destroyed
        // once the pixels are copied back.
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        renderScript.destroy();
        return bitmap;

    }
}
