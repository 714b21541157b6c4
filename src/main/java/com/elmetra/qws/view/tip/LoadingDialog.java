package com.elmetra.qws.view.tip;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A notice bar put on top of a view group of the activity's layout; it goes away by itself after
 * its time, or when tapped.
 */
public class LoadingDialog implements Runnable, View.OnClickListener {
	private static final List<LoadingDialog> showing = new ArrayList<LoadingDialog>();

	private final Activity activity;
	private final ViewGroup parent;
	private final TextView view;

	private LoadingDialog(Activity activity, ViewGroup parent, TextView view) {
		this.activity = activity;
		this.parent = parent;
		this.view = view;
	}

	/**
	 * Shows text in a bar at the top of the view group viewGroupResId of the activity.
	 */
	public static void show(Activity activity, String text, NoticeStyle style, int viewGroupResId, NoticeAnimation animation) {
		ViewGroup parent = (ViewGroup) activity.findViewById(viewGroupResId);
		if (parent == null) {
			return;
		}
		TextView view = new TextView(activity);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				activity.getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(style.color);
		view.setText(text);
		LoadingDialog notice = new LoadingDialog(activity, parent, view);
		view.setOnClickListener(notice);
		parent.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		showing.add(notice);
		view.postDelayed(notice, animation.duration);
	}

	/**
	 * Removes every notice of the activity at once.
	 */
	public static void cancelAll(Activity activity) {
		for (LoadingDialog notice : new ArrayList<LoadingDialog>(showing)) {
			if (notice.activity == activity) {
				notice.hide();
			}
		}
	}

	@Override
	public void run() {
		hide();
	}

	@Override
	public void onClick(View v) {
		hide();
	}

	private void hide() {
		view.removeCallbacks(this);
		parent.removeView(view);
		showing.remove(this);
	}
}
