/*
 * Circular gauge for a count. An inflated child layout shows the number as text, while draw paints
 * a grey full ring, a gradient arc covering count/maxCount of the circle, and a bitmap stretched
 * over the whole view. onLayout sizes the stroke and arc rectangle and builds the gradient that
 * draw relies on. animateTo clamps the request and then either animates from the displayed count
 * or jumps straight to the target; every path ends in updateProgress, which keeps the text and the
 * arc angle in step.
 */
package com.elmetra.qws.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

public class BatteryCountView extends RelativeLayout {

    /**
     * Colour of the full background ring behind the progress arc.
     */
    private int trackColor = Color.parseColor("#E6E6E6");
    private Paint paint;
    private RectF bounds = new RectF();
    private RectF arcBounds;

    private TextView countText;
    private int currentCount;
    /**
     * Arc length in degrees, recomputed from progress on each update.
     */
    private float sweepAngle;
    private Bitmap bitmap;

    /**
     * Count that fills the whole circle.
     */
    private int maxCount = 1000;
    /**
     * Holds -1 until the first animateTo call.
     */
    private int targetCount = -1;
    private ValueAnimator animator = null;
    private Shader shader = null;


    public BatteryCountView(Context context) {
        super(context);
        init(context);
    }

    public BatteryCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BatteryCountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Lets the draw override run for this layout.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        View childView = LayoutInflater.from(context).inflate(R.layout.view_battery_count, null);
        countText = (TextView) childView.findViewById(R.id.tvRemainBatteryCount);
        addView(childView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_battery_count);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            bounds.set(0, 0, getWidth(), getHeight());
            // Stroke thickness scales with the view: a 250 px wide view passes 10 to dp2px.
            paint.setStrokeWidth(DensityUtil.getInstance(getContext()).dp2px(bounds.width() / 25));
            // Insetting by half the stroke keeps the stroke, which is centred on the arc path,
            // inside the view.
            final int halfStrokeWidth = (int) (paint.getStrokeWidth() / 2);
            arcBounds = new RectF(halfStrokeWidth, halfStrokeWidth, getWidth() - halfStrokeWidth, getHeight() - halfStrokeWidth);

            int[] colors = new int[3];
            colors[0] = Color.parseColor("#15F32E");
            colors[1] = Color.parseColor("#15BED6");
            colors[2] = Color.parseColor("#15F32E");

            final float cx = arcBounds.centerX();
            final float cy = arcBounds.centerY();
            // Null positions space the colours evenly, and matching first and last colours hide
            // the seam at the gradient's start angle.
            shader = new SweepGradient(cx, cy, colors, null);
        }
    }

    private void updateProgress(float progress) {
        // The text changes only when the whole-number part changes, not on every animation frame.
        if (currentCount != (int) progress) {
            currentCount = (int) progress;
            countText.setText(String.valueOf(currentCount));
        }
        // Example: progress 250 with maxCount 1000 gives 90 degrees.
        sweepAngle = progress * 360 / maxCount;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the rings and the bitmap land on top of the text.
        super.draw(canvas);

        paint.setColor(trackColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        paint.setShader(shader);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The arc starts at the top (-90 degrees), and the negative sweep runs counterclockwise.
        canvas.drawArc(arcBounds, -90, -sweepAngle, false, paint);
        paint.setShader(null);

        canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    public void animateTo(int count, boolean animate) {
        // Requests are clamped into 0..maxCount; 1500 with the default maximum becomes 1000.
        if (count < 0) {
            count = 0;
        }
        targetCount = count > maxCount ? maxCount : count;

        // Cancels any running animation so that two animators never drive the view at once.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            animator = new ValueAnimator();
            animator.addUpdateListener(updateListener);
            // Starts from the last whole count shown, so the fraction left by an interrupted
            // animation is dropped.
            animator.setFloatValues(currentCount, targetCount);
            // Duration is 2 ms per unit of the target, not of the distance: a target of 500 lasts
            // 1000 ms whether it starts from 0 or from 490.
            animator.setDuration(targetCount * 2);
            animator.start();
        } else {
            updateProgress(targetCount);
        }
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float value = (float) animation.getAnimatedValue();
            updateProgress(value);
        }
    };


    /**
     * The new maximum takes effect on the next progress update; the arc already drawn is not
     * recomputed.
     */
    public void setMaxRemainBatteryCount(int count) {
        maxCount = count;
    }
}
