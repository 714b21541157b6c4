/*
 * Horizontal slider that picks a speed from 40 to 200 by dragging a thumb bitmap along a gradient
 * track inset by horizontalPadding on both sides. The thumb's x coordinate holds the value: onDraw
 * derives currentSpeed from it on every draw, rounded down to a multiple of 10, and draws the
 * label centred above the thumb. setSpeed maps a speed to an x only once the size is known, so
 * onSizeChanged applies any speed set earlier.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

public class SpeedChooseView extends View {

    private Context context;
    private int viewWidth;
    private int viewHeight;
    private int horizontalPadding;
    private int verticalMargin;

    private int textY;

    int bgColor = getResources().getColor(R.color.header_bg);
    private int startColor = bgColor;
    private int endColor = Color.RED;
    private int minSpeed = 40;
    private int maxSpeed = 200;
    private int thumbRadius;
    private int textSize;

    private Paint trackPaint;
    private int strokeWidth;
    private PointF thumbPoint = null;

    private Bitmap thumbBitmap;
    private Paint textPaint;
    private int currentSpeed = minSpeed;
    /**
     * Stays false until the first size change; until then setSpeed only stores the value because
     * the track width is unknown.
     */
    private boolean initialized = false;
    private boolean touchable = true;

    public SpeedChooseView(Context context) {
        this(context, null);
    }

    public SpeedChooseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        thumbPoint = new PointF(100, 0);
        horizontalPadding = DensityUtil.getInstance(context).dp2px(20f);
        textY = DensityUtil.getInstance(context).dp2px(10f);
        thumbRadius = DensityUtil.getInstance(context).dp2px(10f);
        textSize = DensityUtil.getInstance(context).sp2px(14f);
        verticalMargin = DensityUtil.getInstance(context).dp2px(15);
        thumbPoint.y = thumbRadius;

        this.trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.FILL);
        strokeWidth = DensityUtil.getInstance(context).dp2px(1);
        trackPaint.setStrokeWidth(strokeWidth);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = thumbRadius * 2;
        options.outWidth = thumbRadius * 2;
        thumbBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.slider_control_img, options);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int odlw, int odlh) {
        super.onSizeChanged(w, h, odlw, odlh);
        this.viewWidth = w;
        this.viewHeight = h;
        // Applies the pending speed on the first size change only; later size changes keep the
        // thumb's pixel x.
        if (!initialized) {
            initialized = true;
            setSpeed(currentSpeed);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Linear map from x to speed, truncated to tens; e.g. width 440 and padding 20 give a 400
        // px track, and x 230 gives 40 + 160 * 210 / 400 = 124, stored as 120.
        currentSpeed = (int)((minSpeed + 1.0 * (maxSpeed - minSpeed) / (viewWidth - 2 * horizontalPadding) * (thumbPoint.x - horizontalPadding))/ 10) * 10;
        String speedStr = currentSpeed + "Km/H";
        float textLen = textPaint.measureText(speedStr);
        int y = textY;
        float x = thumbPoint.x - textLen / 2;
        // Keeps the label inside the view: 10 px in from the left edge if it would start before 0,
        // or 10 px in from the right edge if it would run past it.
        if (x < 0) {
            x = 10;
        }
        if (x > viewWidth - textLen) {
            x = viewWidth - textLen - 10;
        }

        canvas.drawText(speedStr, x, y, textPaint);

        Shader shader = new LinearGradient(horizontalPadding, thumbRadius, viewWidth - horizontalPadding, thumbRadius / 5*6, startColor, endColor, Shader.TileMode.CLAMP);
        trackPaint.setShader(shader);
        // The track line sits at textY + textSize + thumbRadius / 2 in integer pixels, below the
        // label.
        canvas.drawLine(horizontalPadding, textY + textSize + 3 * thumbRadius / 2 - thumbRadius, viewWidth - horizontalPadding, textY + textSize + 3 * thumbRadius / 2 - thumbRadius, trackPaint);
        canvas.drawBitmap(thumbBitmap, thumbPoint.x - thumbRadius, textY + textSize - thumbRadius, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable)
            return true;
        // Only move events reposition the thumb, so a tap without dragging leaves it in place.
        // Returning true keeps the gesture coming to this view, and when touch is disabled events
        // are consumed without moving the thumb.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            if (x > horizontalPadding && x < viewWidth - horizontalPadding) {
                thumbPoint.x = x;
            } else if (x < horizontalPadding) {
                thumbPoint.x = horizontalPadding;
            } else if (x > viewWidth - horizontalPadding) {
                thumbPoint.x = viewWidth - horizontalPadding;
            }
            invalidate();
        }
        return true;
    }

    public void setSpeed(int speed) {
        this.currentSpeed = speed;
        if (initialized) {
            // Inverse of the map in onDraw; e.g. 125 on a 400 px track gives 85 / 160 * 400 + 20 =
            // 232.5, which the next draw reads back as 120.
            thumbPoint.x = (float)((speed - minSpeed) * 1.0 / (maxSpeed - minSpeed) * (viewWidth - 2 * horizontalPadding) + horizontalPadding);
            invalidate();
        }
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public void setTouchble(boolean canTouch) {
        this.touchable = canTouch;
    }
}
