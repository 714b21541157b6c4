/*
 * Circular percentage gauge. An inflated child layout shows the value as text, and draw paints a
 * grey full ring with a gradient arc on top covering value/100 of the circle. onLayout builds the
 * arc rectangle and gradient that draw uses. animateTo clamps to 0..100 and either animates from
 * the shown value or jumps, and every update passes through updateProgress to keep the text and
 * arc in step.
 */
package com.elmetra.qws.view;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class BatteryElectricView extends RelativeLayout {

    /**
     * Value that fills the whole circle.
     */
    private static final int MAX_PERCENT = 100;
    private int trackColor = Color.parseColor("#E6E6E6");
    private Paint paint;
    private RectF arcBounds;

    private TextView valueText;
    /**
     * Last whole value written to the text.
     */
    private int currentValue;
    private float sweepAngle;

    private int targetValue = -1;
    private ValueAnimator animator = null;
    private Shader shader = null;


    public BatteryElectricView(Context context) {
        super(context);
        init(context);
    }

    public BatteryElectricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BatteryElectricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        // The stroke is a fixed 16 dp, independent of the view's size.
        paint.setStrokeWidth(DensityUtil.getInstance(context).dp2px(16.0F));
        paint.setStyle(Paint.Style.STROKE);

        View childView = LayoutInflater.from(context).inflate(R.layout.view_battery_electric, null);
        valueText = (TextView) childView.findViewById(R.id.tvBattery);
        addView(childView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // A half-stroke inset keeps the stroke inside the view.
            final int halfStrokeWidth = (int) (paint.getStrokeWidth() / 2);
            arcBounds = new RectF(halfStrokeWidth, halfStrokeWidth, getWidth() - halfStrokeWidth, getHeight() - halfStrokeWidth);

            int[] colors = new int[3];
            colors[0] = Color.parseColor("#15F32E");
            colors[1] = Color.parseColor("#15BED6");
            colors[2] = Color.parseColor("#15F32E");

            final float cx = arcBounds.centerX();
            final float cy = arcBounds.centerY();
            // Even colour spacing with equal end colours leaves no visible seam in the gradient
            // ring.
            shader = new SweepGradient(cx, cy, colors, null);
        }
    }

    private void updateProgress(float progress) {
        // Avoids resetting the text on frames that do not change the whole number.
        if (currentValue != (int) progress) {
            currentValue = (int) progress;
            valueText.setText(String.valueOf(currentValue));
        }
        // Example: 25 gives 90 degrees, and 100 gives a full circle.
        sweepAngle = progress * 360 / MAX_PERCENT;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        paint.setColor(trackColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        // Full grey track under the progress arc, drawn with flat caps.
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        paint.setShader(shader);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Round-capped arc that starts at the top and runs counterclockwise.
        canvas.drawArc(arcBounds, -90, -sweepAngle, false, paint);
        paint.setShader(null);
    }

    public void animateTo(int value, boolean animate) {
        if (value < 0) {
            value = 0;
        }
        // Clamps to 0..100, so 130 becomes 100.
        targetValue = value > MAX_PERCENT ? MAX_PERCENT : value;

        // Cancels any running animation before a new one starts.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            animator = new ValueAnimator();
            animator.addUpdateListener(updateListener);
            // Animates from the last whole value shown.
            animator.setFloatValues(currentValue, targetValue);
            // Allows 10 ms per percent of the target: 60 lasts 600 ms, and 0 finishes at once.
            animator.setDuration(targetValue * 10);
            animator.start();
        } else {
            updateProgress(targetValue);
        }
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Float values were supplied, so the animated value is a Float.
            final float value = (float) animation.getAnimatedValue();
            updateProgress(value);
        }
    };
}
