/*
 * Draws a filled rounded rectangle over the view's padded area, with an optional stroked border
 * inset the same way as in Circle. The corner radius starts at 10dp, and setRadius replaces it in
 * pixels, taking effect at the next draw. The colour and width setters only store values, which
 * are used once refresh or a size change rebuilds the paints and rectangles.
 */
package com.elmetra.qws.view.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class Round extends BView {

	private int viewHeight = 0, viewWidth = 0;
	private float offsetTop = 0, offsetBottom = 0;
	private float offsetLeft = 0, offsetRight = 0;

	private int circleColor = 0xffff0000;
	private int borderColor = 0xff000000;
	private float borderWidth = 0;
	private float radius;

	private RectF fillRect = new RectF();
	private RectF borderRect = new RectF();

	private Paint fillPaint = new Paint();
	private Paint borderPaint = new Paint();

	public Round(Context context) {
		super(context);
		initRadius();
	}

	public Round(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRadius();
	}

	private void initRadius() {
		// Default of 10dp, converted with BView's shared density.
		radius = dpToPx(10);
	}

	private void computeBounds() {
		offsetTop = getPaddingTop();
		offsetBottom = getPaddingBottom();
		offsetLeft = getPaddingLeft();
		offsetRight = getPaddingRight();

		// Unlike Circle, the fill covers the whole padded area and is not squared or centred; a
		// border only narrows it by borderWidth on each side.
		fillRect = new RectF(offsetLeft + borderWidth, offsetTop + borderWidth, viewWidth - offsetRight
				- borderWidth, viewHeight - offsetBottom - borderWidth);

		float halfWidth = borderWidth / 2;
		borderRect = new RectF(offsetLeft + halfWidth + 1, offsetTop + halfWidth + 1, viewWidth - offsetRight
				- halfWidth - 1, viewHeight - offsetBottom - halfWidth - 1);
	}

	private void initPaints() {
		fillPaint.setColor(circleColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		borderPaint.setColor(borderColor);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	public void refresh() {
		computeBounds();
		initPaints();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (borderWidth > 0) {
			// With a radius of half the height, such as SwitchBox's 12dp on a 24dp track, both
			// ends are semicircles.
			canvas.drawRoundRect(borderRect, radius, radius, borderPaint);
		}
		canvas.drawRoundRect(fillRect, radius, radius, fillPaint);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		refresh();
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
	}

	public void setBorderWidth(float width) {
		this.borderWidth = width;
	}

	public void setCircleColor(int color) {
		this.circleColor = color;
	}

	public void setRadius(int radiusPx) {
		this.radius = radiusPx;
	}
}
