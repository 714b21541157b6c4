/*
 * Pager adapter base that makes a data-set refresh rebuild pages, since the default
 * getItemPosition keeps existing ones.
 */
package com.elmetra.qws.adapter2;

import android.support.v4.view.PagerAdapter;

public abstract class RefreshablePagerAdapter extends PagerAdapter {

    private int lastCount = 0;

    @Override
    public void notifyDataSetChanged() {
        lastCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // For a count of 3, the next four calls return POSITION_NONE and the fifth falls back to
        // the default; the counter starts at 0, so the first call before any refresh also returns
        // POSITION_NONE.
        if (lastCount >= 0) {
            lastCount--;
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }
}
