/*
 * Draws a filled circle with an optional ring, placed in the largest square that fits the view and
 * centred. onSizeChanged records the size, and refresh rebuilds the rectangles and paints before
 * invalidating. The border setters do not call refresh, so their values show only at the next
 * refresh.
 */
package com.elmetra.qws.view.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class Circle extends BView {

	private int viewHeight = 0, viewWidth = 0;
	private float offsetTop = 0, offsetBottom = 0;
	private float offsetLeft = 0, offsetRight = 0;

	private int circleColor = 0xffffffff;
	private int borderColor = 0xff000000;
	private float borderWidth = 0;

	private float radius = 0;
	private RectF fillRect = new RectF();
	private RectF borderRect = new RectF();

	private Paint fillPaint = new Paint();
	private Paint borderPaint = new Paint();

	public Circle(Context context) {
		super(context);
	}

	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void layoutBounds() {
		// The slack on the longer side is split evenly to centre the square: for 100 by 60 with no
		// padding, edge is 60 and offsetLeft and offsetRight are each 20.
		int edge = Math.min(viewWidth, viewHeight);
		int horizontal = viewWidth - edge;
		int vertical = viewHeight - edge;
		offsetTop = getPaddingTop() + vertical / 2;
		offsetBottom = getPaddingBottom() + vertical / 2;
		offsetLeft = getPaddingLeft() + horizontal / 2;
		offsetRight = getPaddingRight() + horizontal / 2;

		fillRect = new RectF(offsetLeft + borderWidth, offsetTop + borderWidth, viewWidth - offsetRight
				- borderWidth, viewHeight - offsetBottom - borderWidth);
		radius = fillRect.width() / 2;

		float halfWidth = borderWidth / 2;
		// Insetting by half the stroke keeps it inside the square, since a stroke is centred on
		// its path; for a 52px square with border 2, borderRect runs from 2 to 50 and the stroke
		// covers 1 to 3 and 49 to 51.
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
		layoutBounds();
		initPaints();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (borderWidth > 0) {
			canvas.drawArc(borderRect, 0, 360, false, borderPaint);
		}
		// The centre is fillRect's left and top plus radius; in the 52px example fillRect spans 2
		// to 50, radius is 24 and the centre is at 26.
		canvas.drawCircle(radius + offsetLeft + borderWidth, radius + offsetTop + borderWidth, radius, fillPaint);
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
		refresh();
	}
}
