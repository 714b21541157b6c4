/*
 * Draws a CompoundButton's checked state itself instead of through a button drawable. onMeasure
 * asks for a 48 by 28 dp track plus padding. onDraw paints the track and a white thumb from
 * isChecked and isEnabled. Tap toggling comes from CompoundButton's own click handling, which
 * setClickable enables.
 */
package com.elmetra.qws.view.ksw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.elmetra.qws.utils.DensityUtil;

/**
 * Sliding on/off switch: a rounded track, green when on and grey when off, with the thumb at the
 * right or the left end. A tap toggles it.
 */
public class SwitchButton extends CompoundButton {
    private static final int ON_COLOR = Color.parseColor("#1FBDA8");
    private static final int OFF_COLOR = Color.parseColor("#B0B0B0");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int trackWidth;
    private final int trackHeight;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackWidth = DensityUtil.getInstance(context).dp2px(48);
        trackHeight = DensityUtil.getInstance(context).dp2px(28);
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses the track size as the wanted size but yields to an exact size from the
        // parent, or to a smaller at-most limit.
        setMeasuredDimension(resolveSize(trackWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(trackHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawn track fills the view inside its padding, so it stretches if the view is laid
        // out larger than 48 by 28 dp.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the height rounds the track ends fully. The thumb radius is r less 3 px, so the
        // thumb sits inside the track; a 28 px track gives r 14 and a thumb of radius 11.
        float r = h / 2;
        rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        // A disabled switch shows a light grey track whatever its checked state.
        paint.setColor(isEnabled() ? (isChecked() ? ON_COLOR : OFF_COLOR) : Color.LTGRAY);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // The thumb centre sits one radius in from the right end when checked and from the left
        // end otherwise.
        float cx = isChecked() ? rect.right - r : rect.left + r;
        canvas.drawCircle(cx, rect.centerY(), r - 3, paint);
    }
}
