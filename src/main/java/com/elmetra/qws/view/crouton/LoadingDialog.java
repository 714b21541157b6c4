/*
 * Builds a white-text notice bar inside a given view group of an activity and tracks each shown
 * bar per activity, so all can be removed together. make and the setters only store settings. show
 * builds the TextView, adds it to the group, records the bar in the static map and posts its timed
 * hide. hide removes the view and the record. clearAll hides every recorded bar of an activity,
 * and the lifecycle callback runs it when that activity is destroyed.
 */
package com.elmetra.qws.view.crouton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A notice bar shown at the top of a view group of the screen (not a dialog window). It stays for
 * the configured time, or until hidden, and tells a click on it to its listener.
 */
public class LoadingDialog {
    /**
     * Each list holds the bars of that activity that are shown now. show adds to it, and hide and
     * clearAll remove from it.
     */
    private static final Map<Activity, List<LoadingDialog>> shown = new WeakHashMap<>();
    /**
     * Guards the one-time registration of clearOnDestroy with the application, which the first
     * show makes.
     */
    private static boolean lifecycleRegistered;
    // Static, so the callbacks hold no shown bar and through it no activity.
    private static final Application.ActivityLifecycleCallbacks clearOnDestroy = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // Hides any bars still recorded for the destroyed activity; the other callbacks have
            // nothing to do.
            clearAll(a);
        }
    };

    private final Activity activity;
    private final String text;
    private final CroutonStyle style;
    private final int viewGroupResId;
    /**
     * Defaults to the builder's 3000 ms.
     */
    private Duration duration = new Duration.TipDurationBuilder().build();
    private OnNoticeClickListener clickListener;
    /**
     * Set by show and cleared by hide. show does nothing while it is set, so one instance shows at
     * most one bar at a time.
     */
    private TextView view;

    public interface OnNoticeClickListener {
        void onNoticeClick(LoadingDialog notice, View view);
    }

    private LoadingDialog(Activity activity, String text, CroutonStyle style, int viewGroupResId) {
        this.activity = activity;
        this.text = text;
        this.style = style;
        this.viewGroupResId = viewGroupResId;
    }

    public static LoadingDialog make(Activity activity, String text, CroutonStyle style, int viewGroupResId) {
        return new LoadingDialog(activity, text, style, viewGroupResId);
    }

    public LoadingDialog setConfiguration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public LoadingDialog setOnNoticeClickListener(OnNoticeClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /** Does nothing when the screen has no such view group or the bar is already shown. */
    public void show() {
        // The group is looked up on each show, so it must be in the activity's current layout.
        ViewGroup parent = (ViewGroup) activity.findViewById(viewGroupResId);
        if (parent == null || view != null) {
            return;
        }
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        int padding = DensityUtil.getInstance(activity).dp2px(10);
        view.setPadding(padding, padding, padding, padding);
        // A null style or a zero resource id sets no background, and the TextView keeps its
        // default one.
        if (style != null && style.backgroundColorRes != 0) {
            view.setBackgroundResource(style.backgroundColorRes);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onNoticeClick(LoadingDialog.this, v);
                }
            }
        });
        // Only a FrameLayout parent gets top gravity. Other groups receive plain params and place
        // the bar by their own rules; a LinearLayout, for example, puts it after its existing
        // children.
        ViewGroup.LayoutParams params = parent instanceof FrameLayout
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(view, params);
        List<LoadingDialog> list = shown.get(activity);
        if (list == null) {
            list = new ArrayList<>();
            shown.put(activity, list);
        }
        list.add(this);
        if (!lifecycleRegistered) {
            lifecycleRegistered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(clearOnDestroy);
        }
        // A duration of 0 or below posts no timer, so the bar stays until hide or clearAll.
        if (duration.durationMillis > 0) {
            // The captured view tells the timer whether the same showing is still on. After hide
            // and a new show, view is a different TextView, and the stale timer does nothing.
            final TextView posted = view;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view == posted) {
                        hide();
                    }
                }
            }, duration.durationMillis);
        }
    }

    public void hide() {
        if (view == null) {
            return;
        }
        // Other code may already have taken the view out of its parent, and getParent then returns
        // null, so the cast is skipped.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        List<LoadingDialog> list = shown.get(activity);
        if (list != null) {
            list.remove(this);
        }
    }

    /** Hides every bar shown on the screen. */
    public static void clearAll(Activity activity) {
        // The map entry is removed first. The loop runs over a copy because each hide also removes
        // from the list.
        List<LoadingDialog> list = shown.remove(activity);
        if (list != null) {
            for (LoadingDialog notice : new ArrayList<>(list)) {
                notice.hide();
            }
        }
    }
}
