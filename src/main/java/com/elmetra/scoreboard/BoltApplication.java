package com.elmetra.scoreboard;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback.Callback2;
import com.elmetra.qws.contacts.OfflineMapTool;
import com.elmetra.qws.contacts.SettingsManager;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.data.ModeStore;
import com.elmetra.qws.model.BindebModel;
import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.model.CityDistrictModel;
import com.elmetra.qws.model.InsurancePrompt;
import com.elmetra.qws.model.app.WeatherInfoModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.RequestHeaders;
import com.elmetra.qws.push.PushHelper;
import com.elmetra.qws.service.timer.RepeatTask;
import com.elmetra.qws.service.timer.poll.BoltTask;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.NotificationHelper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's Application: the process-wide state and helpers that screens and services share. */
public class BoltApplication extends Application {

	public static BoltApplication instance;
	public static boolean debugEnabled;

	/** Poll interval of the bike runtime, in seconds. */
	public int refreshInterval = 30;
	/** Refresh time of the map screen, in seconds (30/60/120). */
	public int mapRefreshTime = 30;
	public int mainProcessFlag;
	public int paramId = -1;
	public boolean pushReady;
	/** "miui" or "huawei" when the phone's ROM has its own push (by the phone's maker), else null. */
	public String romName;
	public String pushVendor;
	public Map<String, Boolean> flags = new HashMap<>();
	public Map<String, Boolean> bleLockStates = new HashMap<>();
	/** The pending app-test alarm (SecurityFragment2.scheduleAppTestAlarm). */
	public PendingIntent pendingIntent;
	/** The main screen's current fragment; non-null while the main screen lives. */
	public Fragment currentFragment;
	public Activity addBikeActivity;
	/** Told when the bound BLE devices change (the BLE main screen while it is shown). */
	public Callback2 bleDevListener;
	/** Last insurance prompt fetched for the main screen. */
	public InsurancePrompt insurancePrompt;
	/** Weather of the current city, shown on the weather card. */
	public WeatherInfoModel weatherInfo;

	private Handler handler;
	private RequestHeaders requestHeaders;
	private AppExecutors executors;
	private ModeStore modeStore;
	private MessageSink messageSink;
	/** Binds waiting for their result (bike/checkbind), by bike id. */
	private final List<BindebModel> boundBikes = new ArrayList<>();
	/** Runtime polls of the stored bikes while logged in, by bike id. */
	private final Map<Integer, BoltTask> refreshTasks = new HashMap<>();
	private final Map<String, CityDistrictModel.DistrictModel> districts = new LinkedHashMap<>();
	private RepeatTask refreshTask;

	public static BoltApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		romName = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ? "miui"
				: "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) ? "huawei" : null;
		handler = new Handler(Looper.getMainLooper());
		LocalBroadcast.init(this);
		BaseInfoStorage.init(this);
		UserInfoStorage.init(this);
		requestHeaders = new RequestHeaders();
		requestHeaders.configure(this, BaseInfoStorage.getInstance().getEnvironment());
		NotificationHelper.createChannel(this);
		if (UserInfoStorage.getInstance().getToken() != null) {
			scheduleRefresh();
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/** Headers every request carries (user agent, test/release environment). */
	public RequestHeaders getRequestHeaders() {
		return requestHeaders;
	}

	/** Server settings; setEnvironment switches the request headers between test and release. */
	public AppConfig getServerConfig() {
		return AppConfig.getInstance();
	}

	/** Offline map downloads (pause/restart follow the network). */
	public OfflineMapTool getOfflineMapTool() {
		return OfflineMapTool.getInstance(this);
	}

	/** The user's security and alarm settings. */
	public SettingsManager getSettingsManager() {
		return SettingsManager.getInstance(this);
	}

	/** Where the push receivers hand on the messages the push SDKs deliver. */
	public MessageSink getMessageSink() {
		if (messageSink == null) {
			messageSink = new MessageSink(new WarnTool(this));
		}
		return messageSink;
	}

	/** Hands a push message (its JSON text) on to the app's warning handling. */
	public static class MessageSink {
		private final WarnTool warnTool;

		MessageSink(WarnTool warnTool) {
			this.warnTool = warnTool;
		}

		public void post(int action, String json) {
			try {
				warnTool.handleMessage(action, json);
			} catch (JSONException e) {
				BoltLogger.e("BoltApplication", e);
			}
		}

		public void add(int action, String json) {
			post(action, json);
		}
	}

	public ModeStore getModeStore() {
		if (modeStore == null) {
			modeStore = new ModeStore();
		}
		return modeStore;
	}

	public AppExecutors getExecutors() {
		if (executors == null) {
			executors = new AppExecutors(handler);
		}
		return executors;
	}

	// ---- user

	/** The logged-in user, or null. */
	public UserInfoModel getUserInfo() {
		return UserInfoStorage.getInstance().getUserInfo();
	}

	/**
	 * Text to show when the function (an AppfuncModel.FUNC_* key) is switched off for the user,
	 * or null when it may be used. Nothing is switched off while nobody is logged in.
	 */
	public String getFuncDisabledMessage(String funcKey) {
		UserInfoModel user = getUserInfo();
		if (user == null || user.funcEnable(funcKey)) {
			return null;
		}
		return user.getFuncDisabledInfo();
	}

	/**
	 * Starts the runtime polls of the stored bikes (after login). The bike list may still be on
	 * its way, so the set of polled bikes is brought in line with storage every refreshInterval.
	 */
	public void scheduleRefresh() {
		cancelRefresh();
		refreshTask = new RepeatTask(refreshInterval * 1000L) {
			@Override
			protected void onExecute(Context context, Runnable delayedRunner) {
				syncRefreshTasks();
				delayedRunner.run();
			}
		};
		refreshTask.attach(this, handler);
		refreshTask.start();
	}

	/** Stops every runtime poll (logout). */
	public void cancelRefresh() {
		if (refreshTask != null) {
			refreshTask.stop();
			refreshTask = null;
		}
		for (BoltTask task : refreshTasks.values()) {
			task.stop();
		}
		refreshTasks.clear();
	}

	private void syncRefreshTasks() {
		List<BikeInfoModel> bikes = UserInfoStorage.getInstance().getBikeList();
		List<Integer> ids = new ArrayList<>();
		if (bikes != null) {
			for (BikeInfoModel bike : bikes) {
				ids.add(bike.bike_id);
				if (!refreshTasks.containsKey(bike.bike_id)) {
					BoltTask task = new BoltTask(refreshInterval * 1000L, bike.bike_id);
					task.attach(this, handler);
					refreshTasks.put(bike.bike_id, task);
					task.start();
				}
			}
		}
		Iterator<Map.Entry<Integer, BoltTask>> it = refreshTasks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, BoltTask> entry = it.next();
			if (!ids.contains(entry.getKey())) {
				entry.getValue().stop();
				it.remove();
			}
		}
	}

	/** Brings the push registration in line with the push channel the user chose. */
	public void refreshPush() {
		PushHelper.syncPushState(this);
	}

	// ---- binds waiting for their result

	public void addBoundBike(BindebModel model) {
		removeBoundBike(getBoundBike(model.bike_id));
		boundBikes.add(model);
	}

	public void removeBoundBike(BindebModel model) {
		boundBikes.remove(model);
	}

	public BindebModel getBoundBike(int bikeId) {
		for (BindebModel model : boundBikes) {
			if (model.bike_id == bikeId) {
				return model;
			}
		}
		return null;
	}

	// ---- BLE locks

	/** The bound BLE devices, or null when there are none. */
	public List<BleDevModel> getBleDevices() {
		return AppStorage.getInstance(this).getBleDevs();
	}

	public boolean hasBoundBleDev() {
		List<BleDevModel> devs = getBleDevices();
		return devs != null && !devs.isEmpty();
	}

	public BleDevModel getCurrentBleDev() {
		AppStorage storage = AppStorage.getInstance(this);
		return storage.getBleDevByMac(storage.getCurrBleDev());
	}

	/** Makes the BLE device with this MAC address the current one. */
	public void setUserKey(String macAddress) {
		AppStorage.getInstance(this).setCurrBleDev(macAddress);
	}

	// ---- places

	/** Keeps a district that places were found in (PlaceLoader), by its code. */
	public void cacheDistrict(CityDistrictModel.DistrictModel district) {
		districts.put(district.adcode, district);
	}

	/**
	 * The kept districts of the city (or province) with this code, whose codes start with it
	 * once its trailing "00" pairs are dropped; null when none is kept.
	 */
	public CityDistrictModel getCachedDistricts(String adcode) {
		String prefix = adcode == null ? "" : adcode;
		while (prefix.length() > 2 && prefix.endsWith("00")) {
			prefix = prefix.substring(0, prefix.length() - 2);
		}
		List<CityDistrictModel.DistrictModel> found = new ArrayList<>();
		for (CityDistrictModel.DistrictModel d : districts.values()) {
			if (d.adcode != null && d.adcode.startsWith(prefix) && !d.adcode.equals(adcode)) {
				found.add(d);
			}
		}
		if (adcode == null || found.isEmpty()) {
			return null;
		}
		CityDistrictModel model = new CityDistrictModel();
		model.districts = found.toArray(new CityDistrictModel.DistrictModel[found.size()]);
		return model;
	}

	/**
	 * Threads for work off the main thread and for handing results back to it.
	 */
	public static class AppExecutors {
		private final ExecutorService background = Executors.newCachedThreadPool();
		private final Executor main;

		AppExecutors(final Handler handler) {
			main = new Executor() {
				@Override
				public void execute(Runnable command) {
					handler.post(command);
				}
			};
		}

		public Executor backgroundThread() {
			return background;
		}

		public Executor mainThread() {
			return main;
		}

		/** Listener callbacks run on the main thread. */
		public Executor callbackExecutor() {
			return main;
		}
	}
}
