/*
 * Shows a seconds countdown as a number inside a ring. setCountDown starts a linear ValueAnimator
 * from just under the count down to zero. Each update passes the remaining time to updateProgress,
 * which sets the arc angle and, on each whole-second change, refreshes the number and the
 * listener. The end callback shows 0 and reports completion, and draw paints the ring and the
 * remaining-time arc over the inflated children.
 */
package com.elmetra.qws.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class CountDownView extends RelativeLayout {
	public interface OnCountDownListener {
		void onCountDownTick(int second);

		void onCountDownFinished();
	}

	private RectF rect;
	private Paint paint;
	private TextView countText;
	private OnCountDownListener listener;

	private int unfinishedColor = Color.parseColor("#D4D4D4");
	private int finishedColor = Color.parseColor("#00CD00");
	private float strokeWidth = 0;

	/**
	 * When -1, the arc is scaled to the current countdown; otherwise it is scaled to this maximum.
	 */
	private int maxCountDown = -1;
	private int countDown = -1;
	private int currentSecond;
	private float sweepAngle;

	private ValueAnimator animator = null;

	public CountDownView(Context context) {
		super(context);
		init(context);
	}

	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// ViewGroups skip their own drawing by default; clearing the flag lets the overridden draw
		// paint the ring.
		setWillNotDraw(false);
		strokeWidth = DensityUtil.getInstance(context).dp2px(8f);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		View view = LayoutInflater.from(context).inflate(R.layout.view_count_down, null);
		countText = (TextView) view.findViewById(R.id.tvCountDown);
		this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Insets by half the stroke so the stroke, centered on the rect edge, stays inside the
			// view.
			int offset = (int) (strokeWidth / 2);
			rect = new RectF(offset, offset, getWidth() - offset, getHeight() - offset);
		}
	}

	private void updateProgress(float time) {
		// currentSecond holds the floor of time and the shown number is that plus one: with 5
		// seconds, the start value 4.999 shows 5 and time 3.2 shows 4.
		if (currentSecond != (int) time) {
			currentSecond = (int) time;
			countText.setText(String.valueOf(currentSecond + 1));
			if (listener != null) {
				listener.onCountDownTick(currentSecond + 1);
			}
		}

		if (maxCountDown == -1) {
			// With countDown 5, time 2.5 gives 180 degrees; with a maximum of 10 set, the same
			// time gives 90.
			sweepAngle = time * 360f / countDown;
		} else {
			sweepAngle = time * 360f / maxCountDown;
		}
		postInvalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// Children draw first, so both arcs paint over the text layer.
		super.draw(canvas);
		paint.setColor(unfinishedColor);
		paint.setStrokeCap(Paint.Cap.BUTT);
		canvas.drawArc(rect, 0, 360, false, paint);

		paint.setColor(finishedColor);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A start of -90 is twelve o'clock; round caps apply only to this arc.
		canvas.drawArc(rect, -90, sweepAngle, false, paint);
	}

	public void setMaxCountDown(int max) {
		maxCountDown = max;
	}

	public void setCountDown(int countDown) {
		if (countDown < 0) {
			countDown = 0;
		}

		this.countDown = countDown;

		if (animator != null) {
			// Listeners are removed before cancel, because cancelling fires onAnimationEnd and
			// would report the replaced countdown as finished.
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		currentSecond = countDown;

		animator = new ValueAnimator();
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(updateListener);
		animator.addListener(animatorListener);
		// Starting just below countDown makes the first update's floor differ from currentSecond,
		// so the first frame displays countDown and ticks the listener. A count of zero gives a
		// zero duration.
		animator.setFloatValues(countDown - 0.001f, 0);
		animator.setDuration(countDown * 1000);
		animator.start();
	}

	private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			countText.setText("0");
			if (listener != null) {
				listener.onCountDownTick(0);
				listener.onCountDownFinished();
			}
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}
	};

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			updateProgress(((Float) valueAnimator.getAnimatedValue()).floatValue());
		}
	};

	public void setOnCountDownListener(OnCountDownListener listener) {
		this.listener = listener;
	}
}
