/*
 * An ImageSwitcher that cross-fades between two full-size ImageViews whenever a new background
 * resource, color or drawable is set. It is its own view factory, so setFactory in init must run
 * before any setter asks for the next view. Each setter styles the hidden view, then showNext
 * fades it in over the current one.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class ColorSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory {

	public ColorSwitcher(Context context) {
		super(context);
		init(context, null);
	}

	public ColorSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setFactory(this);
		setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
	}

	public void setImageBackgroundResource(int resid) {
		ImageView image = (ImageView) getNextView();
		image.setBackgroundResource(resid);
		showNext();
	}

	public void setImageBackgroundColor(int color) {
		ImageView image = (ImageView) getNextView();
		image.setBackgroundColor(color);
		showNext();
	}

	public void setImageBackgroundDrawable(Drawable bg) {
		ImageView image = (ImageView) getNextView();
		// setBackground exists only from API 16, so older releases use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > 15) {
			image.setBackground(bg);
		} else {
			image.setBackgroundDrawable(bg);
		}
		showNext();
	}

	@Override
	public View makeView() {
		ImageView imageView = new ImageView(getContext());
		// MATCH_PARENT lets each child fill the whole switcher.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		return imageView;
	}
}
