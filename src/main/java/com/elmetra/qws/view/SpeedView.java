/*
 * Draws a 300 degree ring gauge whose coloured fill length follows an electric fraction, and
 * reports a separately animated speed value to a listener instead of drawing it. setElectric sets
 * currentSweep directly or through electricAnimator, and each change calls postInvalidate. draw
 * then paints the dim track, the green-to-red fill, an inner circle and a cover over the bottom
 * gap. setSpeed animates between integers and passes each frame to the SpeedListener. Both values
 * are saved in a Bundle and restored without animation.
 */
package com.elmetra.qws.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.elmetra.qws.utils.DensityUtil;
import com.nineoldandroids.animation.ValueAnimator;

public class SpeedView extends View {

    private Paint paint;
    private RectF outerRect;
    private RectF innerRect;
    private int trackColor = Color.parseColor("#292824");
    private int dimColor = Color.parseColor("#5a5657");
    /**
     * Canvas angles run clockwise from 3 o'clock, so the track starts at 120 degrees (lower left)
     * and ends at 60 degrees (lower right), leaving a 60 degree gap at the bottom.
     */
    private int sweepAngle = 300;
    private int startAngle = 120;
    private float strokeWidth = 0;
    private float lineWidth;
    private DensityUtil sizer;
    private int currentSpeed = 0;

    private ValueAnimator speedAnimator = null;
    private ValueAnimator electricAnimator;
    private Shader sweepShader = null;
    private float currentElectric = 0;
    /**
     * Fill length in degrees, equal to electric times sweepAngle once any animation finishes.
     */
    private int currentSweep = 0;

    /**
     * Attached to electricAnimator in setElectric; each frame becomes the fill length in degrees.
     */
    private ValueAnimator.AnimatorUpdateListener speedUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            setSweep((int) animation.getAnimatedValue());
        }
    };

    /**
     * Attached to speedAnimator in setSpeed; each integer frame goes to the listener when one is
     * set.
     */
    private ValueAnimator.AnimatorUpdateListener electricUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (speedListener != null) {
                speedListener.onSpeedChanged((Integer) animation.getAnimatedValue());
            }
        }
    };

    private SpeedListener speedListener;

    public SpeedView(Context context) {
        super(context);
        init(context);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        sizer = DensityUtil.getInstance(context);
        strokeWidth = sizer.dp2px(30);
        lineWidth = sizer.dp2px(1);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sizer.dp2px(20));
        paint.setTypeface(Typeface.DEFAULT);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rects and shader are rebuilt only when the bounds change; outerRect is inset by half the
        // stroke so the 30 dp stroke stays inside the view.
        if(changed){
            int halfStrokeWidth = (int) (strokeWidth / 2);
            outerRect = new RectF(halfStrokeWidth, halfStrokeWidth, getWidth() - halfStrokeWidth, getHeight() - halfStrokeWidth);
            int margin = sizer.dp2px(30);

            innerRect = new RectF(margin + strokeWidth, margin + strokeWidth,
                    getWidth() -margin - strokeWidth, getHeight() - margin - strokeWidth);

            float cx = outerRect.centerX();
            float cy = outerRect.centerY();

            sweepShader = new SweepGradient(cx, cy,
                    Color.parseColor("#0aa806"),Color.RED);

            //旋转角度和整个饼的起始角度保持一致
            int degrees = startAngle;
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees,cx,cy);
            sweepShader.setLocalMatrix(matrix);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putFloat("currElectric", currentElectric);
        bundle.putInt("currSpeed", currentSpeed);
        bundle.putParcelable("SpeedLayout", superState);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        int speed = bundle.getInt("currSpeed", 0);
        float electric = bundle.getFloat("currElectric", 0);
        // Parent state is restored first; then both values are applied without animation, and a
        // changed speed goes straight to the listener.
        super.onRestoreInstanceState(bundle.getParcelable("SpeedLayout"));
        setSpeed(speed, false);
        setElectric(electric, false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        paint.setColor(dimColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawArc(outerRect, startAngle, sweepAngle, false, paint);
        paint.setShader(sweepShader);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Starts 12 degrees before the track, inside the bottom gap, and draws one extra degree so
        // a zero sweep still shows a round dot; the gap cover drawn last hides what lies before
        // 120 degrees.
        canvas.drawArc(outerRect, startAngle - 12, currentSweep + 1, false, paint);

        paint.setShader(null);

        float oldStrokeWidth = paint.getStrokeWidth();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.FILL);

        paint.setStrokeWidth(oldStrokeWidth);
        paint.setColor(Color.parseColor("#0aa806"));
        canvas.drawArc(innerRect, 90, 0,false,paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawArc(innerRect, 0, 360,false,paint);
        paint.setStrokeWidth(oldStrokeWidth);
        paint.setColor(trackColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(paint.getStrokeWidth() + 2);
        // A sweep of -60 from 120 paints counter-clockwise over the bottom gap, 2 px wider than
        // the ring, in the background track colour.
        canvas.drawArc(outerRect, startAngle, sweepAngle - 360, false, paint);
        paint.setStrokeWidth(paint.getStrokeWidth() - 2);
    }

    float[] point = new float[2];

    /**
     * The result lives in the shared point field, so each call overwrites the previous array. The
     * angle counts from startAngle - 12 like the fill arc. Adding r plus half the stroke centres
     * it on outerRect when the view is square.
     */
    private float[] getArcPoint(int angle) {
        double r = outerRect.width() / 2;
        angle += (startAngle - 12);
        point[0] = (float) (r * Math.cos(angle * Math.PI / 180) + r)+ strokeWidth / 2;
        point[1] = (float) (r * Math.sin(angle * Math.PI / 180) + r)+ strokeWidth / 2;
        return point;
    }

    private float[] getTextPoint(float x, float y) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Moves y down by half the ascent-plus-descent span, so text drawn at the result is
        // vertically centred on the given y.
        y = y + (-fm.ascent - fm.descent) / 2;
        return new float[]{x, y};
    }

    private void setSweep(int sweep) {
        currentSweep = sweep;
        postInvalidate();
    }

    private int electricToSweep(float current) {
        // E.g. electric 0.5 gives 150 degrees; the cast truncates.
        return (int) (sweepAngle * current);
    }

    public void setElectric(float electric, boolean showAnim) {
        if (electric < 0)
            electric = 0;
        // A running fill animation is cancelled only when the value changes.
        if (electric != currentElectric) {
            if (electricAnimator != null) {
                electricAnimator.cancel();
            }
            currentElectric = electric;

            int start = currentSweep;
            int end = electricToSweep(currentElectric);

            if(showAnim){
                // 3 ms per degree, so going from 0 to 150 takes 450 ms; the animation starts from
                // the fill currently shown.
                electricAnimator = ValueAnimator.ofInt(start, end).setDuration(Math.abs(start - end) * 3);
                electricAnimator.addUpdateListener(speedUpdateListener);
                electricAnimator.start();
            } else {
                setSweep(end);
            }
        }
    }

    public void setSpeed(int speed, boolean showAnim) {
        if (speed < 0) {
            speed = 0;
        }

        if (this.currentSpeed == speed)
            return;

        int from = currentSpeed;
        // If a speed animation is running, the new one starts from the value last shown, and the
        // old one is cancelled so only one reports frames.
        if (speedAnimator != null) {
            Object shown = speedAnimator.getAnimatedValue();
            if (shown instanceof Integer) {
                from = (Integer) shown;
            }
            speedAnimator.cancel();
            speedAnimator = null;
        }

        if (showAnim) {
            speedAnimator = new ValueAnimator();
            speedAnimator.addUpdateListener(electricUpdateListener);
            speedAnimator.setIntValues(from, speed);
            // 1000 ms per unit of speed, so 0 to 60 takes 60 s.
            speedAnimator.setDuration(Math.abs(from - speed) * 1000);
            speedAnimator.start();
        } else {
            if (speedListener != null){
                speedListener.onSpeedChanged(speed);
            }
        }
        // currentSpeed becomes the target at once, so a repeat call with the same target during
        // the animation returns early.
        currentSpeed = speed;
    }

    public void setSpeedListener(SpeedListener listener) {
        this.speedListener = listener;
    }

    public interface SpeedListener {

        void onSpeedChanged(int newSpeed);

    }
}
