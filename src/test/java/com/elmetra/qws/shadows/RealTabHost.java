package com.elmetra.qws.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run under Robolectric. Robolectric's ShadowTabHost adds each tab's
 * indicator to the TabHost itself (a FrameLayout, so each fills it and covers the tab pages)
 * instead of to its TabWidget; this shadow, and the one of TabSpec, implement nothing, so the
 * framework's code lays the tabs out as on a phone. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
