/*
 * Shows a signed whole number as a row of images: a minus sign and three digit switchers, with
 * each digit decoded from a resource and recolored with a color matrix. Size and color come from
 * layout attributes, and the size fixes every digit cell built by makeView. animateTo stores the
 * end value in num and either renders it at once or runs a 500 ms linear animation whose frames go
 * through showValue. showValue picks the digits and visible slots, caps the display at 999 and
 * reports each shown value to the listener.
 */
package com.elmetra.qws.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

public class ScorllNumView extends LinearLayout implements ViewSwitcher.ViewFactory {
    /**
     * Values of the size attribute. Any other value is treated as large.
     */
    public static final int SIZE_LARGE = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_SMALL = 2;

    private final Context context;
    private ImageSwitcher hundredsSwitcher;
    private ImageSwitcher tensSwitcher;
    private ImageSwitcher onesSwitcher;
    private ImageView signView;

    private ValueAnimator animator;
    private OnNumScoreChangeListener scoreChangeListener;
    /**
     * Color matrix from the number color, applied to the sign and every digit bitmap. setNumColor
     * replaces it.
     */
    private float[] colorFilter;
    private int digitWidth;
    private int digitHeight;

    private int[] digitDrawables = new int[] { R.drawable.ic_0, R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3,
            R.drawable.ic_4, R.drawable.ic_5, R.drawable.ic_6, R.drawable.ic_7, R.drawable.ic_8, R.drawable.ic_9 };

    /**
     * End value of the last animateTo. It is -1 only before the first call, and numSet tells that
     * case apart from a real -1.
     */
    private int num = -1;

    /**
     * Whether animateTo has been called at least once.
     */
    private boolean numSet = false;

    public ScorllNumView(Context context) {
        this(context, null);
    }

    /**
     * Renders each animated int as it arrives.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            showValue((Integer) animation.getAnimatedValue());
        }
    };

    public ScorllNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before init, because init and makeView both read it.
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int size = 0;
        int numColor = 0xffffffff;
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScorllNumView);
            // Index 1 is read as the size and index 0 as a color. Without attributes the view is
            // large and white.
            size = ta.getInt(1, 0);
            numColor = ta.getColor(0, 0xffffffff);
            ta.recycle();
        }

        // Cell sizes in dp: small 10 x 15.4, medium 16 x 24.5, otherwise 24 x 37. They must be set
        // before setFactory, since makeView sizes each cell from them.
        if (SIZE_SMALL == size) {
            digitWidth = DensityUtil.getInstance(this.context).dp2px(10);
            digitHeight = DensityUtil.getInstance(this.context).dp2px(15.4f);
        } else if (SIZE_MEDIUM == size) {
            digitWidth = DensityUtil.getInstance(this.context).dp2px(16);
            digitHeight = DensityUtil.getInstance(this.context).dp2px(24.5f);
        } else {
            digitWidth = DensityUtil.getInstance(this.context).dp2px(24);
            digitHeight = DensityUtil.getInstance(this.context).dp2px(37);
        }

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER);

        signView = new ImageView(this.context);
        signView.setLayoutParams(new ViewGroup.LayoutParams(digitWidth, digitHeight));
        signView.setVisibility(GONE);

        hundredsSwitcher = new ImageSwitcher(this.context);
        tensSwitcher = new ImageSwitcher(this.context);
        onesSwitcher = new ImageSwitcher(this.context);

        colorFilter = BitmapUtil.colorMatrixFromColor(numColor);

        signView.setImageBitmap(BitmapUtil.applyColorMatrixToBitmap(
                BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_negative), colorFilter, true));
        this.addView(signView);

        this.addView(hundredsSwitcher);
        this.addView(tensSwitcher);
        this.addView(onesSwitcher);

        // setFactory calls makeView right away for each switcher's two views.
        hundredsSwitcher.setFactory(this);
        tensSwitcher.setFactory(this);
        onesSwitcher.setFactory(this);

        Animation animIn = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in);
        Animation animOut = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out);

        hundredsSwitcher.setInAnimation(animIn);
        hundredsSwitcher.setOutAnimation(animOut);

        tensSwitcher.setInAnimation(animIn);
        tensSwitcher.setOutAnimation(animOut);

        onesSwitcher.setInAnimation(animIn);
        onesSwitcher.setOutAnimation(animOut);

    }

    /**
     * Out-of-range digits are clamped to 0 or 9. Each call decodes a new bitmap and recolors it
     * with the current colorFilter.
     */
    private Bitmap getDigitBitmap(int digit) {
        Bitmap bitmap;
        if (digit < 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_0);
        } else if (digit > 9) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_9);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), digitDrawables[digit]);
        }

        return BitmapUtil.applyColorMatrixToBitmap(bitmap, colorFilter, true);
    }

    /**
     * Renders a value and notifies the listener. A negative value shows the sign and is then
     * treated as its absolute value, which the listener also receives.
     */
    private void showValue(int num) {
        int digit1;
        int digit2;
        int digit3;
        if (num < 0) {
            signView.setVisibility(VISIBLE);
            num = -num;
        } else {
            signView.setVisibility(GONE);
        }

        // For example, 47 shows 4 and 7, and 305 shows 3 (305 / 100), 0 (305 / 10 % 10) and 5 (305
        // % 10).
        if (num < 10) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(GONE);

            digit1 = num;
            onesSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
        } else if (num < 100) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(VISIBLE);

            digit1 = num / 10;
            digit2 = num % 10;

            tensSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
            onesSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));
        } else if (num < 1000) {
            hundredsSwitcher.setVisibility(VISIBLE);
            tensSwitcher.setVisibility(VISIBLE);

            digit1 = num / 100;
            digit2 = num / 10 % 10;
            digit3 = num % 10;

            hundredsSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
            tensSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));
            onesSwitcher.setImageDrawable((new BitmapDrawable(getResources(), getDigitBitmap(digit3))));
        } else {
            // From 1000 up the display is capped at 999.
            hundredsSwitcher.setVisibility(VISIBLE);
            tensSwitcher.setVisibility(VISIBLE);

            digit1 = digit2 = digit3 = 9;

            hundredsSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
            tensSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));
            onesSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit3)));
        }

        // Runs for every animation frame, not only at the end.
        if (null != scoreChangeListener) {
            scoreChangeListener.onScoreChanged(num);
        }
    }

    /**
     * Returns the last end value set by animateTo, which may differ from what is on screen
     * mid-animation.
     */
    public int getNum() {
        return num;
    }

    /**
     * value must hold at least one element, and the last one is the end value. One element
     * animates from the current num, or from 0 before the first call; more pass through each in
     * turn. Either way it takes 500 ms in all at constant speed.
     */
    public void animateTo(boolean animate, int... value) {
        int target = value[value.length - 1];
        if (null != animator) {
            animator.cancel();
        }
        if (animate) {
            animator = new ValueAnimator();
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(updateListener);
            animator.setDuration(500);
            if (value.length == 1) {
                // num still holds the previous end value here, so a single-value call starts where
                // the last call meant to end: after animateTo(true, 40), animateTo(true, 90) runs
                // from 40 to 90.
                animator.setIntValues(new int[] { numSet ? num : 0, target });
            } else {
                animator.setIntValues(value);
            }

            animator.start();
        } else {
            showValue(target);
        }
        // Updated only after the animator is built, because the single-value case above reads the
        // old num.
        num = target;
        numSet = true;
    }

    /**
     * Always animates; the values are used as in animateTo.
     */
    public void setNum(int... value) {
        animateTo(true, value);
    }

    /**
     * The sign is recolored in place. Once a value exists, the digits are redrawn from num without
     * animation so they use the new matrix; before that, the next showValue picks the matrix up.
     */
    public void setNumColor(int numColor) {
        colorFilter = BitmapUtil.colorMatrixFromColor(numColor);
        BitmapUtil.applyColorMatrixToView(signView, colorFilter);
        if (numSet) {
            showValue(getNum());
        }
    }

    @Override
    public View makeView() {
        ImageView view = new ImageView(context);
        // Each digit image is sized to the cell chosen in init.
        view.setLayoutParams(new FrameLayout.LayoutParams(digitWidth, digitHeight));
        return view;
    }

    public void setOnScoreChangeListener(OnNumScoreChangeListener scoreChangeListener) {
        this.scoreChangeListener = scoreChangeListener;
    }

    /**
     * Receives each value as it is drawn, with the sign removed.
     */
    public interface OnNumScoreChangeListener {
        void onScoreChanged(int score);
    }
}
