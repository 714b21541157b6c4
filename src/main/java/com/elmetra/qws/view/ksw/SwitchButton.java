package com.elmetra.qws.view.ksw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round knob, knob right and track green when checked. A
 * click toggles it and reports through OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
	private static final int COLOR_ON = 0xff2fb45a;
	private static final int COLOR_OFF = 0xffb4b4b4;
	private static final int COLOR_KNOB = 0xffffffff;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private final float density;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
		setFocusable(true);
		setButtonDrawable(null);
		setBackground(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		float radius = track.height() / 2;
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		paint.setAlpha(isEnabled() ? 255 : 110);
		canvas.drawRoundRect(track, radius, radius, paint);

		float knob = radius - 2 * density;
		float cx = isChecked() ? track.right - radius : track.left + radius;
		paint.setColor(COLOR_KNOB);
		paint.setAlpha(isEnabled() ? 255 : 180);
		canvas.drawCircle(cx, track.centerY(), knob, paint);
	}
}
