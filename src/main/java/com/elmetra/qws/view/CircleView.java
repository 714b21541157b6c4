/*
 * Draws a filled pie wedge whose angle tracks a percentage. Styled attributes set color, stroke
 * width and radius. The first changed layout fixes the radius and builds the rect that onDraw
 * needs. setPercent then moves sweepAngle at once or through a ValueAnimator whose updates trigger
 * redraws.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

public class CircleView extends View {
	private RectF rect;
	private Paint paint;
	private ValueAnimator animator;

	private int color = Color.WHITE;
	private float strokeWidth = 0;
	/**
	 * A negative value means no radius attribute was given, so onLayout substitutes half the
	 * smaller side.
	 */
	private float radius = -1;
	private int sweepAngle = 360;

	public CircleView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	/**
	 * Reads styleable indexes 0, 1 and 2 into color, radius and strokeWidth, keeping the field
	 * defaults when an attribute or attrs is absent.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
			color = array.getColor(0, color);
			strokeWidth = array.getDimension(2, strokeWidth);
			radius = array.getDimension(1, radius);
			array.recycle();
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Once assigned, radius stays non-negative, so later layouts reuse it instead of
			// recomputing it from the new size.
			if (radius < 0) {
				radius = getRadius();
			}
			setRadius(radius);
		}
	}

	private float getRadius() {
		int minSize = getWidth() > getHeight() ? getHeight() : getWidth();
		// Integer division: a 120 by 81 view gives 40.
		return (minSize) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (rect != null) {
			// Canvas angles run clockwise from three o'clock, so a start of 90 points the first
			// edge straight down; useCenter closes the arc into a pie slice.
			canvas.drawArc(rect, 90, sweepAngle, true, paint);
		}
	}

	public void setColor(int color) {
		paint.setColor(color);
		postInvalidate();
	}

	public void setPercent(int percent, boolean animEnabled) {
		int newAngle = percentToAngle(percent);

		// Stops a running animation so its updates cannot overwrite the new angle.
		if (animator != null) {
			animator.cancel();
		}

		if (!animEnabled) {
			sweepAngle = newAngle;
			postInvalidate();
		} else {
			animator = ValueAnimator.ofInt(sweepAngle, newAngle).setDuration(
					ViewUtils.getScrollDuration(angleToPercent(sweepAngle), percent));
			animator.addUpdateListener(updateListener);
			animator.start();
		}
	}

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			sweepAngle = (Integer) animator.getAnimatedValue();
			postInvalidate();
		}
	};

	private int percentToAngle(int percent) {
		// Integer arithmetic: 33 gives 118 degrees, and angleToPercent(118) gives 32.
		return percent * 360 / 100;
	}

	private int angleToPercent(int angle) {
		return angle * 100 / 360;
	}

	public void setRadius(float radius) {
		// Centers a square of side 2*radius, inset by strokeWidth: a 200 by 100 view with radius
		// 50 gets offsets 50 and 0 and the rect (50+sw, sw, 150-sw, 100-sw).
		int leftOffset = (int) (this.getWidth() / 2 - radius);
		int topOffset = (int) (this.getHeight() / 2 - radius);
		rect = new RectF(leftOffset + strokeWidth, topOffset + strokeWidth, getWidth() - strokeWidth - leftOffset,
				getHeight() - strokeWidth - topOffset);
		postInvalidate();
	}
}
