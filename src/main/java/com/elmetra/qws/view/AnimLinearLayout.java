/*
 * LinearLayout that routes its layout, drawing, touch and click hooks through an AnimDelegate
 * created in the constructor with this view as its AnimHost. The delegate runs after the normal
 * layout and after the children are drawn, and it sees each touch before the children do.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elmetra.qws.view.anim.AnimDelegate;
import com.elmetra.qws.view.anim.AnimHost;

public class AnimLinearLayout extends LinearLayout implements AnimHost {
    private AnimDelegate animHelper;

    public AnimLinearLayout(Context context) {
        this(context, null);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnim(context, attrs);
    }


    private void initAnim(Context context, AttributeSet attrs) {
        // Clears the ViewGroup default of skipping its own drawing pass.
        setWillNotDraw(false);
        // Every override below dereferences the delegate, so it must exist before the first
        // layout, draw or touch.
        animHelper = new AnimDelegate(this);
        animHelper.init(context, attrs);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        animHelper.onLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        animHelper.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 此处需要优先级分发，优先作为动画处理
        boolean anim = animHelper.onTouchEvent(event);
        // When the delegate consumes the event, the short-circuit skips normal dispatch and the
        // children receive nothing.
        return anim || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return animHelper.performClick((View) null);
    }

    /**
     * Exposes the framework click handling that performClick otherwise bypasses.
     */
    @Override
    public boolean performClickDefault() {
        return super.performClick();
    }
}
