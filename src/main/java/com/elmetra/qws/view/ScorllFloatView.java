/*
 * Shows a signed number with one decimal place as a row of images: a minus sign, three digit
 * switchers, a dot and a decimal switcher. Each digit is decoded from a resource and recolored
 * with a color matrix. Size and color come from layout attributes, and the size fixes the
 * dimensions of every digit cell that makeView builds. animateTo records the final value in num
 * and either renders it at once or runs a 500 ms linear animation whose frames go through
 * showValue. showValue picks the digits, shows or hides the leading slots, the dot and the sign,
 * and reports each shown value to the listener.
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

/**
 * 滚动数字控件，带一位小数
 */
public class ScorllFloatView extends LinearLayout implements ViewSwitcher.ViewFactory {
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
    private ImageSwitcher decimalSwitcher;
    private ImageView dotView;
    private ImageView signView;

    private ValueAnimator animator;
    private OnFloatScoreChangeListener scoreChangeListener;
    /**
     * Color matrix built from the number color and applied to the sign, the dot and every digit
     * bitmap. setNumColor replaces it.
     */
    private float[] colorFilter;
    /**
     * Pixel size of each digit cell and of the sign, fixed in init from the size attribute.
     */
    private int digitWidth;
    private int digitHeight;

    private int[] digitDrawables = new int[] { R.drawable.ic_0, R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3,
            R.drawable.ic_4, R.drawable.ic_5, R.drawable.ic_6, R.drawable.ic_7, R.drawable.ic_8, R.drawable.ic_9 };

    /**
     * Last value given to animateTo, or -1 before any call. During an animation it already holds
     * the end value.
     */
    private float num = -1;
    /**
     * Set by animateTo, so that setNumColor redraws digits only once there is a value.
     */
    private boolean numSet;

    public ScorllFloatView(Context context) {
        this(context, null);
    }

    /**
     * Renders each animated float as it arrives.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            showValue(((Float) animation.getAnimatedValue()).floatValue());
        }
    };

    public ScorllFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before init, because init and makeView both read it.
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int size = 0;
        int numColor = 0xffffffff;
        if (null != attrs) {
            // Index 1 is read as the size and index 0 as the color. Without attributes the view is
            // large and white.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScorllFloatView);
            size = ta.getInt(1, 0);
            numColor = ta.getInt(0, 0xffffffff);
            ta.recycle();
        }

        // Cell sizes in dp: small 10 x 15.4, medium 16 x 24.5, otherwise 24 x 37. They must be
        // known before setFactory below, since makeView sizes each cell from them.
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
        decimalSwitcher = new ImageSwitcher(this.context);
        dotView = new ImageView(this.context);

        colorFilter = BitmapUtil.colorMatrixFromColor(numColor);

        dotView.setImageBitmap(BitmapUtil.applyColorMatrixToBitmap(
                BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_dot), colorFilter, true));
        signView.setImageBitmap(BitmapUtil.applyColorMatrixToBitmap(
                BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_negative), colorFilter, true));

        // The order of adding is the order on screen from left to right: sign, hundreds, tens,
        // ones, dot, decimal.
        this.addView(signView);
        this.addView(hundredsSwitcher);
        this.addView(tensSwitcher);
        this.addView(onesSwitcher);
        this.addView(dotView);
        this.addView(decimalSwitcher);

        // setFactory calls makeView right away for each switcher's two views, which is why it
        // follows the size setup.
        hundredsSwitcher.setFactory(this);
        tensSwitcher.setFactory(this);
        onesSwitcher.setFactory(this);
        decimalSwitcher.setFactory(this);

        Animation animIn = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in);
        Animation animOut = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out);

        hundredsSwitcher.setInAnimation(animIn);
        hundredsSwitcher.setOutAnimation(animOut);

        tensSwitcher.setInAnimation(animIn);
        tensSwitcher.setOutAnimation(animOut);

        onesSwitcher.setInAnimation(animIn);
        onesSwitcher.setOutAnimation(animOut);

        decimalSwitcher.setInAnimation(animIn);
        decimalSwitcher.setOutAnimation(animOut);
    }

    /**
     * Out-of-range digits are clamped to 0 or 9. Each call decodes a new bitmap and recolors it
     * with the current colorFilter, so a color change shows on the next render.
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
     * handled as its absolute value, which is also what the listener receives.
     */
    private void showValue(float num) {
        int digit1;
        int digit2;
        int digit3;
        int digit4;
        int value;
        if (num < 0) {
            signView.setVisibility(VISIBLE);
            num = -num;
        } else {
            signView.setVisibility(GONE);
        }
        value = (int) num;

        // Tenths, truncated: for 12.5, value is 12 and decimal is (int)(125 - 120) = 5. The dot
        // and decimal slot appear only when this is above 0, so 12.0 shows as 12.
        int decimal = (int) (num * 10 - value * 10);
        // Below 10 only the ones slot shows. From 10 to 99 the tens slot is added, e.g. 47.3 shows
        // 4, 7, dot, 3. From 100 to 999 the hundreds slot is added too.
        if (value < 10) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(GONE);

            digit1 = value;
            onesSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));

            if (decimal > 0) {
                dotView.setVisibility(VISIBLE);
                decimalSwitcher.setVisibility(VISIBLE);
                digit2 = decimal;
                decimalSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));
            } else {
                dotView.setVisibility(GONE);
                decimalSwitcher.setVisibility(GONE);
            }
        } else if (value < 100) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(VISIBLE);

            digit1 = value / 10;
            digit2 = value % 10;

            tensSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
            onesSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));

            if (decimal > 0) {
                dotView.setVisibility(VISIBLE);
                decimalSwitcher.setVisibility(VISIBLE);
                digit3 = decimal;
                decimalSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit3)));
            } else {
                dotView.setVisibility(GONE);
                decimalSwitcher.setVisibility(GONE);
            }
        } else if (value < 1000) {
            hundredsSwitcher.setVisibility(VISIBLE);
            tensSwitcher.setVisibility(VISIBLE);

            // For 305 the digits are 305 / 100 = 3, 305 / 10 % 10 = 0 and 305 % 10 = 5.
            digit1 = value / 100;
            digit2 = value / 10 % 10;
            digit3 = value % 10;

            hundredsSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
            tensSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));
            onesSwitcher.setImageDrawable((new BitmapDrawable(getResources(), getDigitBitmap(digit3))));

            if (decimal > 0) {
                dotView.setVisibility(VISIBLE);
                decimalSwitcher.setVisibility(VISIBLE);
                digit4 = decimal;
                decimalSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit4)));
            } else {
                dotView.setVisibility(GONE);
                decimalSwitcher.setVisibility(GONE);
            }
        } else {
            // From 1000 up the display is capped at 999.9, and the dot is shown.
            hundredsSwitcher.setVisibility(VISIBLE);
            tensSwitcher.setVisibility(VISIBLE);

            digit1 = digit2 = digit3 = 9;

            hundredsSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit1)));
            tensSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit2)));
            onesSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(digit3)));

            dotView.setVisibility(VISIBLE);
            decimalSwitcher.setVisibility(VISIBLE);
            decimalSwitcher.setImageDrawable(new BitmapDrawable(getResources(), getDigitBitmap(9)));
        }

        // Runs for every animation frame, not only at the end.
        if (null != scoreChangeListener) {
            scoreChangeListener.onScoreChanged(num);
        }
    }

    /**
     * Returns the last requested end value, which may differ from what is on screen mid-animation.
     */
    public float getNum() {
        return num;
    }

    /**
     * value must hold at least one element, or value[value.length - 1] throws
     * ArrayIndexOutOfBoundsException. The last element becomes num before anything is drawn.
     */
    public void animateTo(boolean animate, float... value) {
        num = value[value.length - 1];
        numSet = true;
        // The old animator is cancelled so that only one drives showValue.
        if (null != animator) {
            animator.cancel();
        }
        if (animate) {
            animator = new ValueAnimator();
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(updateListener);
            animator.setDuration(500);
            // A single value animates from 100 whatever was shown before, e.g. 42.5 counts down
            // from 100 to 42.5. Several values become evenly spaced keyframes: 0, 50, 20 goes from
            // 0 to 50 in the first 250 ms and from 50 to 20 in the next 250 ms.
            if (value.length == 1) {
                animator.setFloatValues(new float[] { 100, value[0] });
            } else {
                animator.setFloatValues(value);
            }

            animator.start();
        } else {
            // Without animation the final value shows at once and the listener is told once.
            showValue(num);
        }
    }

    /**
     * Always animates; the values are used as in animateTo.
     */
    public void setNum(float... value) {
        animateTo(true, value);
    }

    /**
     * The sign and dot are retinted in place. Once a value has been set, the digits are redrawn from
     * num without animation so they pick up the new matrix.
     */
    public void setNumColor(int numColor) {
        colorFilter = BitmapUtil.colorMatrixFromColor(numColor);
        BitmapUtil.applyColorMatrixToView(signView, colorFilter);
        BitmapUtil.applyColorMatrixToView(dotView, colorFilter);
        if (numSet) {
            showValue(getNum());
        }
    }

    /**
     * Each digit image is sized to the cell chosen in init, so all digits in one view match.
     */
    @Override
    public View makeView() {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(digitWidth, digitHeight));
        return view;
    }

    public void setOnScoreChangeListener(OnFloatScoreChangeListener scoreChangeListener) {
        this.scoreChangeListener = scoreChangeListener;
    }

    /**
     * Receives each value as it is drawn, with the sign removed.
     */
    public interface OnFloatScoreChangeListener {
        void onScoreChanged(float score);
    }
}
