/*
 * Runs a security scan for one bike and shows its score. onCreateView reads the bike from the
 * "param_id" argument, animates the score passed in "param", and calls requestScan. On success,
 * startScanTimer reveals each scored item on a fixed schedule, then shows the grouped top-level
 * items. Each item's action buttons go through handleItemAction, which opens a page, a screen or a
 * phone call, calls the server, or adds a bonus locally. Screens that return to
 * REQUEST_CODE_SETTING trigger a refetch of that item's score. optionButton's tag acts as a "scan
 * finished" flag: when the screen closes, shouldBlockBack either cancels the request or saves and
 * broadcasts a scan record.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.CreateOrderActivity;
import com.elmetra.qws.activity.DevFeatureActivity;
import com.elmetra.qws.activity.MyInsureActivity2;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.UserInfoEditActivity2;
import com.elmetra.qws.activity.base.ActivityViewCallback;
import com.elmetra.qws.adapter.ScanListAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.dao.DeviceScanDao;
import com.elmetra.qws.dao.db.DeviceScanModel;
import com.elmetra.qws.event.DeviceScanEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.SecurityScoreModel2;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.ScoreColorLayout;
import com.elmetra.qws.view.SimpleScoreView;
import com.elmetra.submarine.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScanFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Shared by every screen started from an item action; onActivityResult treats any result with
	 * this code as a reason to re-score currentItem.
	 */
	private static final int REQUEST_CODE_SETTING = 1;

	private ListView listView;
	private View scanTagLayout;

	private ScoreColorLayout scoreColorLayout;
	private ProgressBar progressBar;
	private TextView scanDescView;
	private TextView scanResultView;
	private Button optionButton;

	private ScanListAdapter adapter;
	private SimpleScoreView scoreView;

	private View animLayout;
	private TextView animScore1;
	private TextView animScore2;

	private Handler handler;
	private Timer timer;

	private int bikeId;
	private BikeInfoModel bikeInfo;
	private SecurityScoreModel2 scoreModel;

	/**
	 * Item key of the last action tapped; handleItemAction sets it and onActivityResult reads it.
	 */
	private String currentItem;
	/**
	 * Set when the last action concerned "painsured" or "tplinsured"; onActivityResult then shows
	 * a help dialog about payment problems.
	 */
	private boolean waitingInsure = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_scan, null);
		bindLoadingView(root, R.id.layoutPbar);
		listView = (ListView) root.findViewById(R.id.list);
		scanTagLayout = root.findViewById(R.id.layoutScanTag);

		scoreColorLayout = (ScoreColorLayout) root.findViewById(R.id.layoutScoreColor);
		progressBar = (ProgressBar) root.findViewById(R.id.pBar);
		scanDescView = (TextView) root.findViewById(R.id.tvScanDesc);
		scanResultView = (TextView) root.findViewById(R.id.tvScanResult);
		optionButton = (Button) root.findViewById(R.id.btnOption);
		scoreView = (SimpleScoreView) root.findViewById(R.id.simpleScoreView);
		scoreView.setScoreColorLayout(scoreColorLayout);

		optionButton.setOnClickListener(this);
		root.findViewById(R.id.btnBack).setOnClickListener(this);
		// The host's loading indicator is hidden again in onDestroyView.
		if (getActivity() instanceof ActivityViewCallback) {
			((ActivityViewCallback) getActivity()).showLoading();
		}

		animLayout = root.findViewById(R.id.layoutAnim);
		animScore1 = (TextView) root.findViewById(R.id.tvAnimScore1);
		animScore2 = (TextView) root.findViewById(R.id.tvAnimScore2);

		// With an immersive status bar, the animated score moves down by half the bar height; for
		// example, a 48 px bar gives a 24 px top margin.
		if (DeviceUtils.isImmersiveStatusBar()) {
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) animLayout.getLayoutParams();
			lps.topMargin = AppUtil.getStatusBarHeight((Context) activity) / 2;
			animLayout.setLayoutParams(lps);
		}
		HeaderBar.applyStatusBarPadding(activity, scoreColorLayout);

		adapter = new ScanListAdapter(activity);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener(this);

		Bundle args = getArguments();
		bikeId = args.getInt("param_id");
		bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
		// No bound bike: a toast is shown and the screen closes through shouldBlockBack. The tag
		// is still null there, so nothing is saved, and requestScan is never started.
		if (bikeInfo == null) {
			showToastResource(R.string.error_bike_unbind);
			shouldBlockBack();
			return root;
		}

		// Must exist before requestScan, because scan timer ticks post their UI work through this
		// handler.
		handler = new Handler();
		requestScan();

		// Shown at once as the starting score, defaulting to 100, before the server result
		// arrives.
		int scoreValue = args.getInt("param", 100);
		setScore(scoreValue, false);
		showScoreAnimation(scoreValue);
		return root;
	}

	/**
	 * Scales source about its centre by the width ratio and moves it by the difference in left and
	 * top positions. For example, a 100 px source and a 50 px target give a scale of 0.5, and
	 * lefts of 20 and 200 give an 180 px shift. Both animations share one interpolator and run for
	 * 300 ms.
	 */
	private void animateToTarget(View source, final View target, Animation.AnimationListener listener) {
		float scaleV = target.getWidth() / (float) source.getWidth();

		int diffX = ViewUtils.getViewLeft(target) - ViewUtils.getViewLeft(source);
		int diffY = ViewUtils.getViewTop(target) - ViewUtils.getViewTop(source);

		ScaleAnimation scaleAni = new ScaleAnimation(1, scaleV, 1, scaleV, 0.5f, 0.5f);
		TranslateAnimation transAni = new TranslateAnimation(0, diffX, 0, diffY);

		AnimationSet aniSet = new AnimationSet(true);
		aniSet.addAnimation(scaleAni);
		aniSet.addAnimation(transAni);

		aniSet.setDuration(300);
		aniSet.setAnimationListener(listener);
		source.startAnimation(aniSet);
	}

	/**
	 * Hides the real score and writes the value into both floating labels. The first post waits
	 * for layout, then places animLayout over the real score's position. The second post lets the
	 * new margins take effect before animateToTarget measures positions. When the animation ends,
	 * the real score reappears and the copies are hidden.
	 */
	private void showScoreAnimation(final int scoreValue) {
		scoreView.hideScore();

		animScore1.setText(String.valueOf(scoreValue));
		animScore2.setText(String.valueOf(scoreValue));

		final View target = scoreView.getScoreView();
		animLayout.post(new Runnable() {

			@Override
			public void run() {
				animScore1.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) animLayout.getLayoutParams();
				lps.leftMargin = ViewUtils.getViewLeft(target);
				lps.topMargin = ViewUtils.getViewTop(target);
				animLayout.setLayoutParams(lps);

				animLayout.post(new Runnable() {

					@Override
					public void run() {
						animateToTarget(animScore1, animScore2, new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								scoreView.showScore();
								animScore1.setVisibility(View.INVISIBLE);
								animScore2.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Wraps entries 0 to size()-1 in server order, including child items; the scan timer reveals
	 * this list item by item.
	 */
	private ArrayList<ScanListAdapter.ScanItem> buildScoreItems(SecurityScoreModel2 model) {
		ArrayList<ScanListAdapter.ScanItem> items = new ArrayList<ScanListAdapter.ScanItem>();
		int size = model.size();
		for (int i = 0; i < size; i++) {
			SecurityScoreModel2.SecurityScore item = model.security_scores[i];
			items.add(new ScanListAdapter.ScanItem(item));
		}
		return items;
	}

	/**
	 * Keeps only items whose parent_id is 0. The "{device_name}" replacement runs before that
	 * filter and writes into the shared model, so child items and later reads also see the bike
	 * name.
	 */
	private ArrayList<ScanListAdapter.ScanItem> buildTopItems(SecurityScoreModel2 model) {
		ArrayList<ScanListAdapter.ScanItem> items = new ArrayList<ScanListAdapter.ScanItem>();
		int size = model.size();
		for (int i = 0; i < size; i++) {
			SecurityScoreModel2.SecurityScore item = model.security_scores[i];
			if ("securitydevice".equals(item.item)) {
				if (item.description != null && item.description.contains("{device_name}")) {
					item.description = item.description.replace("{device_name}", bikeInfo.name);
				}
			}
			if (item.parent_id != 0) {
				continue;
			}
			items.add(new ScanListAdapter.ScanItem(item));
		}
		return items;
	}

	private void requestScan() {
		// Does nothing while a request is still undelivered or a scan timer is running; && binds
		// tighter than ||, so either case blocks.
		if (currentRequest != null && !currentRequest.isDelivered() || timer != null) {
			return;
		}
		int level = app.getSettingsManager().getSecurityLevel(bikeId);
		currentRequest = HttpMethods.getInstance(activity).getSecurityScore(level, bikeId, new HttpListener() {

			@Override
			public void onResult(String result) {
				hideLoadingView();

				ResultV2 obj = new ResultV2(result);
				boolean success = obj.isSuccess(activity);
				// The score layout is restored before the finishing check, so it is shown even
				// when the result is then dropped.
				resetScore(success);
				if (activity.isFinishing()) {
					return;
				}
				if (obj.isSuccess(activity)) {
					scoreModel = JsonUtils.parseJsonObject(obj.getData(), SecurityScoreModel2.class);
					int score = scoreModel.getSecurityScore();
					// Analytics bucket: 59 gives scan_60_down, 60 to 79 give scan_60_80, and 80 or
					// more give scan_80_up.
					if (score < 60) {
						MobclickAgent.onEvent(activity, "scan_60_down");
					} else if (score < 80) {
						MobclickAgent.onEvent(activity, "scan_60_80");
					} else {
						MobclickAgent.onEvent(activity, "scan_80_up");
					}
					startScanTimer(buildScoreItems(scoreModel));
					// Tells the host activity the configuration changed.
					activity.setResult(Activity.RESULT_OK); // 配置更新
				} else {
					String msg = null;
					// For code 100003 a fixed network message is used; otherwise the server's
					// message is used, or a fixed fallback when it is empty. The dialog then
					// closes the screen when dismissed.
					if ("100003".equals(obj.getCode())) {
						msg = "网络异常，请检查您的网络是否打开";
					} else {
						msg = TextUtils.isEmpty(obj.getMessage()) ? "电动车评分异常请退出后重试！" : obj.getMessage();
					}
					showMessage(msg, true);
				}
			}

			@Override
			public void onPrepare() {
				// Clears the list and stops any running scan before the new request, so
				// requestScan's timer guard no longer blocks.
				adapter.clearItems();
				cancelTimer();
				showLoadingView();
			}
		});
	}

	/**
	 * Refetches the full score but updates only the given item in the adapter, then recomputes the
	 * total from adapter items. A failed result or a finishing activity leaves the view unchanged.
	 */
	private void requestItemScore(final String item) {
		int level = app.getSettingsManager().getSecurityLevel(bikeId);
		currentRequest = HttpMethods.getInstance(activity).getSecurityScore(level, bikeId, new HttpListener() {

			@Override
			public void onResult(String result) {
				ResultV2 obj = new ResultV2(result);
				if (activity.isFinishing() || !obj.checkSuccess(activity)) {
					return;
				}

				scoreModel = JsonUtils.parseJsonObject(obj.getData(), SecurityScoreModel2.class);
				adapter.updateScore(item, scoreModel.getSecurityScore(item));
				setScore(adapter.computeScore(), true);

				// Marks the scan finished, so leaving now saves a record instead of cancelling.
				optionButton.setTag(true);
				showResult(scoreModel.getScoreResult());
				activity.setResult(Activity.RESULT_OK); // 配置更新
			}

			@Override
			public void onPrepare() {
			}
		});
	}

	private void showMessage(String message, final boolean finishOnClose) {
		// The dialog can't be cancelled by touch or back; its only button closes the screen only
		// when finishOnClose is true.
		new CustomDialog.Builder(activity).setMessage((CharSequence) message).setIcon(R.drawable.ic_warn).setCancelable(false)
				.setCancelOnBack(false)
				.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishOnClose) {
							shouldBlockBack();
						}
					}
				}).create().show();
	}

	/**
	 * Keeps the number view and the colour background on the same score.
	 */
	private void setScore(int score, boolean anim) {
		scoreView.setScore(score, anim);
		scoreColorLayout.setScore(score, anim);
	}

	/**
	 * 显示扫描中的描述
	 */
	private void showScanning(String label) {
		// Visibility switches only on the first tick of a run, while the bar is still hidden;
		// later ticks change only the text.
		if (progressBar.getVisibility() == View.GONE) {
			scanDescView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			scanResultView.setVisibility(View.GONE);
			scanTagLayout.setVisibility(View.VISIBLE);
		}
		// getString needs an attached fragment, and posted ticks can arrive after detach.
		if (isAdded()) {
			scanDescView.setText(getString(R.string.lable_scanning, label));
		}
	}

	/**
	 * 显示扫描结果
	 */
	private void showResult(String label) {
		// Mirrors showScanning: visibility switches only when leaving the scanning state.
		if (progressBar.getVisibility() == View.VISIBLE) {
			scanDescView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			scanResultView.setVisibility(View.VISIBLE);
			scanTagLayout.setVisibility(View.GONE);
		}
		scanResultView.setText(label);
	}

	/**
	 * Safe to call repeatedly; a null timer is what requestScan's guard reads as "no scan
	 * running".
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * The flag is ignored; the score layout is always shown.
	 */
	private void resetScore(@SuppressWarnings("unused") boolean success) {
		scoreView.showScoreLayout();
	}

	/**
	 * Index of the next item to reveal; it is touched only inside runnables posted to handler.
	 */
	int progressIndex = 0;

	/**
	 * The first tick comes after 300 ms, then one every 800 ms, and each tick posts its work to
	 * handler. Ticks 0 to n-1 insert one item at the top of the list and recompute the score. Tick
	 * n stops the timer and swaps in the grouped top-level items. For example, 5 items appear at
	 * 300, 1100, 1900, 2700 and 3500 ms, and the result shows at 4300 ms.
	 */
	private void startScanTimer(final ArrayList<ScanListAdapter.ScanItem> items) {
		progressIndex = 0;
		// Clears the finished flag, so backing out mid-scan cancels rather than saves.
		optionButton.setTag(null);
		progressBar.setMax(items.size());
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (progressIndex >= 0 && progressIndex < items.size()) {
							progressBar.setProgress(progressIndex + 1);
							ScanListAdapter.ScanItem item = items.get(progressIndex);
							showScanning(item.checkingDesc);
							adapter.addItem(0, item);
							setScore(adapter.computeScore(), true);
						} else if (progressIndex >= items.size()) {
							cancelTimer();
							// Replaces the revealed flat list with parent-level items only, then
							// groups them.
							adapter.setItems(buildTopItems(scoreModel));
							adapter.groupItems();

							optionButton.setText("完成");
							optionButton.setTag(true);
							showResult(scoreModel.getScoreResult());
						}
						progressIndex++;
					}
				});
			}
		}, 300, 800);
	}

	@Override
	public void onClick(View v) {
		// Both buttons end the same way; shouldBlockBack decides between save and cancel.
		if (v.getId() == R.id.btnBack) {
			shouldBlockBack();
		} else if (v.getId() == R.id.btnOption) {
			shouldBlockBack();
		}
	}

	private void handleItemAction(int position, ScanListAdapter.ScanItem item,
			SecurityScoreModel2.SecurityActionButton actionBtn) {
		// Items already resolved ignore further taps.
		if (item.isResolvedOptimize()) {
			return;
		}

		SecurityScoreModel2.SecurityScore securityScore = item.securityScore;
		currentItem = securityScore.item;

		waitingInsure = false;
		// A button with a non-empty path always wins over the item-specific branches. The {bikeid}
		// substitution writes into the model's button, so it stays for later taps.
		if ((actionBtn != null) && !TextUtils.isEmpty(actionBtn.path)) {
			if (actionBtn.path.contains("{bikeid}")) {
				actionBtn.path = actionBtn.path.replace("{bikeid}", String.valueOf(bikeId));
			}

			// The insurance flag is also set when the insurance items open by path.
			waitingInsure = ("painsured".equals(securityScore.item) || "tplinsured".equals(securityScore.item));
			openUrl(actionBtn.path);
		} else if ("securitysetting".equals(securityScore.item)) {
			submitSetting(position, actionBtn.action);
		} else if ("painsured".equals(securityScore.item)) {
			waitingInsure = true;
			startActivityForResult(new Intent(activity, MyInsureActivity2.class), REQUEST_CODE_SETTING);
		} else if ("tplinsured".equals(securityScore.item)) {
			waitingInsure = true;
			startActivityForResult(new Intent(activity, MyInsureActivity2.class), REQUEST_CODE_SETTING);
		} else if ("ctrlverifyfail".equals(securityScore.item)) {
			// Dials the service number; no result comes back, so onActivityResult doesn't
			// re-score.
			AppUtil.dialPhone(activity, activity.getString(R.string.phone_service));
		} else if ("userprofile".equals(securityScore.item)) {
			UserInfoEditActivity2.startForResult(this, REQUEST_CODE_SETTING);
		} else if ("bikeprofile".equals(securityScore.item)) {
			DevFeatureActivity.startForResult(this, bikeId, REQUEST_CODE_SETTING);
		} else if ("systemsetting".equals(securityScore.item)) {
			OptionActivity.startWebWithIntentType((Context) activity, new Intent(), 8);
		} else if ("serviceterm".equals(securityScore.item)) {
			if (TextUtils.isEmpty(actionBtn.path)) {
				CreateOrderActivity.launchBuyServiceFragment(this, bikeId, 0, REQUEST_CODE_SETTING);
			} else {
				openUrl(actionBtn.path);
			}
		} else if ("batterypower".equals(securityScore.item)) {
			// Passes both the bike id and the main device's id to the opened page.
			DeviceInfoModel devInfo = bikeInfo.getMainDevice();
			Intent itn = new Intent();
			itn.putExtra("param_bike_id", bikeId);
			itn.putExtra("param_dev_id", devInfo.device_id);
			OptionActivity.startWebFragmentWithType(this, itn, 9, REQUEST_CODE_SETTING);
		} else {
			// Any other item only gets a local bonus, with no server call.
			adapter.applyBonus(position, actionBtn.action);
			setScore(adapter.computeScore(), true);
		}
	}

	private void openUrl(String path) {
		if (path.startsWith("qwsapp://")) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(path)), REQUEST_CODE_SETTING);
		} else {
			OptionActivity.startWebForFragmentResult(this, " ", path, REQUEST_CODE_SETTING);
		}
	}

	private void submitSetting(final int index, final int action) {
		// A non-null disabled message for "securitysetting" is shown as a toast, and the request
		// is skipped.
		String securitysetting = app.getFuncDisabledMessage("securitysetting");
		if (securitysetting != null) {
			AppUtil.makeGeneralToast(activity, securitysetting);
			return;
		}

		HttpMethods.getInstance(activity).setMainDeviceSecurityMode(bikeId, 2, new HttpListener() {

			@Override
			public void onPrepare() {
				showProgress();
			}

			@Override
			public void onResult(String result) {
				hideProgress();
				ResultV2 obj = new ResultV2(result);
				// The bonus and new score are applied only after the server confirms the mode
				// change.
				if (obj.checkSuccess(activity)) {
					adapter.applyBonus(index, action);
					setScore(adapter.computeScore(), true);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode isn't checked, so cancelling the opened screen also triggers a re-score.
		if (REQUEST_CODE_SETTING == requestCode) {
			requestItemScore(currentItem);
			if (waitingInsure) {
				showMessage("如果在支付过程中遇到问题，请联系客服后重试", false);
			}
		}
	}

	@Override
	public boolean shouldBlockBack() {
		// A null tag means the scan never finished, so only the pending request is cancelled.
		if (optionButton.getTag() == null) {
			HttpTask.cancel(currentRequest);
		} else {
			DeviceScanModel scanModel = new DeviceScanModel();
			try {
				// The record holds today's date as yyyy.MM.dd, the bike id, the adapter's current
				// score and pending count, and the result text and display type for that score.
				scanModel.date = DateUtils.formatNow("yyyy.MM.dd");
				scanModel.devid = String.valueOf(bikeId);

				scanModel.score = adapter.computeScore();
				scanModel.stayOptimize = adapter.countPending();
				scanModel.scanResult = scoreModel.getScoreResult2(scanModel.score);
				scanModel.showType = scoreModel.getShowType();

				DeviceScanDao dao = new DeviceScanDao(activity);
				dao.save(scanModel);
			} catch (com.b.a.d.b e) {
				e.printStackTrace();
			}

			// Broadcast even when saving threw, so listeners still get the in-memory record.
			DeviceScanEvent event = new DeviceScanEvent(scanModel);
			LocalBroadcast.getInstance().sendWithParam("action_scan", event);
		}
		// An ActivityViewCallback host only removes this fragment; any other host activity is
		// finished.
		if (activity instanceof ActivityViewCallback) {
			((ActivityViewCallback) activity).removeScanFragment(this);
		} else {
			activity.finish();
		}
		// Always reports the back press as handled.
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the timer so no more ticks touch the destroyed views.
		cancelTimer();
		if (getActivity() instanceof ActivityViewCallback) {
			((ActivityViewCallback) getActivity()).hideLoading();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Index 0 of action_buttons belongs to btnSet1, and index 1 to btnSet2: the adapter passes
		// the tapped button's view id as the id.
		if (id == R.id.btnSet1) {
			ScanListAdapter.ScanItem item = adapter.getItemAt(position);
			// Taps with any other id, such as on the row body, are ignored.
			handleItemAction(position, item, item.securityScore.suggestions.action_buttons[0]);
		} else if (id == R.id.btnSet2) {
			ScanListAdapter.ScanItem item = adapter.getItemAt(position);
			handleItemAction(position, item, item.securityScore.suggestions.action_buttons[1]);
		}
	}

	@Override
	public String getTitle() {
		return "ScanFragment";
	}
}
