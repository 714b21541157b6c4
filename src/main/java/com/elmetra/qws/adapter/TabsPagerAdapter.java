/*
 * Keeps a TabHost and a ViewPager in step, with the pager's fragments acting as the real tab
 * contents. Each addTab call adds a TabInfo and a tab in the same order, so tab index and page
 * index refer to the same entry. A page swipe selects the matching tab through onPageSelected, and
 * a tab tap moves the pager through onTabChanged. Fragments are built on demand from the stored
 * class and arguments.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener,
        TabHost.OnTabChangeListener {

    /**
     * Tab信息
     */
    public static final class TabInfo {
        // Tab名
        private final String tag;
        // Tab页类
        private final Class<?> clazz;
        // Tab页参数
        private final Bundle args;

        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }

        public Bundle getArgs() {
            return args;
        }
    }

    /**
     * TabHost needs a content view for each tab, but here the visible content lives in the
     * ViewPager, so this factory hands out a blank view.
     */
    static class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public EmptyTabContentFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // The blank view is given zero minimum width and height so it takes up no space in the
            // tab host.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    /**
     * Kept in the same order as the tabs added to tabHost, which makes position a valid index into
     * both.
     */
    private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();

    public TabsPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.tabHost = tabHost;
        this.viewPager = pager;
        // The constructor wires both directions at once, so the adapter must be built after the
        // TabHost and pager views exist.
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
        // The spec's content is replaced with the blank factory before the tab is added, so any
        // content set by the caller is overridden.
        tabSpec.setContent(new EmptyTabContentFactory(context));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clazz, args);
        tabInfos.add(info);
        tabHost.addTab(tabSpec);
        // Lets the pager pick up the new page count, since getCount reads tabInfos.
        notifyDataSetChanged();
    }

    public TabInfo getTabInfo(int index) {
        return tabInfos.get(index);
    }

    @Override
    public int getCount() {
        return tabInfos.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabInfos.get(position);
        // Builds a new fragment from the stored class name and arguments each time the pager asks
        // for a page.
        return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Blocking descendant focus while switching tabs stops the newly selected tab from taking
        // focus away from the pager.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        // The widget's original focus mode is put back once the tab switch is done.
        widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        // Reads the index from the host instead of mapping tabId, relying on tab and page order
        // being the same.
        viewPager.setCurrentItem(position);
    }
}
