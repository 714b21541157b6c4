/*
 * Shows and hides a banner view with slide animations, setting its background color on each call.
 * slideIn cancels any pending delayed hide before showing the view. hideDelayed replaces any
 * earlier pending hide with one that calls slideOut after 5 seconds, carrying the color in arg1.
 * slideOut sets the view GONE only when its animation ends.
 */
package com.elmetra.qws.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elmetra.submarine.R;

public class SlideBanner {
	private Context context;
	private View bannerView;
	private Handler delayHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// arg1 holds the background color posted by hideDelayed.
			slideOut(msg.arg1);
			return false;
		}
	});

	public SlideBanner(Context context, View bannerView) {
		this.bannerView = bannerView;
		this.context = context;
	}

	public void slideOut(int bg) {
		bannerView.setBackgroundColor(bg);
		Animation outAnim = AnimationUtils.loadAnimation(context, R.anim.push_top_out);
		outAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bannerView.setVisibility(View.GONE);
			}
		});
		bannerView.startAnimation(outAnim);
	}

	public void slideIn(int bg) {
		bannerView.setBackgroundColor(bg);
		// Removing the pending hide stops an earlier timer from hiding a banner that was just
		// shown again.
		delayHandler.removeMessages(0);
		bannerView.setVisibility(View.VISIBLE);
		bannerView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_top_in));
	}

	public void hideDelayed(int bg) {
		bannerView.setBackgroundColor(bg);
		delayHandler.removeMessages(0);
		delayHandler.sendMessageDelayed(Message.obtain(delayHandler, 0, bg, 0), 5000);
	}
}
