/*
 * Draws a circular level gauge for values 0 to 100. Two offset sine waves are clipped to a circle
 * whose diameter is the view height and fill it up to a water line, while an inflated TextView
 * child shows the whole-number level. setLevel clamps the value and either animates toward it or
 * applies it at once; every route ends in setWaterLevel, which moves the water line and rebuilds
 * the front wave's gradient. onMeasure stores the size and center that onSizeChanged and onDraw
 * read. onDraw advances the wave phase and schedules its own next frame.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

public class WaterView extends RelativeLayout {
    private int viewWidth;
    private int viewHeight;
    private float centerX;
    private float centerY;
    /**
     * 电量的目标
     */
    private float targetLevel;
    /**
     * 当前电量
     */
    private int currentLevel;
    Path circlePath = new Path();
    /** 前面波纹 **/
    private Path frontWavePath = new Path();
    /** 后面波纹 **/
    private Path backWavePath = new Path();
    /** 波纹频率 **/
    private float waveFrequency = 0.005f;
    /** 波纹偏移 **/
    float wavePhase = 0;
    /** 水面高度 **/
    float waterLineY = 0;
    /** 画笔颜色 **/
    private int waveColor = Color.parseColor("#9292DA");
    /**
     * HSV of the front water color; setWaterLevel lowers its value only briefly and then restores
     * it.
     */
    private float[] waveHsv = new float[3];
    private int strokeColor = Color.parseColor("#5353C7");
    private int amplitude = 8;
    /**
     * Passes each animated float straight to setWaterLevel, so the water line moves smoothly
     * between whole levels.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            setWaterLevel((Float) animator.getAnimatedValue());
        }
    };
    private ValueAnimator levelAnimator = null;
    /** 圆环宽度 **/
    private float strokeWidth;
    private final boolean hasStroke;
    /** 波浪画笔 **/
    private Paint wavePaint;
    /** 后波浪画笔 **/
    private Paint backPaint;
    /** 圆环画笔 **/
    private Paint strokePaint;
    private TextView batteryText;

    public WaterView(Context context) {
        this(context, null);
    }

    public WaterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        // This replaces the field initializer's amplitude of 8 before the attribute is read.
        this.amplitude = 20;
        this.strokeColor = Color.parseColor("#5353C7");
        this.strokeWidth = dpToPx(context, 2f);

        // Indices follow the attribute order of R.styleable.WaterView; the second
        // argument is the default when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaterView);
        int waterColor = a.getColor(4, Color.parseColor("#5353C7"));
        waveColor = a.getColor(5, waveColor);
        amplitude = a.getInt(0, amplitude);
        strokeWidth = a.getDimension(2, strokeWidth);
        strokeColor = a.getColor(1, strokeColor);
        a.recycle();

        // A stroke width of zero from the attributes turns off drawing the ring.
        hasStroke = (strokeWidth != 0);

        // waterColor only seeds the front wave's gradient; waveColor paints the back wave as a
        // solid color.
        Color.colorToHSV(waterColor, waveHsv);
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);

        backPaint = new Paint();
        backPaint.setColor(waveColor);
        backPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        
        View view=LayoutInflater.from(context).inflate(R.layout.view_wate_battery, null);
        batteryText=(TextView) view.findViewById(R.id.tvBattery);
        addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        setLevel(0, false);
    }
    /**
     * 改变高度
     * @param level
     */
    private void setWaterLevel(float level) {
        // The text changes only when the integer part changes, so animation frames between whole
        // levels skip setText.
        if(currentLevel!=(int) level){
            currentLevel=(int) level;
            batteryText.setText(String.valueOf(currentLevel));
        }
     // 水面往上涨的因子
        waterLineY = viewHeight  -  level * (viewHeight + amplitude * 2) / 100  +  amplitude;
       
        // waterLineY is a screen y, growing downward, and runs one amplitude past both edges. With
        // viewHeight 300 and amplitude 20, level 0 gives 320, so the crests sit at 300 and stay
        // hidden. Level 50 gives 150. Level 100 gives -20, so the troughs reach 0 and the circle
        // is full.
        int startColor = Color.HSVToColor(waveHsv);
        float v=waveHsv[2];
        // The end color lowers the value by 0.3 with a floor of 0; the value is restored right
        // after, so repeated calls don't keep darkening.
        waveHsv[2] = (waveHsv[2] - 0.3f) < 0 ? 0 : waveHsv[2] - 0.3f;
        int endColor = Color.HSVToColor(waveHsv);
        waveHsv[2] =v;
        // Runs from the darker color at the bottom to the base color at the crests; it is rebuilt
        // on every level change because its end follows waterLineY.
        LinearGradient waveShader = new LinearGradient(0, viewHeight, 0, waterLineY - amplitude, new int[] { endColor,startColor }, null, Shader.TileMode.REPEAT);
        wavePaint.setShader(waveShader);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses centerX, centerY and viewHeight set in onMeasure, not w and h, so the radius is
        // half the measured height.
        circlePath.reset();
        circlePath.addCircle(centerX, centerY, viewHeight / 2, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything drawn after this, the ring included, is cut to the circle, so the outer half
        // of the ring's stroke is hidden.
        canvas.clipPath(circlePath, Region.Op.INTERSECT);
        if (hasStroke) {
            canvas.drawCircle(centerX, centerY, viewHeight / 2, strokePaint);
        }
        // The back wave is drawn first so the front wave paints over it.
        buildBackWavePath();
        canvas.drawPath(backWavePath, backPaint);

        buildFrontWavePath();
        canvas.drawPath(frontWavePath, wavePaint);

        // A 0.1 radian step per frame and a redraw about every 14 ms keep the waves moving for as
        // long as the view keeps drawing.
        wavePhase += 0.1;
        postInvalidateDelayed(14);
    }

    /**
     * Traces a closed shape: from bottom-left, one point per pixel along the sine across the
     * width, then to bottom-right and back. A waveFrequency of 0.005 rad/px gives a wavelength
     * near 1257 px. The +40 radian shift sets this wave apart from the back wave.
     */
    private Path buildFrontWavePath() {
        frontWavePath.reset();
        frontWavePath.moveTo(0, viewHeight);
        float offSetY = 0;
        for (float width = 0; width <= viewWidth; width += 1) {
            offSetY = (float) (amplitude * Math.sin(waveFrequency * width + wavePhase+40) + waterLineY);
            frontWavePath.lineTo(width, offSetY);
        }
        frontWavePath.lineTo(viewWidth, viewHeight);
        frontWavePath.lineTo(0, viewHeight);
        frontWavePath.close();
        return frontWavePath;
    }

    private Path buildBackWavePath() {
        backWavePath.reset();
        backWavePath.moveTo(0, viewHeight);
        float offSetY = 0;
        for (float width = 0; width <= viewWidth; width += 1) {
            offSetY = (float) (amplitude * Math.sin(waveFrequency * width + wavePhase) + waterLineY);
            backWavePath.lineTo(width, offSetY);
        }
        backWavePath.lineTo(viewWidth, viewHeight);
        backWavePath.lineTo(0, viewHeight);
        backWavePath.close();
        return backWavePath;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int modewidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizewidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only an exact spec is used; AT_MOST and UNSPECIFIED both fall back to 150 dp, even
        // beyond an upper bound.
        if (modewidth == MeasureSpec.EXACTLY) {
            viewWidth = sizewidth;
        } else {
            viewWidth = dpToPx(getContext(), 150);
        }
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeHeight == MeasureSpec.EXACTLY) {
            viewHeight = sizeHeight;
        } else {
            viewHeight = dpToPx(getContext(), 150);
        }
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Rounds to the nearest pixel: 150 dp at density 2.0 gives 300 px, and 2 dp gives 4.
     */
    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 设置电量
     * 
     * @param level
     * @param animate
     */
    public void setLevel(int level, boolean animate) {
        if (level < 0)
            level = 0;
        else if (level > 100)
            level = 100;

        this.targetLevel = level;

        // A running animation is cancelled first so that two animators never drive the level at
        // the same time.
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }

        if (animate) {
            levelAnimator = new ValueAnimator();
            levelAnimator.addUpdateListener(updateListener);
            levelAnimator.setFloatValues(currentLevel, targetLevel);
            // 50 ms per level step: going from 20 to 80 takes 3000 ms, and an unchanged level
            // takes 0 ms. The animation starts from currentLevel, the last whole level shown.
            levelAnimator.setDuration((int) Math.abs(targetLevel - currentLevel) * 50);
            levelAnimator.start();
        } else {
            // Before the first measure viewHeight is 0 and the water line would be wrong, so the
            // update is posted to run later. It reads targetLevel when it runs, so the latest
            // setLevel wins.
            if (viewHeight == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setWaterLevel(targetLevel);
                    }
                });
            } else {
                setWaterLevel(targetLevel);
            }
        }

    }

}
