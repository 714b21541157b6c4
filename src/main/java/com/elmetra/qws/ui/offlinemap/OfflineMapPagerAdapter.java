/*
 * Holds two fixed views as the pager's pages, index 0 the province list and index 1 the downloads
 * list, and adds them to or removes them from the pager container when it asks.
 */
package com.elmetra.qws.ui.offlinemap;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * The two pages of the offline map screen: the city list by province, then the downloads.
 */
public class OfflineMapPagerAdapter extends PagerAdapter {
    private final View[] pages;

    public OfflineMapPagerAdapter(ViewPager pager, ExpandableListView provinceList, ListView downloadedList) {
        this.pages = new View[]{provinceList, downloadedList};
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages[position];
        // A view can have only one parent, and addView on a view that is already attached throws,
        // so the page is added only when it is detached.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in pages, so the same instance is added again when the page comes back.
        container.removeView((View) object);
    }
}
