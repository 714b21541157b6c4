/*
 * Turns an unauthenticated state or a forced logout into one logout followed by one navigation.
 * Static counters make sure that, until reset() is called, only the first login() opens the main
 * screen. They also make sure only the first of showNotice/showKickNotice opens the warning
 * screen, because those two share transCount. Every navigating path first runs logoutAll, which
 * clears the stored user, broadcasts "action_logout", cancels notifications and warning screens,
 * and stops the application's refresh. An instance also builds a login prompt dialog whose
 * positive button calls login().
 */
package com.elmetra.qws.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.activity.TransActivity;
import com.elmetra.qws.activity.WarningActivity;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.NotificationHelper;
import com.elmetra.submarine.R;

public class LoginManager implements DialogInterface.OnClickListener {
	private Activity activity;
	/**
	 * Counts warning-screen requests since the last reset(); shared by showNotice and
	 * showKickNotice.
	 */
	private static int transCount;
	private static int mainCount;

	public CustomDialog show(Activity oldMainUI) {
		this.activity = oldMainUI;
		// Returns the prompt without showing it; both buttons report to this object's onClick.
		return new CustomDialog.Builder(oldMainUI).setTitle("登录").setMessage("您尚未登录，请登录后再试！").setNegativeButton("取消", this).setPositiveButton("登录", this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// CustomDialog passes the clicked button's view id as "which", so this is compared with
		// R.id.btnPositive. Cancel does nothing beyond the dialog's own dismissal.
		if (which == R.id.btnPositive) {
			LoginManager.login(activity);
		}
	}

	public static synchronized void login(Context context) {
		login(context, null);
	}

	// Only the first call until reset() logs out and opens the next screen
	public static synchronized void login(Context context, String s) {
		if (mainCount == 0){
			logoutAll(context);
			MainActivity.startMain(context, s);
		}
		mainCount++;
	}

	public static synchronized void showNotice(Context context, WarnTool.WarnInfo alarm) {
		if (transCount == 0) {
			logoutAll(context);
			TransActivity.startWarn(context, alarm);
		}
		transCount++;
	}

	public static synchronized void showKickNotice(Context context, String desc) {
		if (transCount == 0) {
			logoutAll(context);
			if (desc != null && desc.contains("|")) {
				// The split limit of -1 keeps trailing empty parts, so "Title|" gives ["Title",
				// ""]. Only the first two parts are used: "A|B|C" shows title "A" with body "B".
				String[] parts = desc.split("[|]", -1);
				TransActivity.startWarn(context, new WarnTool.WarnInfo(parts[0], parts[1]));
			} else {
				TransActivity.startWarn(context, new WarnTool.WarnInfo("登录提示", "当前帐号在其他设备上登录。若非本人操作，您的登录密码可能已经泄露，请及时修改密码。"));
			}
		}
		transCount++;
	}

	private static void logoutAll(Context context) {
		UserInfoStorage.getInstance().logout();
		LocalBroadcast.getInstance().send("action_logout");
		NotificationHelper.getInstance(context).cancelAll();
		WarningActivity.dismissAll();
		((BoltApplication) context.getApplicationContext()).cancelRefresh();
	}

	/**
	 * Lets the next login or notice call act again.
	 */
	public static void reset() {
		LoginManager.transCount = 0;
		LoginManager.mainCount = 0;
	}

}
