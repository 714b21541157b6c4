package com.elmetra.scoreboard;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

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
	/** "miui" or "huawei" when the phone's ROM has its own push, else null. */
	public String romName;
	public String pushVendor;
	public Map<String, Boolean> flags = new HashMap<>();
	public Map<String, Boolean> bleLockStates = new HashMap<>();
	public PendingIntent pendingIntent;
	public PendingIntent alarmIntent;
	public PendingIntent pendingFunc;
	/** The main screen's current fragment; non-null while the main screen lives. */
	public Fragment currentFragment;
	public Activity addBikeActivity;

	private Handler handler;

	public static BoltApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
	}

	public Handler getHandler() {
		return handler;
	}
}
