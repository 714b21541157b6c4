/*
 * Shows a score from 0 to 100 as a dial: a ring of 60 tick marks drawn on the view's own canvas,
 * lit in proportion to the score, with the number in the middle as up to three digit images that
 * fade between values. Two inflated layouts are stacked in the center. showTest hides the score
 * layout, shows the test layout and freezes the digits, and the next setScore switches back.
 * setScore clamps the request, then either renders it at once or runs a ValueAnimator whose update
 * listener feeds each frame to updateDigits and whose end listener reports the target. The field
 * value holds what is on screen and drives both the digits and the ring, while target holds the
 * last request.
 */
package com.elmetra.qws.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 仪表盘控件
 */
public class ScoreView2 extends RelativeLayout implements ViewSwitcher.ViewFactory {

    /**
     * Kept for makeView, which the switchers call to build their image views.
     */
    private Context context;

    /**
     * Inflated from view_score2; holds the three digit switchers and is hidden while testing.
     */
    private View scoreLayout;

    /**
     * Inflated from view_score2_test; visible only in test mode, in place of scoreLayout.
     */
    private View testLayout;

    /**
     * Digit slots from left to right; updateDigits hides the leading ones for scores below 100 or
     * below 10.
     */
    private ImageSwitcher hundredsSwitcher;
    private ImageSwitcher tensSwitcher;
    private ImageSwitcher onesSwitcher;


    /**
     * Indexed by digit, so digitDrawables[7] is the image for 7.
     */
    private int[] digitDrawables = new int[] { R.drawable.ic_0, R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3,
            R.drawable.ic_4, R.drawable.ic_5, R.drawable.ic_6, R.drawable.ic_7, R.drawable.ic_8, R.drawable.ic_9 };

    /**
     * While true, updateDigits returns at once, so neither the digits nor the ring follow new
     * values.
     */
    private boolean testing = false;
    /**
     * Color of unlit ticks: black at alpha 0x3F, about a quarter opaque. Lit ticks use opaque
     * white.
     */
    private int tickColor = 0x3F000000;
    private int activeColor = 0xffffffff;

    /**
     * Score currently on screen. Only updateDigits sets it; onDraw reads it, and it is the start
     * of each animation.
     */
    private int value;
    /**
     * Last clamped score asked for. It is -1 before the first request and right after leaving test
     * mode, so the next setScore is not skipped as a repeat.
     */
    private int target = -1;

    // 唯一的画笔
    private Paint paint;
    // 刻度线的长度
    private int tickInset;
    // 画笔的宽度
    private int strokeWidth;


    /**
     * At most one animation runs, because setScore cancels the previous one before starting
     * another.
     */
    private ValueAnimator animator = null;

    private OnScoreListener scoreListener;

    public ScoreView2(Context context) {
        super(context);
        init(context, null);
    }

    public ScoreView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScoreView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScoreView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * 初始化数据
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false); // 告诉viewgroup不要阻止onDraw()方法.
        // 初始化一些自定义的尺寸
        tickInset = DensityUtil.getInstance(context).dp2px(6);
        strokeWidth = DensityUtil.getInstance(context).dp2px(2);

        // 初始化其它数据
        this.context = context;

        // Stroke style with the width set above; onDraw only switches its color between ticks.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // Both inflated layouts share these params, so they sit on top of each other in the center
        // and only visibility decides which one shows.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);


        LayoutInflater inflater = LayoutInflater.from(context);

        // Added first, so scoreLayout is drawn above it. It starts hidden.
        testLayout = inflater.inflate(R.layout.view_score2_test, null);
        testLayout.setVisibility(GONE);
        addView(testLayout, relativeLayoutParams);

        scoreLayout = inflater.inflate(R.layout.view_score2, null);
        hundredsSwitcher = (ImageSwitcher) scoreLayout.findViewById(R.id.isScore1);
        tensSwitcher = (ImageSwitcher) scoreLayout.findViewById(R.id.isScore2);
        onesSwitcher = (ImageSwitcher) scoreLayout.findViewById(R.id.isScore3);
        addView(scoreLayout, relativeLayoutParams);


        // The factory must be set before any setImageResource call, because it creates each
        // switcher's two image views; updateDigits at the end of init relies on that.
        hundredsSwitcher.setFactory(this);
        tensSwitcher.setFactory(this);
        onesSwitcher.setFactory(this);

        // The same two animation objects are shared by all three switchers.
        Animation animIn = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in);
        Animation animOut = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out);

        hundredsSwitcher.setInAnimation(animIn);
        hundredsSwitcher.setOutAnimation(animOut);

        tensSwitcher.setInAnimation(animIn);
        tensSwitcher.setOutAnimation(animOut);

        onesSwitcher.setInAnimation(animIn);
        onesSwitcher.setOutAnimation(animOut);

        // Starts at 100, so the ring is fully lit and 100 shows until the first setScore. target
        // stays -1, so even setScore(100) is applied.
        updateDigits(100);

    }

    /**
     * Maps a digit 0..9 to its image. Any other value yields the image for 1.
     */
    private int getDigitDrawable(int digit) {
        if (digit <= 9 && digit >= 0) {
            return digitDrawables[digit];
        } else {
            return R.drawable.ic_1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // Number of lit ticks out of 60, by integer division: a score of 75 lights 75 * 60 / 100 =
        // 45 ticks, and 100 lights all 60.
        int v = (this.value * 60) / 100;

        for (int i = 0; i < 60; i++) {
            canvas.save(); // 保存初始状态. 在restore()之前,所有的绘制操作都收restore()支配.
            // Every tick is drawn at the right edge on the horizontal center line, and this
            // rotation carries it into place. The -90 moves tick 0 to the top, and each next tick
            // sits 6 degrees further counterclockwise, so the lit ticks grow counterclockwise from
            // the top.
            float rotation = -90 - 360 * i / 60; // 圆，分成60份；
            canvas.rotate(rotation, w / 2, h / 2); // rotate()方法，在xy坐标轴上，旋转canvas。 角度，x,y坐标点

            // 根据当前分数设置刻度线的颜色
            if (i < v) {
                paint.setColor(activeColor);
            } else {
                paint.setColor(tickColor);
            }

            canvas.drawLine(w - tickInset, h / 2, w, h / 2, paint);
            // Restoring after each tick keeps the rotations from adding up.
            canvas.restore();
        }

    }

    /**
     * Renders a score onto the digit switchers and stores it in value for the ring. It expects
     * 0..100, and anything from 100 up is shown as 100.
     */
    private void updateDigits(int value) {
        if (testing) return;

        this.value = value;

        // One digit shows only the ones slot. Two digits, e.g. 47, show 4 in tens and 7 in ones.
        if (this.value < 10) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(GONE);

            int digit1 = value;
            onesSwitcher.setImageResource(getDigitDrawable(digit1));
        } else if (this.value < 100) {
            hundredsSwitcher.setVisibility(GONE);
            tensSwitcher.setVisibility(VISIBLE);

            int digit1 = value / 10;
            int digit2 = value % 10;

            tensSwitcher.setImageResource(getDigitDrawable(digit1));
            onesSwitcher.setImageResource(getDigitDrawable(digit2));
        } else {
            // Every score from 100 up takes this branch, with the images fixed at 1, 0, 0.
            hundredsSwitcher.setVisibility(VISIBLE);
            tensSwitcher.setVisibility(VISIBLE);

            hundredsSwitcher.setImageResource(R.drawable.ic_1);
            tensSwitcher.setImageResource(R.drawable.ic_0);
            onesSwitcher.setImageResource(R.drawable.ic_0);
        }
        // The ring is painted by this view's own onDraw, so it needs this redraw to follow value.
        postInvalidate(); // 在非ui线程刷新view
    }

    @Override
    public View makeView() {
        ImageView view = new ImageView(context);

        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Leaves test mode first, because updateDigits ignores values while testing. Scores are
     * clamped to 0..100. Outside of leaving test mode, repeating the last target returns without
     * notifying and without touching a running animation.
     */
    public void setScore(int target, boolean animate) {
        if (testing) {
            testing = false;
            this.target = -1;
            testLayout.setVisibility(GONE);
            scoreLayout.setVisibility(VISIBLE);
        }

        if (target < 0) {
            target = 0;
        } else if (target > 100) {
            target = 100;
        }

        if (this.target == target) return;

        this.target = target;

        if (null != this.animator) {
            this.animator.cancel();
            this.animator = null;
        }

        if (animate) {
            this.animator = new ValueAnimator();
            this.animator.addUpdateListener(animatorUpdateListener);
            this.animator.addListener(animatorEndListener);

            // Starts from what is on screen, not from the previous target, so an interrupted
            // animation goes on from where it stopped.
            this.animator.setIntValues(this.value, target);
            // 20 ms per point of change: going from 30 to 80 takes 50 * 20 = 1000 ms.
            this.animator.setDuration(Math.abs(this.value - target) * 20);
            this.animator.start();
        } else {
            // Without animation the listener is told right away. With it, animatorEndListener
            // tells it when the animation ends.
            updateDigits(target);

            if (null != this.scoreListener) {
                this.scoreListener.onScoreChanged(this.target);
            }
        }


    }

    /**
     * Ignored if already in test mode. updateDigits(0) must run before testing is set, since it is
     * ignored once testing is true. This leaves value, and so the ring, at 0.
     */
    public void showTest() {
        if (!testing) {
            testLayout.setVisibility(View.VISIBLE);
            scoreLayout.setVisibility(View.GONE);
            updateDigits(0);
            testing = true;
        }
    }

    public void setOnScoreListener(OnScoreListener scoreListener) {
        this.scoreListener = scoreListener;
    }

    /**
     * 动画结束的回调
     */
    private Animator.AnimatorListener animatorEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (null != scoreListener) {
                scoreListener.onScoreChanged(target);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * 动画实时更新的回调
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame's int between start and end becomes the shown value.
            updateDigits((Integer) animation.getAnimatedValue());
        }
    };


    /**
     * Receives the clamped target after each applied setScore, either at once or when its
     * animation ends.
     */
    public interface OnScoreListener {
        void onScoreChanged(int score);
    }
}
