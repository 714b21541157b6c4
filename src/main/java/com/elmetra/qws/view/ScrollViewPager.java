/*
 * A ViewPager that uses ViewPager's own scroll check from API 14 on. Below that, it hit-tests the
 * children under the touch point and treats only a nested ViewPager as able to scroll
 * horizontally.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScrollViewPager extends ViewPager {
	public ScrollViewPager(Context context) {
		this(context, null);
	}

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
			return super.canScroll(v, checkV, dx, x, y);
		else {
			if (v instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) v;
				int scrollX = v.getScrollX();
				int scrollY = v.getScrollY();
				final int count = group.getChildCount();
				// Starts from the last child, which is drawn on top, so the topmost view under the
				// point is asked first.
				for (int i = count - 1; i >= 0; i--) {
					View child = group.getChildAt(i);
					if (x + scrollX >= child.getLeft()
							&& x + scrollX < child.getRight()
							&& y + scrollY >= child.getTop()
							&& y + scrollY < child.getBottom()) {
						// Shifts the point into the child's own frame before recursing.
						if (canScroll(child, true, dx, x + scrollX
								- child.getLeft(), y + scrollY
								- child.getTop()))
							return true;
					}
				}
			}
			// Asks about direction -dx, the direction opposite to the drag.
			return checkV && canViewScrollHorizontally(v, -dx);
		}
	}

	/**
	 * Only ViewPagers are asked; any other view reports false.
	 */
	public boolean canViewScrollHorizontally(View v, int direction) {
		if (v instanceof ViewPager) {
			return ((ViewPager) v).canScrollHorizontally(direction);
		}

		return false;
	}

}
