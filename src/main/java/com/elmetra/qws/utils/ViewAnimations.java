/*
 * View animation helpers. Collapse and expand drive value animators that rewrite the layout height
 * on each frame. There is also a slide-in translation, a float animator whose duration scales with
 * distance, and a chain of XML animations replayed a given number of times or endlessly. The chain
 * advances from each animation's end callback, and cancelAnimation detaches that callback so the
 * chain stops.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ViewAnimations {
	/**
	 * Shrinks from the current pixel height to 0 over 500 ms. The view must already have layout
	 * params, since they are read on every frame.
	 */
	public static void collapse(final View view) {
		final ValueAnimator heightAnimator = ValueAnimator.ofInt(
				view.getHeight(), 0).setDuration(500);
		heightAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
						layoutParams.height = (Integer) heightAnimator
								.getAnimatedValue();
						// Setting the params again on each frame requests a new layout at the
						// animated height.
						view.setLayoutParams(layoutParams);
					}
				});
		heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // GONE at the end removes the view from layout entirely, not just at zero height.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
		heightAnimator.start();
	}

	/**
	 * The target is getHeight() at call time, so the view must already be laid out at full size.
	 * Afterwards the height param stays at that pixel value, and visibility is not changed.
	 */
	public static void expand(final View view) {
		final ValueAnimator heightAnimator = ValueAnimator.ofInt(0,
				view.getHeight()).setDuration(500);
		heightAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
						layoutParams.height = (Integer) heightAnimator
								.getAnimatedValue();
						view.setLayoutParams(layoutParams);
					}
				});
		heightAnimator.start();
	}

	/**
	 * Moves the view from one parent width to the right back to its place over 400 ms. The
	 * overshoot interpolator with tension 1.2 carries it slightly past before it settles.
	 */
	public static void slideIn(View v, float from, float to) {
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		ta.setDuration(400);
		ta.setInterpolator(new OvershootInterpolator(1.2f));
		v.startAnimation(ta);
	}
	
	public static ValueAnimator animateFloat(float from, float to, ValueAnimator.AnimatorUpdateListener listener) {
		// 10 ms per unit of distance: 0 to 100 takes 1000 ms, and equal values take 0 ms.
		int time = (int) (10 * Math.abs(from - to));
		ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(time);
		animator.addUpdateListener(listener);
		animator.start();
		// Returned already started so the caller can cancel it.
		return animator;
	}
	
	/**
	 * repeat is the number of full passes through the ids, or -1 for endless; 0 plays nothing.
	 */
	public static void animateSequence(Context context, View view, int repeat, int... animationResIds) {
		playSequence(0, context, view, repeat, 0, animationResIds);
	}

	private static void playSequence(int currentIndex, final Context context,
			final View view, final int repeat, int currentCount,
			final int... animationResIds) {
		if (animationResIds == null || animationResIds.length == 0) {
			return;
		}
		
		// 非 -1 时，按 repeat 次数循环
		if (repeat != -1) {
			if (repeat == 0) {
				return;
			}

			if (currentIndex >= animationResIds.length) {
				// currentCount counts finished passes. With repeat 2 and three ids, index 3 after
				// the first pass sets the count to 1 and resets the index. After the second pass
				// the count reaches 2 and the chain stops.
				if (++currentCount >= repeat) {
					return;
				}
				currentIndex = 0;
			}
		} else 
			// -1 时，无限循环
			if (currentIndex >= animationResIds.length) {
				currentIndex = 0;
		}

		// Final copies let the anonymous listener capture the position for the next step.
		final int currentIndex2 = currentIndex;
		final int currentCount2 = currentCount;
		
		
		Animation animation = AnimationUtils.loadAnimation(context, animationResIds[currentIndex]);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The next step starts only when this one ends, so the animations run one at a
				// time on the same view.
				playSequence(currentIndex2 + 1, context, view, repeat, currentCount2, animationResIds);
			}
		});
		view.startAnimation(animation);
	}
	
	public static void cancelAnimation(View view) {
		Animation anim = view.getAnimation();
		if (anim != null) {
			// Removing the listener first keeps the end callback from starting the next step of an
			// animateSequence chain when cancel ends the animation.
			anim.setAnimationListener(null);
			anim.cancel();
		}
		view.clearAnimation();
	}
}
