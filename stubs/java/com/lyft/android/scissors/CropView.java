// Replacement for the scissors crop view: an ImageView that shows the centre of its bitmap filling a
// centred viewport of the given width/height ratio (the rest dimmed) and crops exactly that region;
// no gestures; not the original library.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropView extends ImageView {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private float viewportRatio;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
    }

    /** Width divided by height of the crop area; 0 or less uses the whole bitmap. */
    public void setViewportRatio(float ratio) {
        this.viewportRatio = ratio;
        invalidate();
    }

    /** A new bitmap of the region shown in the viewport; null when there is no bitmap. */
    public Bitmap crop() {
        Bitmap source = currentBitmap();
        if (source == null) {
            return null;
        }
        Rect region = centredRegion(source.getWidth(), source.getHeight(), viewportRatio);
        return Bitmap.createBitmap(source, region.left, region.top, region.width(), region.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap source = currentBitmap();
        if (source == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        float ratio = viewportRatio > 0 ? viewportRatio : source.getWidth() / (float) source.getHeight();
        Rect viewport = centredRegion(getWidth(), getHeight(), ratio);
        canvas.drawBitmap(source, centredRegion(source.getWidth(), source.getHeight(), viewportRatio),
                new RectF(viewport), bitmapPaint);
        canvas.drawRect(0, 0, getWidth(), viewport.top, dimPaint);
        canvas.drawRect(0, viewport.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, viewport.top, viewport.left, viewport.bottom, dimPaint);
        canvas.drawRect(viewport.right, viewport.top, getWidth(), viewport.bottom, dimPaint);
    }

    private Bitmap currentBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
        }
        return null;
    }

    /** The largest rectangle of the ratio centred in width x height (all of it for ratio <= 0). */
    private static Rect centredRegion(int width, int height, float ratio) {
        if (ratio <= 0) {
            return new Rect(0, 0, width, height);
        }
        int w = width;
        int h = Math.round(width / ratio);
        if (h > height) {
            h = height;
            w = Math.round(height * ratio);
        }
        w = Math.max(1, Math.min(width, w));
        h = Math.max(1, Math.min(height, h));
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
