/*
 * Wraps Picasso to start loads from a URL, a file string or a resource id into an ImageView or a
 * Target, optionally with a placeholder, an error image and a shrink-only transformation. Each
 * call builds a new request through Picasso.with, and ImageLoader keeps no state beyond its
 * singleton. Behaviour for an empty URL differs by method: some do nothing, some show the
 * placeholder, and the Target variants either do nothing or report failure with the placeholder or
 * with null.
 */
package com.elmetra.qws.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elmetra.qws.utils.BitmapUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

public class ImageLoader
{
    public static ImageLoader instance;

    /**
     * Creates the instance lazily. The second null check under the class lock stops two threads
     * that both saw null from each building one.
     */
    public static ImageLoader getInstance()
    {
        if (null == instance)
        {
            synchronized (ImageLoader.class)
            {
                if (null == instance)
                {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty URL leaves the view unchanged, and no earlier request is cancelled.
     */
    public void loadInto(Context context, String url, ImageView imageView)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).into(imageView);
        }
    }

    /**
     * With no URL the placeholder is set directly, and errorImage is not used.
     */
    public void loadWithErrorAndPlaceholder(Context context, String url, int errorImage, int placeholderImage,
            ImageView imageView)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).error(errorImage).placeholder(placeholderImage).into(imageView);
        }
        else
        {
            imageView.setImageResource(placeholderImage);
        }
    }

    public void loadResource(Context context, int id, ImageView imageView)
    {
        Picasso.with(context).load(id).into(imageView);
    }

    public void loadResourceWithErrorAndPlaceholder(Context context, int id, int errorImage, int placeholderImage,
            ImageView imageView)
    {
        Picasso.with(context).load(id).error(errorImage).placeholder(placeholderImage).into(imageView);
    }

    public void loadTargetWithErrorAndPlaceholder(Context context, String url, int errorImage, int placeholderImage,
            Target target)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).error(errorImage).placeholder(placeholderImage).into(target);
        }
    }

    public void loadTarget(Context context, String url, Target target)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).into(target);
        }
    }


    public void loadTransformedTarget(Context context, String url, int errorImage, int placeholderImage, int reqWidth,
            int reqHeight, Target target)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).transform(new ResizeTransformation(reqWidth, reqHeight)).error(errorImage)
                    .placeholder(placeholderImage).into(target);
        }
        else
        {
            // With no URL the target is told of failure at once, on the calling thread, and the
            // placeholder drawable is passed as the error drawable.
            target.onBitmapFailed(context.getResources().getDrawable(placeholderImage));
        }
    }

    public void loadTransformedView(Context context, String url, int errorImage, int placeholderImage, int reqWidth,
            int reqHeight, ImageView imageView)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).transform(new ResizeTransformation(reqWidth, reqHeight)).error(errorImage)
                    .placeholder(placeholderImage).into(imageView);
        }
        else
        {
            imageView.setImageResource(placeholderImage);
        }
    }

    public void loadResizedView(Context context, String url, int reqWidth, int reqHeight, ImageView imageView)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).transform(new ResizeTransformation(reqWidth, reqHeight))
                    .into(imageView);
        }
    }

    public void loadResizedTarget(Context context, String url, int reqWidth, int reqHeight, Target target)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).transform(new ResizeTransformation(reqWidth, reqHeight))
                    .into(target);
        }
        else
        {
            // null is passed as the error drawable, so the target must accept it.
            target.onBitmapFailed(null);
        }
    }

    /**
     * @param context 上下文
     * @param reqWidth 要缩小到的宽度
     * @param reqHeight 要缩小到的高度
     * @param fileName 图片地址
     * @param target 回调
     */
    public void loadResizedTargetFromString(Context context, int reqWidth, int reqHeight, String fileName, Target target)
    {
        // The string goes to Picasso's load(String) unchanged; an empty or null string reports
        // failure with a null drawable.
        if (!TextUtils.isEmpty(fileName))
        {
            Picasso.with(context)
                    .load(fileName).transform(new ResizeTransformation(reqWidth, reqHeight))
                    .into(target);
        }
        else
        {
            target.onBitmapFailed(null);
        }
    }

    public void loadWithPlaceholder(Context context, String url, int placeholderImage, ImageView imageView)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).placeholder(placeholderImage).into(imageView);
        }
        else
        {
            imageView.setImageResource(placeholderImage);
        }
    }

    public void loadWithPlaceholderTarget(Context context, String url, int placeholderImage, Target target)
    {
        if (!TextUtils.isEmpty(url))
        {
            Picasso.with(context).load(url).placeholder(placeholderImage).into(target);
        }
        else
        {
            target.onBitmapFailed(context.getResources().getDrawable(placeholderImage));
        }
    }

    /**
     * Picasso transformation that only shrinks. BitmapUtil.calculateScale gives one factor for
     * both axes, and a factor of 1 or more returns the source untouched.
     */
    private class ResizeTransformation implements Transformation
    {
        private int maxWidth;

        private int maxHeight;

        public ResizeTransformation(int width, int height)
        {
            maxWidth = width;
            maxHeight = height;
        }

        @Override
        public Bitmap transform(Bitmap src)
        {
            int origWidth = src.getWidth();
            int origHeight = src.getHeight();
            float scale = BitmapUtil.calculateScale(origWidth, origHeight, maxWidth, maxHeight);
            if (scale >= 1.0F)
            {
                return src;
            }
            else
            {
                // The same factor on both axes keeps the aspect ratio; for example, 0.5 on a 1000
                // by 800 bitmap gives 500 by 400, with filtering. Picasso expects the input to be
                // recycled when a different bitmap is returned, so src is recycled after the copy.
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                Bitmap dest = Bitmap.createBitmap(src, 0, 0, origWidth, origHeight, matrix, true);
                src.recycle();

                return dest;
            }
        }

        @Override
        public String key()
        {
            // The key is the current time in milliseconds, so requests made at different moments
            // get different keys even with equal sizes.
            return String.valueOf(System.currentTimeMillis());
        }
    }
}
