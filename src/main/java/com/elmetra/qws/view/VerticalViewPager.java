/*
 * Turns the horizontal ViewPager into a vertical one. Touch coordinates are swapped between axes
 * so the pager's swipe logic reacts to vertical drags, and a transformer moves pages vertically
 * instead of sideways.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		super(context);

		init(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	// 这是一个transformer
	public class VerticalPageTransformer implements PageTransformer {

		@Override
		public void transformPage(View view, float position) {
			// Neighbouring pages fade linearly, so position 0.25 gives alpha 0.75. The X
			// translation cancels the pager's sideways slide, and the Y translation moves the page
			// by position times its height.
			float alpha = 0;
			if (0 <= position && position <= 1) {
				alpha = 1 - position;
			} else if (-1 < position && position < 0) {
				alpha = position + 1;
			}
			view.setAlpha(alpha);
			view.setTranslationX(view.getWidth() * -position);

			float yPosition = position * view.getHeight();
			view.setTranslationY(yPosition);
		}
	}

	private MotionEvent swapAxes(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();

		// In a 1080 by 1920 view, y 960 becomes x 540.
		float swappedX = (event.getY() / height) * width;
		float swappedY = (event.getX() / width) * height;

		event.setLocation(swappedX, swappedY);
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// swapAxes edits the event in place, so it works on an obtained copy, which is recycled
		// afterwards.
		MotionEvent swapped = swapAxes(MotionEvent.obtain(event));
		boolean intercepted = super.onInterceptTouchEvent(swapped);
		swapped.recycle();
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MotionEvent swapped = swapAxes(MotionEvent.obtain(event));
		boolean handled = super.onTouchEvent(swapped);
		swapped.recycle();
		return handled;
	}
}
