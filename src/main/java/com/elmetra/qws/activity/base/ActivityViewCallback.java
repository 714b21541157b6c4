/*
 * Operations a host activity offers its fragments: registering a scroll view, removing a
 * ScanFragment, loading and no-data states, refreshing and margins.
 */
package com.elmetra.qws.activity.base;

import android.widget.ScrollView;

import com.elmetra.qws.fragment.ScanFragment;

/**
 * 当前Activity对Fragment的回调
 */
public interface ActivityViewCallback {

    void setScrollView(ScrollView scrollView);

    void removeScanFragment(ScanFragment fragment);

    /* Loading */
    void showLoading();

    void hideLoading();

    /* NoData */
    void showNoData();

    void hideNoData();

    /* Refresh */
    void onRefresh();
    void setMargins(int l, int r);
}
