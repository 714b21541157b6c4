/*
 * Contract for an indicator bound to a ViewPager, which itself receives that pager's page-change
 * callbacks.
 */
package com.elmetra.qws.view;

import android.support.v4.view.ViewPager;

public interface ViewPagerIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void setup(ViewPager view, int orientation);
	void setCurrentItem(int position);
	void notifyDataSetChanged();
}
