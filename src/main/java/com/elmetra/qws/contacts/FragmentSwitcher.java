/*
 * Shows one fragment at a time from fragments that were all added to their containers hidden;
 * indexes follow the order of addFragment calls.
 */
package com.elmetra.qws.contacts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

public class FragmentSwitcher {
    private final FragmentManager fragmentManager;

    /**
     * -1 means nothing has been shown yet, so nothing needs hiding.
     */
    private int currentIndex = -1;
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentSwitcher(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void addFragment(int containerId, Fragment fragment) {
        if (null != fragment) {
            fragments.add(fragment);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(containerId, fragment);
            ft.hide(fragment);
            ft.commit();
        }
    }

    public void showFragment(int index) {
        // Selecting the current index again does nothing; otherwise the old fragment is hidden and
        // the new one shown in one transaction.
        if (currentIndex == index) {
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (currentIndex != -1)
            ft.hide(fragments.get(currentIndex));
        ft.show(fragments.get(index));
        ft.commit();
        currentIndex = index;
    }
}
