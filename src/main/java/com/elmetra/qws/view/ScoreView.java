/*
 * Shows a score from an inflated layout as counting text and a circle, and runs a repeating pulse
 * that throws ripples onto a linked ScoreColorLayout. setScoreColorLayout registers for that
 * layout's colour changes so the circle and all labels follow its background hue, and resets both
 * views to 100. setScore updates the text and circle percent, animating the number from the last
 * shown value when asked. A Handler message starts each pulse: scale up, then on its end scale
 * down and add a ripple, while scheduleHide posts the next message 800 ms later.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;
import com.nineoldandroids.animation.ValueAnimator;

public class ScoreView extends LinearLayout
{
	private TextView scoreText;
	private CircleView circleView;
	private ScoreColorLayout colorLayout;
	private int score = 100;
	/**
	 * Number currently on screen, which lags score while scoreAnimator runs; it is the start value
	 * of the next animated change.
	 */
	private int displayedScore = 100;
	private ValueAnimator scoreAnimator;
	private Animation scaleBigAnimation;
	private Animation scaleSmallAnimation;
	private Handler handler;
	private TextView clickScoreText;
	private OnClickListener clickListener;
	private TextView securityScoreText;
	private TextView unitText;
	private View scoreLayout;
	private BoltApplication app;
	private Context context;

	private ValueAnimator.AnimatorUpdateListener scoreUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{

		@Override
		public void onAnimationUpdate(ValueAnimator animation)
		{
			displayedScore = (Integer) scoreAnimator.getAnimatedValue();
			scoreText.setText(String.valueOf(displayedScore));
		}
	};

	public ScoreView(Context context)
	{
		super(context);
		init(context, null);
	}

	public ScoreView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrset)
	{
		if (attrset != null)
		{
			// The styled attributes are obtained and recycled without any value being read.
			context.obtainStyledAttributes(attrset,
					R.styleable.CircleView).recycle();
		}
		setGravity(Gravity.CENTER);
		this.context = context;
		app = (BoltApplication) context.getApplicationContext();
		View view = LayoutInflater.from(context).inflate(R.layout.view_score,
				null);
		scoreLayout = view.findViewById(R.id.layoutScore);
		scoreText = (TextView) view.findViewById(R.id.tvScore);
		unitText = (TextView) view.findViewById(R.id.tvScoreUnit);
		clickScoreText = (TextView) view.findViewById(R.id.tvClickScore);
		securityScoreText = (TextView) view
				.findViewById(R.id.tvSecurityScore);
		circleView = (CircleView) view.findViewById(R.id.circleView);
		// clickListener has no value yet while the constructor runs; setOnScoreClickListener
		// attaches it once the circle view exists.
		if (clickListener != null)
		{
			circleView.setOnClickListener(clickListener);
		}
		addView(view);
		scaleBigAnimation = AnimationUtils.loadAnimation(context,
				R.anim.score_view_scale_big);
		scaleSmallAnimation = AnimationUtils.loadAnimation(context,
				R.anim.score_view_scale_small);
		scaleSmallAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}
		});
		scaleBigAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Ending the enlarge animation starts the shrink and adds at most one ripple, so
				// each pulse produces no more than one ring.
				ScoreView.this.startAnimation(scaleSmallAnimation);
				spawnRipple();
			}
		});

		// Every message plays one pulse and re-posts itself through scheduleHide, so once a
		// message is sent the pulse repeats every 800 ms until cancelScheduledHide removes the
		// pending message.
		handler = new Handler(new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{
				playScaleBig();
				scheduleHide();
				return false;
			}
		});
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putInt("score", score);
		bundle.putParcelable("ScoreView", superState);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		Bundle bundle = (Bundle) state;
		// A missing score defaults to 100, and the saved score is reapplied without animation,
		// which also resets displayedScore.
		score = bundle.getInt("score", 100);
		Parcelable superState = bundle.getParcelable("ScoreView");
		super.onRestoreInstanceState(superState);
		setScore(score, false);
	}

	public void setScoreColorLayout(ScoreColorLayout colorLayout)
	{
		// spawnRipple uses this layout, so it must be set before the first enlarge animation ends.
		this.colorLayout = colorLayout;
		this.colorLayout
				.setOnColorChangeListener(new ScoreColorLayout.OnColorChangeListener()
				{

					@Override
					public void onColorChanged(int color)
					{
						setCircleViewColor(color);
					}
				});
		// Both views start at 100 without animation; since the color layout's hue starts below any
		// score, it recolours and its callback turns the circle and labels green.
		setScore(100, false);
		this.colorLayout.setScore(100, false);
	}

	public void setScore(int score, boolean animated)
	{
		this.score = score;
		// The final value is written at once; when animated, the update listener then overwrites
		// it with counting values from displayedScore to score.
		scoreText.setText(String.valueOf(score));
		circleView.setPercent(score, animated);
		if (animated)
		{
			scoreAnimator = ValueAnimator.ofInt(displayedScore, score)
					.setDuration(ViewUtils.getScrollDuration(displayedScore, score));
			scoreAnimator.addUpdateListener(scoreUpdateListener);
			scoreAnimator.start();
		}
		else
		{
			displayedScore = score;
		}
	}

	public int getScore()
	{
		return score;
	}

	private void setCircleViewColor(int color)
	{
		circleView.setColor(color);
		scoreText.setTextColor(color);
		clickScoreText.setTextColor(color);
		securityScoreText.setTextColor(color);
		unitText.setTextColor(color);
	}

	public void setTextWhite()
	{
		scoreText.setTextColor(Color.WHITE);
	}

	public void resetTextColor()
	{
		// Unit text carries the colour from the last color layout change, so this returns the
		// score text to that colour after setTextWhite.
		scoreText.setTextColor(unitText.getTextColors());
	}

	/**
	 * The three show methods each leave exactly one of the score block, the click prompt and the
	 * security text visible.
	 */
	public void showSecurityScore()
	{
		scoreLayout.setVisibility(View.GONE);
		clickScoreText.setVisibility(View.GONE);
		securityScoreText.setVisibility(View.VISIBLE);
	}

	public boolean isScoreVisible()
	{
		return scoreLayout.getVisibility() == View.VISIBLE;
	}

	public void playScaleBig()
	{
		startAnimation(scaleBigAnimation);
	}

	public void scheduleHide()
	{
		handler.sendEmptyMessageDelayed(0, 800);
	}

	public void cancelScheduledHide()
	{
		handler.removeMessages(0);
	}

	public void showScoreLayout()
	{
		scoreLayout.setVisibility(View.VISIBLE);
		clickScoreText.setVisibility(View.GONE);
		securityScoreText.setVisibility(View.GONE);
	}

	public void showClickScore()
	{
		scoreLayout.setVisibility(View.GONE);
		clickScoreText.setVisibility(View.VISIBLE);
		securityScoreText.setVisibility(View.GONE);
	}

	private void spawnRipple()
	{
		int x = getLeft() + getWidth() / 2;
		int y = getTop() + getHeight() / 2;

		// The center uses getLeft and getTop, so it is in the parent's coordinates; the ring
		// starts 5% wider than this view, e.g. width 200 gives radius 105.
		int radius = (int) (getWidth() * 1.05 / 2);
		colorLayout.addRipple(x, y, radius);

	}

	public void setOnScoreClickListener(OnClickListener clickListener)
	{
		this.clickListener = clickListener;
		// the circle view already exists here, so attach the listener directly
		if (clickListener != null)
		{
			circleView.setOnClickListener(clickListener);
		}
	}

}
