/*
 * Presents a remote control fragment as a bottom panel over a backdrop, handing the bike model
 * from the "bikeInfoModel" extra to the fragment as "param". On open, the root layout fades in
 * over 300 ms while the panel slides up from one own height below over 500 ms. finish is
 * overridden to play the reverse, a fade-out and a slide-down of 300 ms each, and the activity
 * really closes only when the fade-out ends. animateIn must run before finish, since it assigns
 * the two view fields that finish animates.
 */
package com.elmetra.qws.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.fragment.RemoteControlFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.submarine.R;

/**
 * 遥控界面
 */
public class RemoteCtrlDialogActivity extends BaseFragmentActivity {

	private RelativeLayout rootLayout;
	private FrameLayout remoteFrame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_ctrl_dialog);
		// Passed on to the fragment as is, even when the extra is absent.
		BikeInfoModel bikeInfoModel = (BikeInfoModel) getIntent().getSerializableExtra("bikeInfoModel");
		RemoteControlFragment fragment = new RemoteControlFragment();
		Bundle args = new Bundle();
		args.putSerializable("param", bikeInfoModel);
		fragment.setArguments(args);
		// The fragment goes into the same frame that animateIn slides up.
		replaceFragment(R.id.fram_remote, fragment);
		animateIn();
	}

	private void animateIn() {
		final int animationDuration = 300;
		rootLayout = (RelativeLayout) findViewById(R.id.activity_remote_ctrl_dialog);
		remoteFrame = (FrameLayout) findViewById(R.id.fram_remote);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		alphaAnimation.setDuration(animationDuration);
		// Keeps the final alpha of 1 applied after the fade ends.
		alphaAnimation.setFillAfter(true);
		rootLayout.startAnimation(alphaAnimation);

		// Y moves from 1f to 0f of the panel's own height, so a 400 px panel starts 400 px below
		// its place and ends in it.
		TranslateAnimation slideUpAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
		slideUpAnimation.setDuration(500);
		remoteFrame.startAnimation(slideUpAnimation);
		remoteFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void finish() {
		final int animationDuration = 300;

		// 背景变透明
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(animationDuration);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Calls the superclass finish directly; calling this finish again would only
				// restart the closing animation.
				RemoteCtrlDialogActivity.super.finish();
			}
		});
		rootLayout.startAnimation(alphaAnimation);
		// The backdrop colour is dropped right away rather than when the fade ends.
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		// 底框滑下
		TranslateAnimation slideOutDownAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
		// Same 300 ms as the fade, so the slide ends when the fade triggers the real finish.
		slideOutDownAnimation.setDuration(animationDuration);
		remoteFrame.startAnimation(slideOutDownAnimation);
		remoteFrame.setVisibility(View.GONE);
	}
	
}
