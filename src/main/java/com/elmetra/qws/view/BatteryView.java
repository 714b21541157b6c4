/*
 * Battery gauge made of a 270-degree arc drawn behind an inflated layout that shows the percentage
 * as three ImageSwitcher digits, plus a text badge for the AccState and success and failed panels.
 * setProgressAnimated clamps the percent and converts it to an angle, with 270 degrees as 100
 * percent, then either animates the angle up from 0 or applies it at once. Every angle passes
 * through updateDisplay, which stores it for draw and maps it back to digits, and the listener
 * gets the stored progress once the change settles. startResetAnimation winds the arc back to 0
 * and then replays the stored percent.
 */
package com.elmetra.qws.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class BatteryView extends LinearLayout implements ViewSwitcher.ViewFactory {

    /**
     * Each state maps to its own label and colours in setAcc.
     */
    public enum AccState {ACC_REMOVE, ACC_OPEN, ACC_CLOSE}

    /**
     * Receives the percent once a change has been applied or its animation has ended.
     */
    public interface ProgressListener {
        void onProgressChanged(int percent);
    }

    /**
     * Translucent white track, with alpha 0x50 out of 0xFF.
     */
    private int trackColor = 0x50FFFFFF;
    private int progressColor = Color.WHITE;
    /**
     * Shadow colour for the track; at 0 it is fully transparent.
     */
    private int shadowColor = 0;
    private float strokeWidth = 0.0f;

    private Paint paint;
    private RectF arcBounds;//弧线所占区域
    private Context context;

    /**
     * Non-null only while a reset animation runs, which blocks a second reset from starting.
     */
    private ValueAnimator resetAnimator;
    private View successLayout;
    private View failedLayout;

    private TextView accText;
    private ImageSwitcher hundredsSwitcher;
    private ImageSwitcher tensSwitcher;
    private ImageSwitcher onesSwitcher;

    /**
     * Indexed by digit value, so entry 7 holds the image for 7.
     */
    private int[] digitDrawables = new int[]{
            R.drawable.ic_0, R.drawable.ic_1, R.drawable.ic_2,
            R.drawable.ic_3, R.drawable.ic_4, R.drawable.ic_5,
            R.drawable.ic_6, R.drawable.ic_7, R.drawable.ic_8, R.drawable.ic_9
    };

    /**
     * Matches the starting state, so an early setAcc(ACC_OPEN) returns without touching the badge.
     */
    private AccState acc = AccState.ACC_OPEN;
    /**
     * Last accepted percent; it is set before any animation reaches it.
     */
    private int progress = 0;
    private ValueAnimator progressAnimator = null;

    /**
     * Sweep used by draw, in degrees; the initial 1 leaves a short round-capped dot before any
     * progress arrives.
     */
    private float currentAngle = 1f;
    private ProgressListener listener;

    /**
     * Attached only to progress animations, not to resets, and only its end callback acts.
     */
    private Animator.AnimatorListener endListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Reports the field, so the listener gets the latest accepted percent.
            if (listener != null) {
                listener.onProgressChanged(progress);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };


    public BatteryView(Context context) {
        super(context);
        init(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A software layer lets the paint's shadow layer render on the arc, which hardware
        // acceleration does not draw for shapes on older Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // A 4 dp stroke, also used for the arc inset in onLayout.
        strokeWidth = DensityUtil.getInstance(context).dp2px(4.f);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Inflated without a parent; the layout params are supplied by addView below.
        final View accelerationView = LayoutInflater.from(context).inflate(R.layout.view_battery, null);
        successLayout = accelerationView.findViewById(R.id.layoutSuccess);
        failedLayout = accelerationView.findViewById(R.id.layoutFailed);
        accText = (TextView) accelerationView.findViewById(R.id.tvAcc);
        hundredsSwitcher = (ImageSwitcher) accelerationView.findViewById(R.id.isElectricity1);
        tensSwitcher = (ImageSwitcher) accelerationView.findViewById(R.id.isElectricity2);
        onesSwitcher = (ImageSwitcher) accelerationView.findViewById(R.id.isElectricity3);
        addView(accelerationView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each switcher builds its two image children through makeView here, and those children
        // must exist before any setImageResource call.
        hundredsSwitcher.setFactory(this);
        tensSwitcher.setFactory(this);
        onesSwitcher.setFactory(this);

        // One fade pair is shared by all three switchers.
        Animation in = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out);
        hundredsSwitcher.setInAnimation(in);
        hundredsSwitcher.setOutAnimation(out);
        tensSwitcher.setInAnimation(in);
        tensSwitcher.setOutAnimation(out);
        onesSwitcher.setInAnimation(in);
        onesSwitcher.setOutAnimation(out);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            final int halfStrokeWidth = (int) (strokeWidth / 2);
            final int w = getWidth();
            final int h = getHeight();
            // The arc is fitted into a centred square. For 300x200 the offset is 50, so the square
            // spans x 50..250, less half a stroke on each side.
            if (w > h) {
                final int offset = (w - h) / 2;
                arcBounds = new RectF(halfStrokeWidth + offset, halfStrokeWidth, w - offset - halfStrokeWidth, h - halfStrokeWidth);
            } else if (w < h) {
                final int offset = (h - w) / 2;
                arcBounds = new RectF(halfStrokeWidth, halfStrokeWidth + offset, w - halfStrokeWidth, h - offset - halfStrokeWidth);
            } else {
                arcBounds = new RectF(halfStrokeWidth, halfStrokeWidth, w - halfStrokeWidth, h - halfStrokeWidth);
            }
            // The inflated layout is pushed down to start 10 percent of the arc's width below the
            // arc's top and to end at the arc's bottom. With arc top 2 and width 196, the top
            // margin is 21.
            View contentView = getChildAt(0);
            // The cast holds because addView converted the plain params into LinearLayout params
            // for this layout.
            LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
            lp.topMargin = (int) (arcBounds.top + arcBounds.width() * 0.1);
            lp.bottomMargin = (int) (getHeight() - arcBounds.bottom);
            // Setting params requests another layout. If the parent gives the same frame, changed
            // is false on that pass and the margins are not recomputed.
            contentView.setLayoutParams(lp);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        paint.setColor(trackColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The shadow applies to the track only and is cleared before the progress arc is drawn.
        paint.setShadowLayer(5, 3, 3, shadowColor);
        // Starting at 135 degrees (lower left) and sweeping 270 degrees clockwise ends at 45
        // degrees (lower right), leaving the gap at the bottom.
        canvas.drawArc(arcBounds, 135, 270, false, paint);
        paint.setShadowLayer(0, 0, 0, 0);

        paint.setColor(progressColor);
        // The progress arc shares the start angle, so it fills the track from its lower-left end.
        canvas.drawArc(arcBounds, 135, currentAngle, false, paint);
    }

    private int getDigitDrawable(int digit) {
        // Any digit outside 0..9 shows the image for 1.
        if (digit > 9 || digit < 0) {
            return R.drawable.ic_1;
        }
        return digitDrawables[digit];
    }

    private void updateDisplay(float angle) {
        currentAngle = angle;
        // Truncates: 100 degrees gives 37 percent.
        int percent = toPercent(angle);
        // Below 10, only the ones digit is shown.
        if (percent < 10) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(GONE);
            onesSwitcher.setImageResource(getDigitDrawable(percent));
        } else if (percent < 100) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(VISIBLE);

            tensSwitcher.setImageResource(getDigitDrawable(percent / 10));
            onesSwitcher.setImageResource(getDigitDrawable(percent % 10));
        } else {
            // Reached only at 100, since angles here stay within 0..270, so the fixed 1-0-0 images
            // are used.
            hundredsSwitcher.setVisibility(VISIBLE);
            tensSwitcher.setVisibility(VISIBLE);

            hundredsSwitcher.setImageResource(R.drawable.ic_1);
            tensSwitcher.setImageResource(R.drawable.ic_0);
            onesSwitcher.setImageResource(R.drawable.ic_0);
        }
        // Redraws the arc with the stored angle.
        postInvalidate();
    }

    public void setOnBatteryListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * 电门状态
     */
    public void setAcc(AccState acc) {
        // An unchanged state returns early without reapplying the text and background.
        if (this.acc == acc) {
            return;
        }
        this.acc = acc;
        // Open and removed use black text on the open background; closed uses white text on its
        // own background.
        if (acc == AccState.ACC_OPEN) {
            accText.setText("电门已打开");
            accText.setTextColor(Color.BLACK);
            accText.setBackgroundResource(R.drawable.text_bg_acc_open);
        } else if (acc == AccState.ACC_CLOSE) {
            accText.setText("电门已关闭");
            accText.setTextColor(Color.WHITE);
            accText.setBackgroundResource(R.drawable.text_bg_acc_close);
        } else if (acc == AccState.ACC_REMOVE) {
            accText.setText("电瓶被移除");
            accText.setTextColor(Color.BLACK);
            accText.setBackgroundResource(R.drawable.text_bg_acc_open);
        }
    }

    public AccState getAcc() {
        return acc;
    }

    public void showFailed() {
        // Swaps the panels only when the failed panel is not already shown.
        if (failedLayout.getVisibility() != View.VISIBLE) {
            successLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setProgressAnimated(int percent, boolean animation) {
        // Exactly 0 means failure and returns before clamping. Negative input instead clamps to 0
        // and is drawn as an empty gauge with the success panel.
        if (percent == 0) {
            showFailed();
            return;
        }

        // A non-zero percent brings back the success panel after a failure.
        if (failedLayout.getVisibility() == View.VISIBLE) {
            successLayout.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
        }
        if (percent < 0) percent = 0;
        else if (percent > 100) percent = 100;
        // A repeat of the stored percent returns here without animating or notifying, although a
        // failure panel has already been swapped out above.
        if (progress == percent) {
            return;
        }

        progress = percent;
        if (progressAnimator != null) {
            // The listener is removed first because cancelling an Animator also delivers
            // onAnimationEnd, which would report the new progress while the arc still shows the
            // old one.
            progressAnimator.removeListener(endListener);
            progressAnimator.cancel();
            progressAnimator = null;
        }

        // Example: 80 percent gives 216 degrees.
        final float angle = percentToAngle(progress);
        if (animation) {
            progressAnimator = new ValueAnimator();
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(updateListener);
            progressAnimator.addListener(endListener);
            // Each animated change sweeps up from an empty arc, not from the current angle.
            progressAnimator.setFloatValues(0, angle);
            // At 5 ms per degree, 216 degrees lasts 1080 ms.
            progressAnimator.setDuration(getAnimDuration(angle));
            progressAnimator.start();
        } else {
            updateDisplay(angle);
            if (listener != null) {
                listener.onProgressChanged(progress);
            }
        }
    }

    public void reset() {
    }

    public void startResetAnimation() {
        // Calls made while a reset is running are ignored.
        if (resetAnimator == null) {
            resetAnimator = new ValueAnimator();
            resetAnimator.setInterpolator(new LinearInterpolator());
            resetAnimator.addUpdateListener(updateListener);
            resetAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the field lets a later reset start.
                    resetAnimator = null;
                    int p = progress;
                    // Zeroing progress keeps setProgressAnimated from returning early on the same
                    // percent; a saved 0 instead ends in showFailed.
                    progress = 0;
                    setProgressAnimated(p, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Winds down from the current angle; a full 270-degree arc takes 1350 ms.
            resetAnimator.setFloatValues(currentAngle, 0);
            resetAnimator.setDuration(getAnimDuration(currentAngle));
            resetAnimator.start();
        }
    }

    @Override
    public View makeView() {
        // Image child for an ImageSwitcher, sized with FrameLayout params because ImageSwitcher is
        // a FrameLayout.
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return iv;
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float value = (float) animation.getAnimatedValue();
            updateDisplay(value);
        }
    };

    private int toPercent(float angle) {
        // Inverse of percentToAngle, with truncation: 135 degrees gives 50, and 269.9 gives 99.
        return (int) (angle * 100 / 270f);
    }

    private float percentToAngle(float percent) {
        return percent * 270f / 100f;
    }

    /**
     * Allows 5 ms per degree; the parameter shadows the field of the same name.
     */
    private int getAnimDuration(float currentAngle) {
        return (int) (currentAngle * 5f);
    }
}
