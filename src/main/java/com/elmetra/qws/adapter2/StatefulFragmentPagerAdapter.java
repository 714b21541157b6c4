/*
 * Fragment pager adapter that caches fragments by position in a list with null gaps and applies
 * add and remove operations through one fragment transaction per update pass. instantiateItem and
 * destroyItem queue operations on a lazily begun transaction, and finishUpdate commits and runs
 * it. setPrimaryItem switches menu visibility and the user-visible hint so only the current page
 * reports as visible. saveState and restoreState carry the live fragments through the fragment
 * manager under position-based keys.
 */
package com.elmetra.qws.adapter2;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 可保持状态的Fragment分页适配器
 */
public abstract class StatefulFragmentPagerAdapter extends PagerAdapter {

    private static final String TAG = "FragmentStatePagerAdapter";

    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction = null;

    /**
     * Indexed by page position; a slot is null when that page is not currently instantiated.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment curPrimary = null;

    public StatefulFragmentPagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * 创建对应位置的Fragment
     *
     * @param position Fragment位置
     * @return 对应的Fragment
     */
    public abstract Fragment createFragment(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // One transaction gathers all adds and removes until finishUpdate commits it.
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = createFragment(position);

        // Pads with nulls so set() can write at position; for a list of size 1 and position 3, two
        // nulls are added and the set fills index 3.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden and lose their menu until setPrimaryItem picks them as the
        // current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // The fragment is added into the pager's container, so the pager needs a view id.
        curTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // The slot is cleared so that a later instantiateItem at this position creates a fresh
        // fragment.
        fragments.set(position, null);
        curTransaction.remove(f);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        // Nothing changes when the same fragment is made primary again, which avoids repeating the
        // visibility calls.
        if (fragment != curPrimary) {
            if (curPrimary != null) {
                curPrimary.setMenuVisibility(false);
                curPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            curPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Committing with state loss allowed lets page changes go through even after the
            // activity has saved its state.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            // Running the pending transaction right away attaches the fragments' views before the
            // pager calls isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a child view only once its fragment has created a view, which the
        // immediate execution in finishUpdate ensures.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // Each key is "f" followed by the position, for example "f2" for the fragment at
                // index 2.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        // Returns null when no fragment is added, and restoreState skips a null state.
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            fragments.clear();
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key.startsWith("f")) {
                    // The position is read back from the key's suffix, so "f2" fills slot 2, with
                    // any lower slots padded with null.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments start without their menu until setPrimaryItem makes
                        // one of them current again.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    }
                }
            }
        }
    }
}
