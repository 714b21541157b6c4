package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elmetra.qws.view.anim.AnimDelegate;
import com.elmetra.qws.view.anim.AnimHost;

/**
 * Support-library card that passes its layout, drawing, touch and click events to an AnimDelegate,
 * acting as its AnimHost.
 */
public class CardView extends android.support.v7.widget.CardView implements
		AnimHost {
	private AnimDelegate helper;

	public CardView(Context paramContext, AttributeSet paramAttributeSet) {
		this(paramContext, paramAttributeSet, 0);
	}

	public CardView(Context paramContext) {
		this(paramContext, null);
	}

	public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initHelper(context, attrs);
	}

	private void initHelper(Context context, AttributeSet attrs) {
		// Clears the ViewGroup's skip-drawing flag so this card takes part in drawing.
		setWillNotDraw(false);
		helper = new AnimDelegate(this);
		helper.init(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		helper.onLayout();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The helper draws after the children, so its output lies on top of them.
		helper.draw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The helper gets each touch first. If it returns true, the card's normal dispatch and its
		// children never see the event.
		return (helper.onTouchEvent(event)) || super.dispatchTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// Clicks go through the helper. performSuperClick gives it a way to reach the framework
		// click.
		return helper.performClick((View) null);
	}

	@Override
	public boolean performSuperClick() {
		return super.performClick();
	}
}
