/*
 * Holds a splash screen until every startup task it started has reported back, then opens either a
 * first-run guide or the main screen. Each task bumps pendingCount and later sends one message to
 * handler: message 0 comes from the login delay, the bike-list reply or a skipped ad, and message
 * 1 from the ad countdown ending. If the user is logged in, the screen also shows their channel
 * logos. A startup ad from ThemeStorage may add a countdown, and tapping the ad stores its URL for
 * MainActivity. A logout broadcast cancels the queued messages and closes the screen.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.image.ImageWorker;
import com.elmetra.qws.model.ChannelModel;
import com.elmetra.qws.model.StartupPageModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.NetworkUtils;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.qws.utils.UrlUtils;
import com.elmetra.submarine.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LoaddingActivity extends BaseFragmentActivity implements View.OnClickListener{
	/**
	 * Number of tasks still to report; each handler message takes off one, and navigation happens
	 * at zero or below.
	 */
	private int pendingCount = 0;
	private ImageView adView;
	private ImageView uniteProduceView;
	private ImageView logoView1;
	private ImageView logoView2;
	private ImageView logoView3;
	private ImageView logoView4;
	private ImageView logoView5;
	private TextView countDownText;
	private View countDownLayout;
	/**
	 * Stays null unless the ad is tapped; it is passed to MainActivity only on the non-first-open
	 * path.
	 */
	private String adUrl = null;
	private Handler countDownHandler = new Handler();
	/**
	 * Set by the countdown's end or by a skip, so the ad task reports at most once.
	 */
	private boolean countDownFinished = false;

	// Leaves the splash screen once every pending task (login refresh, ad countdown) has reported in
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// After finish(), late messages such as a bike-list reply are ignored, so a second
			// navigation is not started.
			if(isFinishing())
				return false;
			// With a logged-in user and a valid ad, pendingCount is 2: the bike-list message
			// lowers it to 1 and the countdown's message 1 lowers it to 0.
			pendingCount--;
			if(pendingCount <= 0) {
				if(AppStorage.getInstance(context).isFirstOpen()){
					Intent intent = new Intent(context, GuideActivity.class);
					startActivity(intent);
				}else{
					MainActivity.start(context, adUrl);
				}
				finish();
			}
			return false;
		}
	});
	
	private LocalBroadcast.OnEvent logoutEvent = new LocalBroadcast.OnEvent(){

		@Override
		public String[] registerActions() {
			return new String[]{"action_logout"};
		}

		@Override
		public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
			if("action_logout".equals(action)) {
				// Drops both message types, so no queued message can start MainActivity or the
				// guide after logout.
				handler.removeMessages(1);
				handler.removeMessages(0);
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d("VERSION 当前版本渠道","2.2.2");
		// A second launch on top of an existing task closes at once without setting anything up.
		if(!isTaskRoot()){
			finish();
			return;
		}
		setContentView(R.layout.activity_loadding);
		if(NetworkUtils.isDebugEnabled(context)){
			BoltApplication.debugEnabled = true;
		}
		adView = (ImageView)findViewById(R.id.ivAd);
		countDownText = (TextView)findViewById(R.id.tvCountDown);
		countDownLayout = findViewById(R.id.layoutCountDown);
		countDownLayout.setOnClickListener(this);
		uniteProduceView =(ImageView)findViewById(R.id.ivUniteProduce);
		logoView1 = (ImageView)findViewById(R.id.ivLogo1);
		logoView2 = (ImageView)findViewById(R.id.ivLogo2);
		logoView3 = (ImageView)findViewById(R.id.ivLogo3);
		logoView4 = (ImageView)findViewById(R.id.ivLogo4);
		logoView5 = (ImageView)findViewById(R.id.ivLogo5);
		// A logged-out user gets one fixed 1-second task in place of the bike-list request.
		if(!HttpMethods.getInstance(context).isLoggedIn()) {
			pendingCount++;
			handler.sendEmptyMessageDelayed(0, 1000);
		} else {
			showChannelLogos();
			final long startTime = System.currentTimeMillis();
			pendingCount++;
			helper = HttpMethods.getInstance(context).getBikeList(new HttpListener() {
				@Override
				public void onPrepare() {
				}
				
				@Override
				public void onResult(String result) {
					// Keep the splash visible for at least 1.5 seconds
					int time = (int) (System.currentTimeMillis() - startTime);
					// If the reply came after 400 ms the delay is 1100 ms; after 2000 ms the
					// negative result is clamped to 0.
					handler.sendEmptyMessageDelayed(0, 1500 - time < 0 ? 0 : 1500 - time);
				}
			});
		}
		StartupPageModel model = ThemeStorage.getInstance(context).getStartupPage();
		if(model != null) {
			final StartupPageModel.Page page = model.getValidPage(context);
			if(page != null) {
				// With a display time of 0 the number is not shown, but the ad still waits one
				// tick of showCountDown.
				if(page.displaytime > 0) {
					countDownLayout.setVisibility(View.VISIBLE);
				}
				adView.setVisibility(View.VISIBLE);
				pendingCount++;
				showCountDown(countDownHandler, page.displaytime);
				ImageWorker.getInstance(context).preload(context, page.picture, new ImageWorker.BitmapCallback() {
					@Override
					public void onBitmapLoaded(final Bitmap bitmap) {
						// The bitmap is set through post so it runs on the UI thread and can read
						// the view's measured width and height for scaling.
						adView.post(new Runnable() {
							@Override
							public void run() {
								adView.setImageBitmap(BitmapUtil.scaleDown(bitmap, adView.getWidth(), adView.getHeight()));
							}
						});
					}
					
				});
				if(page.isJumpUrl()) {
					MobclickAgent.onEvent(context, "ad_show");
					adView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(context, "ad_click");
							adUrl = page.url;
							skipCountDown();
						}
					});
				}
			}
		}
		LocalBroadcast.getInstance().register(logoutEvent);
		AppStorage.getInstance(this).getPushType();
	}
	
	/**
	 * Shows the number, then calls itself a second later with one less. Starting at 3, it shows 3,
	 * 2, 1 and 0, then sends message 1 after about 4 seconds.
	 */
	private void showCountDown(final Handler h, final int second) {
		countDownText.setText(String.valueOf(second));
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(second > 0) {
					showCountDown(h, second - 1);
				} else {
					countDownLayout.setVisibility(View.GONE);
					countDownFinished = true;
					handler.sendEmptyMessage(1);
				}
				
			}
		}, 1000);
	}
	
	/**
	 * Keeps the first appearance of each non-empty channel, in list order; returns null for a null
	 * or empty list.
	 */
	private List<String> collectChannels(List<BikeInfoModel> list) {
		if(list == null || list.isEmpty()) {
			return null;
		}
		List<String> channels = new ArrayList<String>();
		for(BikeInfoModel model : list) {
			String channel = model.getChannel();
			if(!TextUtils.isEmpty(channel) && !channels.contains(channel)) {
				channels.add(channel);
			}
		}
		return channels;
	}
	
	private void showChannelLogos(){
		if(UserInfoStorage.getInstance().getUserInfo().isUniteProduce()){
			uniteProduceView.setVisibility(View.VISIBLE);
		}
		List<String> list = collectChannels(UserInfoStorage.getInstance().getBikeList());
		if(list == null || list.isEmpty()) {
			return;
		}
		int lenth = list.size();
		// Each count maps to fixed slots: 1 uses slot 2, 4 uses slots 1, 2, 4 and 5 and leaves 3
		// out, and more than 5 shows no logos.
		switch (lenth) {
		case 1:
			loadChannelLogo(list.get(0),logoView2);
			break;
       case 2:
    	   loadChannelLogo(list.get(0),logoView1);
    	   loadChannelLogo(list.get(1),logoView2);
			break;
		case 3:
			loadChannelLogo(list.get(0),logoView1);
			loadChannelLogo(list.get(1),logoView2);
			loadChannelLogo(list.get(2),logoView3);
			break;
		case 4:
			loadChannelLogo(list.get(0),logoView1);
			loadChannelLogo(list.get(1),logoView2);
			loadChannelLogo(list.get(2),logoView4);
			loadChannelLogo(list.get(3),logoView5);
			break;
		case 5:
			loadChannelLogo(list.get(0),logoView1);
			loadChannelLogo(list.get(1),logoView2);
			loadChannelLogo(list.get(2),logoView3);
			loadChannelLogo(list.get(3),logoView4);
			loadChannelLogo(list.get(4),logoView5);
			break;
		default:
			break;
		}
		
	}
	
    private void loadChannelLogo(String channel,ImageView logView){
    	ChannelModel channelModle =ThemeStorage.getInstance(context).getTheme(channel);
    	// A channel with no stored theme leaves its slot hidden.
    	if(channelModle!=null){
    		logView.setVisibility(View.VISIBLE);
    		String url =channelModle.channel_info.logo_big;
    		ImageLoader.getInstance().loadInto(this, UrlUtils.addHttpPrefix(url), logView);
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(context);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcast.getInstance().unregister(logoutEvent);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.layoutCountDown) {
			skipCountDown();
		}
	}
	
	/**
	 * Called both by the countdown button and by an ad tap, so the flag check stops the ad task
	 * from being counted twice.
	 */
	private void skipCountDown() {
		if(countDownFinished)
			return;
		countDownFinished = true;
		countDownHandler.removeCallbacksAndMessages(null);
		countDownLayout.setVisibility(View.GONE);
		// Replaces a possibly queued message 1 with message 0, so the ad task takes off only one
		// from pendingCount.
		handler.removeMessages(1);
		handler.sendEmptyMessage(0);
	}
	
}
