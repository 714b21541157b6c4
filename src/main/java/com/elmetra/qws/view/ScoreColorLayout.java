/*
 * Tints its background by a score and draws fading ring ripples over its children. setScore clamps
 * the score to 50–100 and maps it linearly to a hue from red (0) to green (120). The change is
 * applied at once or through a ValueAnimator whose updates call setBackgroundHsv, which records
 * the hue and notifies the colour listener. Ripples are added on demand or by a Timer every two
 * seconds. draw paints each ripple, grows it by step pixels and drops it once it passes the
 * distance to the farthest corner, redrawing until none remain.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.ViewUtils;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScoreColorLayout extends RelativeLayout
{
	public static final int MAX_SCORE = 100;
	public static final int MIN_SCORE = 50;
	public static final int DEFAULT_HUE = 120;
	public static final int MIN_HUE = 0;

	/**
	 * Only the hue entry changes; saturation 0.72 and value 0.7 stay fixed for every background
	 * colour.
	 */
	private float[] hsv = new float[] { DEFAULT_HUE, 0.72f, 0.7f };
	private ValueAnimator animator;
	private OnColorChangeListener colorChangeListener;
	/**
	 * Hue degrees per score point: the 50-point score range times 2.4 spans the 120-degree hue
	 * range.
	 */
	private float hueScale;
	private int score;
	/**
	 * Hue last applied to the background; hueToScore turns it back into the score the screen
	 * currently shows.
	 */
	private int currentHue = -1;

	private int step;
	private Paint paint;
	private int circleColor = Color.WHITE;
	/**
	 * Copy-on-write because the Timer thread adds ripples while draw reads and removes them on the
	 * UI thread.
	 */
	private CopyOnWriteArrayList<Ripple> circles = new CopyOnWriteArrayList<ScoreColorLayout.Ripple>();
	private int strokeWidth;
	private Timer timer;

	private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{

		@Override
		public void onAnimationUpdate(ValueAnimator animation)
		{
			setBackgroundHsv((Integer) animator.getAnimatedValue());

		}
	};

	public ScoreColorLayout(Context context)
	{
		super(context);
		init(context);
	}

	public ScoreColorLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public ScoreColorLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		hueScale = 2.4f;
		// 波纹扩散每次每次叠加的间隔距离(dp):4dp
		step = DensityUtil.getInstance(context).dp2px(4);
		strokeWidth = DensityUtil.getInstance(context).dp2px(1);
		paint = new Paint();

	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putInt("score", score);
		bundle.putParcelable("ScoreColorLayout", superState);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		Bundle bundle = (Bundle) state;
		// A missing score defaults to full marks; the saved score is reapplied without animation
		// once the superclass state is restored.
		score = bundle.getInt("score", MAX_SCORE);
		Parcelable superState = bundle.getParcelable("ScoreColorLayout");
		super.onRestoreInstanceState(superState);
		setScore(score, false);
	}

	public void setScore(int newScore, boolean animated)
	{
		if (newScore > MAX_SCORE)
		{
			newScore = MAX_SCORE;
		}
		if (newScore < MIN_SCORE)
		{
			newScore = MIN_SCORE;
		}
		this.score = newScore;

		if (animator != null)
		{
			animator.cancel();
		}
		// The old score comes from the hue last drawn, so a change that cancels a running
		// animation continues from the colour on screen. An equal score skips recolouring.
		// currentHue starts at -1, which reads as score 49, below any clamped score.
		int oldScore = hueToScore(currentHue);
		if (newScore != oldScore)
		{
			if (animated)
			{
				animator = ValueAnimator.ofInt(scoreToHue(oldScore),
						scoreToHue(newScore));
				animator.setDuration(ViewUtils.getScrollDuration(newScore,
						oldScore));
				animator.addUpdateListener(animatorUpdateListener);
				animator.start();
			}
			else
			{
				setBackgroundHsv(scoreToHue(newScore));
			}
		}

	}

	public void setStep(int step)
	{
		this.step = step;
	}

	public void setOnColorChangeListener(OnColorChangeListener colorChangeListener)
	{
		this.colorChangeListener = colorChangeListener;
	}

	/**
	 * Replaces any running ripple timer with one that adds a ripple at once and then every 2000
	 * ms, on the Timer's own thread, until stopRipples is called.
	 */
	public void startRipples(final int x, final int y, final int radius)
	{
		stopRipples();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				addRipple(x, y, radius);

			}
		}, 0, 2000);
	}

	public void stopRipples()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public void addRipple(int x, int y, int radius)
	{
		// Requests past five live ripples are dropped. postInvalidate is used because this runs on
		// the Timer thread when started by startRipples.
		if (circles.size() < 5)
		{
			Ripple r = new Ripple(x, y, radius, distanceFromCenter(x, y));
			circles.add(r);
			postInvalidate();
		}
	}

	private void setBackgroundHsv(int hue)
	{
		currentHue = hue;
		hsv[0] = hue;
		int color = Color.HSVToColor(hsv);
		setBackgroundColor(color);
		if (colorChangeListener != null)
		{
			colorChangeListener.onColorChanged(color);
		}
	}

	private int scoreToHue(int score)
	{
		// Example: score 75 gives (75 - 50) * 2.4 = hue 60, halfway from red to green.
		return (int) ((score - MIN_SCORE) * hueScale + MIN_HUE);
	}

	private int hueToScore(int hue)
	{
		// Inverse of scoreToHue, truncated toward zero: hue 60 gives 60 / 2.4 + 50 = 75.
		return (int) ((hue - MIN_HUE) / hueScale + MIN_SCORE);
	}

	/**
	 * @Description:一些属性非必须，只有自己需要更改修改默认值
	 * @param circleColor
	 */
	public void setCircleColor(int circleColor)
	{
		this.circleColor = circleColor;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		// The paint's colour is saved and restored afterwards so the ripple colour does not stay
		// in the paint; alpha is set per ripple after setColor.
		int color = paint.getColor();
		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		int removed = 0;
		int size = circles.size();
		for (int i = 0; i < size; i++)
		{
			// Subtracting removed keeps the index on the next unread ripple after deletions in
			// this pass: with three ripples where the first dies, the loop reads indices 0, 0, 1.
			Ripple rip = circles.get(i - removed);
			paint.setAlpha(rip.getAlpha());
			RectF oval = new RectF(rip.centerX - rip.radius, rip.centerY
					- rip.radius, rip.centerX + rip.radius, rip.centerY
					+ rip.radius);
			canvas.drawArc(oval, 0, 360, false, paint);
			rip.grow();
			if (!rip.isAlive())
			{
				circles.remove(i - removed);
				removed++;
			}
		}
		paint.setColor(color);
		// Keeps redrawing while ripples exist; the first draw that finds the list empty ends the
		// loop.
		if (size > 0)
			invalidate();
	}

	public interface OnColorChangeListener
	{
		void onColorChanged(int color);
	};

	private final class Ripple
	{
		int centerX;
		int centerY;
		int radius;
		int maxRadius;

		public Ripple(int x, int y, int r, int maxR)
		{
			centerX = x;
			centerY = y;
			radius = r;
			maxRadius = maxR;
		}

		public int getAlpha()
		{
			// Opacity falls linearly with radius: with maxRadius 500, radius 250 gives 255 - 127 =
			// 128, and radius 500 gives 0.
			return 255 - ((255 * radius) / maxRadius);
		}

		public boolean isAlive()
		{
			// Checked after grow, so a ripple is removed by the step that takes its radius past
			// maxRadius, and its last drawn frame has alpha of zero or more.
			return radius <= maxRadius;
		}

		public void grow()
		{
			radius += step;
		}
	}

	/**
	 * Returns the distance from the center
	 * 
	 * @param xo
	 *            the x of point
	 * @param yo
	 *            the y of point
	 * @return the distance from the center
	 */
	private int distanceFromCenter(int xo, int yo)
	{
		// For each axis it takes the distance to the farther edge, so the result is the distance
		// to the farthest corner: in a 400 by 600 view, point (100, 100) gives 300 and 500, about
		// 583.
		int x = Math.abs(getWidth() / 2 > xo ? (getWidth() - xo) : xo);
		int y = Math.abs(getHeight() / 2 > yo ? (getHeight() - yo) : yo);
		return (int) Math.sqrt(x * x + y * y);
	}

}
