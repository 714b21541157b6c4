/*
 * Draws a full circle or ring in a set color, then a white progress arc over it, both inside
 * bounds computed from the view size after layout. Color and stroke width come from the CircleView
 * styleable. A zero stroke width fills both shapes; any other width strokes them.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elmetra.submarine.R;

/** Circle with a white progress arc drawn over it. */
public class PercentCircleView extends View {

    private int color = Color.WHITE;
    private float strokeWidth = 0;
    private float radius = 0;
    private int progress = 0;
    private int max = 100;

    private RectF arcBounds;
    private Paint paint;
    private float inset;

    public PercentCircleView(Context context) {
        super(context);
        init(context, null);
    }

    public PercentCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PercentCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 is read as the color and index 2 as the stroke width; the field defaults
            // stay when an attribute is absent.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
            color = ta.getColor(0, color);
            strokeWidth = ta.getDimension(2, strokeWidth);
            ta.recycle();
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on every layout but applied only when the bounds changed. getMeasuredWidth()
        // / 2 is integer division. For example, width 200 and stroke 10 give radius 100 - 0 =
        // 100.
        radius = getMeasuredWidth() / 2 - inset;
        if (changed) {
            setRadius(radius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setRadius has produced bounds, which first happens on a layout
        // whose bounds changed.
        if (arcBounds != null) {
            if (strokeWidth == 0) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setColor(color);
            // The base circle uses useCenter true, so in fill mode it is a full disc; the white
            // arc uses false, so only its sweep is drawn.
            canvas.drawArc(arcBounds, 0, 360, true, paint);
            paint.setColor(Color.WHITE);
            // Multiplying before dividing keeps small values from truncating to 0. Example:
            // progress 25 of max 100 gives 90 degrees, starting at 180 (the left side) and running
            // clockwise to the top.
            int sweep = progress * 360 / max;
            canvas.drawArc(arcBounds, 180, sweep, false, paint);
        }
    }

    public void setProgress(int progress, boolean animate) {
        if (this.progress != progress) {
            this.progress = progress;
            // postInvalidate lets this be called from any thread; redrawing happens only when the
            // value actually changes.
            postInvalidate();
        }
    }

    public void setRadius(float radius) {
        // With the width 200, stroke 10 and radius 100 example, halfWidth is 0 and the bounds run
        // from 5 to 195 horizontally.
        int halfWidth = (int) (getWidth() / 2 - radius);
        int halfHeight = (int) (getHeight() / 2 - radius);

        // A stroke is centred on its path, so pulling each edge in by half the stroke keeps the
        // whole ring inside the view.
        arcBounds = new RectF(
                halfWidth + strokeWidth / 2,
                halfHeight + strokeWidth / 2,
                getWidth() - strokeWidth / 2 - halfWidth,
                getHeight() - strokeWidth / 2 - halfHeight
        );
        postInvalidate();
    }
}
