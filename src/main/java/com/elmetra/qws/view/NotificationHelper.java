/*
 * Posts and cancels Android notifications through one shared instance built on the application
 * context. On Android O and later, createChannel must register the single high-importance channel
 * first, because every notification is built against that channel id. The grouped show overload
 * counts, per group, how often each computed id has been shown and adds that count to the title.
 * The simpler overload posts under the raw code with no counting. Both end in showNotification,
 * which posts by id, so a repeated id replaces the earlier notification.
 */
package com.elmetra.qws.view;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NotificationHelper {
	/** id最大值 */
	public static final int ID_MAX = Integer.MAX_VALUE;
	public static final int ID_MAX_MINUS_1 = Integer.MAX_VALUE - 1;
	public static final int ID_MAX_MINUS_2 = Integer.MAX_VALUE - 2;
	public static final int ID_MAX_MINUS_3 = Integer.MAX_VALUE - 3;

	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;

	public static final int CODE_6 = 6;

	/**
	 * Created lazily by getInstance and holds the application context, so no Activity is kept
	 * alive by it.
	 */
	private static NotificationHelper instance;
	private Context context;
	private NotificationManagerCompat notificationManager;
	private static String channelId = "nomorlNotification";
	public static final int CODE_5_ALT = 5;

	/**
	 * Does nothing below API 26, where channels don't exist; registering the same id again does
	 * not add a second channel.
	 */
	public static void createChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel(channelId, "即时提示通知", NotificationManager.IMPORTANCE_HIGH, context);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void createChannel(String id, String name, int importance, Context context) {
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * 记录同类通知数量使用
	 */
	private Map<String, Map<Integer, Integer>> notificationGroups;

	private NotificationHelper(Context context) {
		this.notificationGroups = new HashMap<>();
		this.context = context;
		this.notificationManager = NotificationManagerCompat.from(context);
	}

	/**
	 * Once the instance exists, the context passed on later calls is ignored.
	 */
	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (NotificationHelper.class) {
				if (instance == null) {
					instance = new NotificationHelper(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	/**
	 * Example: three calls with the same group and code all post under one id, titled "Title",
	 * "Title(2)" and "Title(3)", each replacing the last on screen. A null group is accepted;
	 * computeId then returns the code unchanged.
	 */
	public void show(String group, int code, int number, int iconResId, String ticker, String title, String text, PendingIntent contentIntent,
			PendingIntent deleteIntent) {
		Map<Integer, Integer> notifications;
		if (notificationGroups.containsKey(group)) {
			notifications = notificationGroups.get(group);
		} else {
			notifications = new HashMap<>();
			notificationGroups.put(group, notifications);
		}

		int id = computeId(group, code);
		int count = 1;
		if (notifications.containsKey(id)) {
			count = notifications.get(id) + 1;
			notifications.put(id, count);
		} else {
			notifications.put(id, count);
		}

		// count starts at 1, so the suffix appears from the second showing of an id onward.
		if (count != 0 && count != 1) {
			title = String.format(Locale.CHINA, "%s(%d)", title, count);
		}
		// Arguments follow showNotification's parameter order: 0 fills its number slot and
		// iconResId its smallIcon slot.
		showNotification(id, 0, number, iconResId, ticker, title, text, contentIntent, deleteIntent);
	}

	/**
	 * Uses code itself as the notification id, the title also as ticker, and no delete intent, and
	 * leaves the group counters untouched.
	 */
	public void show(int code, int iconResId, String title, String text, PendingIntent contentIntent) {
		showNotification(code, 0, iconResId, iconResId, title, title, text, contentIntent, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showNotification(int id, int number, int iconResId, int smallIcon, String ticker, String title, String text, PendingIntent contentIntent,
			PendingIntent deleteIntent) {
		// On API 26+ the channel must already exist through createChannel, or the system drops the
		// post; older versions ignore the channel id.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setAutoCancel(true);

		// 显示通知时间，通常是系统获取到的时间
		builder.setWhen(System.currentTimeMillis());
		builder.setNumber(number);
		builder.setTicker(ticker);
		// 设置通知图标
		builder.setSmallIcon(smallIcon);
		// 通知标题
		builder.setContentTitle(title);
		// 显示的内容
		builder.setContentText(text);

		builder.setDefaults(Notification.DEFAULT_ALL);

		// 点击事件
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}

		// 删除事件
		if (deleteIntent != null) {
			builder.setDeleteIntent(deleteIntent);
		}

		Notification notification = builder.build();
		notificationManager.notify(id, notification);
	}

	/**
	 * Only resets the counter, so the next show for this id starts again at 1; the notification
	 * stays on screen until cancel(int) is called with computeId(group, code).
	 */
	public void cancel(String group, int code) {
		if (notificationGroups.containsKey(group)) {
			Map<Integer, Integer> notifications = notificationGroups.get(group);
			notifications.remove(computeId(group, code));
		}
	}

	/**
	 * 清除某条通知
	 * 
	 * @param code
	 */
	public void cancel(int code) {
		notificationManager.cancel(code);
	}

	public void cancelAll() {
		notificationManager.cancelAll();
	}

	/**
	 * The sum wraps on int overflow, and distinct pairs can collide. For a group whose hashCode is
	 * 100, code 2 gives id 102, the same id as code 102 with a null group.
	 */
	public int computeId(String group, int code) {
		if (group == null) {
			return code;
		}

		return code + group.hashCode();
	}
}
