/*
 * Shows a warning window for each error code and device pair, with a looping alarm sound and a
 * repeating ripple animation. showWarning is the entry point: it stores a placeholder in the
 * static instances map and starts the activity, onCreate replaces the placeholder with the window
 * itself, and finish removes the entry. All windows share one static MediaPlayer and the openCount
 * tally, and the player is released when the last counted window finishes. Each window rings for
 * ringDuration seconds from its ringStartTime, or without limit when the setting is -1. A delayed
 * stopRingTask pauses the player only if no other window is still within its ring time.
 */
package com.elmetra.qws.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.CircleView;
import com.elmetra.qws.view.ScoreColorLayout;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WarningActivity extends BaseFragmentActivity implements View.OnClickListener, ActivityCallback {

    /**
     * Keyed by buildKey. Holds either a live window or an EmptyWarning placeholder for a window
     * that has been started but not yet created. It is static, so every window and showWarning see
     * the same entries.
     */
    private static Map<String, ActivityCallback> instances = new HashMap<>();

    /**
     * Incremented in onCreate and decremented in finish, or in onDestroy for a window being
     * recreated. The shared player is released only when this count drops to zero or below.
     */
    private static int openCount = 0;

    /**
     * The warning this window shows, read from the "param" extra. Its key finds this window's
     * entry in instances.
     */
    WarnTool.WarnInfo warning;

    private Button navButton;

    /**
     * Ripple radius in pixels, converted from 80 dp in onCreate. It is also added to the circle
     * view's left and top to get the ripple centre.
     */
    int radius;

    /**
     * Ripple centre, computed in onResume after layout. Both are zero until then.
     */
    int centerX, centerY;

    /**
     * Drives the repeating ripple. It is cancelled in onPause and replaced on each startScoreTimer
     * call.
     */
    Timer timer;

    private ScoreColorLayout scoreLayout;

    private CircleView circleView;

    private TextView titleView;

    private TextView warningText;

    /**
     * Icon resource from the "param_img" extra. A value of -1 makes updateView leave the title,
     * text, icon and colours unset.
     */
    int imageResId;

    private ImageView iconView;

    /**
     * Wall-clock milliseconds at which this window's ringing began. It is kept across recreation
     * through the saved state, so the countdown continues instead of restarting.
     */
    long ringStartTime;

    /**
     * Ring length in seconds, read from AppStorage. A value of -1 means no time limit, and
     * isRinging then reports true.
     */
    int ringDuration;

    /**
     * Set false in onResume and true in onPause. isPaused reports it.
     */
    boolean paused = false;

    /**
     * One player shared by all windows, so a stop or release from one window affects the sound for
     * every other.
     */
    private static MediaPlayer player;

    /**
     * 处理退出登录播送，如果用户退出，则关闭消息窗口
     */
    private LocalBroadcast.OnEvent logoutReceiver = new LocalBroadcast.OnEvent() {

        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if("action_logout".equals(action)){
                // The check keeps finish from running again on a window that is already finishing,
                // which would decrement openCount a second time.
                if(!isFinishing()){
                    finish();
                }
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"action_logout"};
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the display on while the warning is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_warning);

        titleView = (TextView) findViewById(R.id.tvWarnTitle);

        circleView = (CircleView) findViewById(R.id.circleView);

        scoreLayout = (ScoreColorLayout) findViewById(R.id.layout);

        warningText = (TextView) findViewById(R.id.tvWarning);

        iconView = (ImageView) findViewById(R.id.ivWarn);

        navButton = (Button) findViewById(R.id.btnNav);

        findViewById(R.id.btnClose).setOnClickListener(this);

        navButton.setOnClickListener(this);

        warning = (WarnTool.WarnInfo) getIntent().getSerializableExtra("param");

        imageResId = getIntent().getIntExtra("param_img",-1);

        radius = DensityUtil.getInstance(this.context).dp2px(80.0F);

        scoreLayout.setStep(DensityUtil.getInstance(this).dp2px(2.0F));

        if (instances == null) {
            instances = new HashMap<>();
        }

        // Replaces the placeholder that showWarning stored. This must come before updateView,
        // which finishes any window whose key is absent from the map.
        instances.put(buildKey(warning), this);

        updateView(warning, imageResId);

        openCount++;

        ringDuration = AppStorage.getInstance(context).getRingDuration();

        Log.d("WarnActivity", "" + ringDuration);

        // A recreated window restores its start time, so the remaining ring time is measured from
        // its first creation. A missing key restores 0, which makes any finite duration count as
        // already used up.
        if (savedInstanceState != null) {
            ringStartTime = savedInstanceState.getLong("ringStartTime", 0);
        } else {
            ringStartTime = System.currentTimeMillis();
        }

        // Registered here and unregistered in onDestroy.
        LocalBroadcast.getInstance().register(logoutReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the window is recreated.
        outState.putLong("ringStartTime", ringStartTime);
    }

    /**
     * Concatenates the error code and device id with no separator; for example, code "08" and
     * device "A1" give "08A1". A null info throws NullPointerException.
     */
    public static String buildKey(WarnTool.WarnInfo info) {
        return info.getErrCode() + info.getDevId();
    }

    /**
     * 根据设备ID和告警Code的组合来判断每个告警消息是否需要弹出
     */
    public static synchronized void showWarning(Context context, WarnTool.WarnInfo info, int imageResId) {
        if (info == null) {
            return;
        }

        if (instances == null) {
            instances = new HashMap<>();
        }

        String key = buildKey(info);

        ActivityCallback callback = instances.get(key);
        // No entry yet: a placeholder is stored so that a repeat call arriving before onCreate
        // does not start a second window, and then the window is started.
        if (callback == null) {
            instances.put(key, new EmptyWarning());
            startWarningActivity(context, info, imageResId);
        } else if (callback instanceof EmptyWarning) {
            // A window for this key was started but has not registered itself yet. The repeat call
            // only drops the placeholder and starts nothing, and the window's onCreate puts its
            // own entry back.
            instances.remove(key);
        } else {
            // A live window exists. Closing it finishes it and removes its entry, and a fresh
            // window is started with the new info; that window's onCreate registers it under the
            // same key.
            callback.close();
            startWarningActivity(context, info, imageResId);
        }
    }

    /**
     * The "param" and "param_img" extras are what onCreate reads. FLAG_ACTIVITY_NEW_TASK lets the
     * start work from a context that is not an activity.
     */
    private static void startWarningActivity(Context context, WarnTool.WarnInfo info, int imageResId) {
        Intent intent = new Intent(context, WarningActivity.class);
        intent.putExtra("param", info);
        intent.putExtra("param_img", imageResId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Each live window's close finishes it. Placeholders ignore the call.
     */
    public static void dismissAll() {
        if (instances != null) {
            try {
                // A copy of the keys, because each close removes its window's entry.
                for (String key : new ArrayList<>(instances.keySet())) {
                    ActivityCallback callback = instances.get(key);
                    if (callback != null) {
                        callback.close();
                    }
                }

            } catch (Exception e) {
                // An exception from any close is printed and ends the loop, so the remaining
                // windows stay open.
                e.printStackTrace();
            }
        }
    }


    private void startScoreTimer() {
        // Any earlier timer is cancelled first, so only one ripple schedule runs per window.
        if (timer != null) {
            timer.cancel();
        }

        // The Handler binds to the calling thread, which is the main thread when onResume's posted
        // runnable calls this. addRipple therefore runs there and not on the Timer's background
        // thread.
        final Handler scoreHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                scoreLayout.addRipple(centerX, centerY, radius);
                return true;
            }
        });
        timer = new Timer();
        // The first ripple comes at once, then one every 2000 ms until the timer is cancelled.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                scoreHandler.sendEmptyMessage(0);
            }
        }, 0, 2000);
    }

    /**
     * Finishes the window when its key is no longer in instances. Otherwise it sets the button
     * text and, only when an icon is given, the title, description, icon and a colour chosen by
     * error code; the first matching branch wins.
     */
    private void updateView(WarnTool.WarnInfo info, int imageResId) {
        if (instances == null) {
            instances = new HashMap<>();
        }
        if (!instances.containsKey(buildKey(info))) {
            finish();
            return;
        }

        if (info.isCode07()) {
            navButton.setText("立即检测");
        } else {
            navButton.setText("查看详情");
        }

        if (info.isCode98()) {
            // This background is applied even when imageResId is -1.
            navButton.setBackgroundResource(R.drawable.btn_bg_yellow2);
        }

        if (imageResId != -1) {
            titleView.setText(info.getCustTitle());
            warningText.setText(info.getCustDesc());
            iconView.setImageResource(imageResId);
            if (info.isCode01()) {
                circleView.setColor(Color.parseColor("#f4a647"));
                scoreLayout.setCircleColor(Color.parseColor("#f4a647"));
            } else if (info.isCode04Or05()) {
                circleView.setColor(Color.parseColor("#5da7dc"));
                scoreLayout.setCircleColor(Color.parseColor("#5da7dc"));
            } else if (info.isCode06()) {
                circleView.setColor(Color.parseColor("#9acb68"));
                scoreLayout.setCircleColor(Color.parseColor("#9acb68"));
            } else if (info.isCode02Or03()) {
                circleView.setColor(Color.parseColor("#ee7f6f"));
                scoreLayout.setCircleColor(Color.parseColor("#ee7f6f"));
            } else if (info.isCode08Or19()) {
                circleView.setColor(Color.parseColor("#dc6054"));
                scoreLayout.setCircleColor(Color.parseColor("#dc6054"));
            } else if (info.isCode07() || info.isCode09()) {
                circleView.setColor(Color.parseColor("#61bb76"));
                scoreLayout.setCircleColor(Color.parseColor("#61bb76"));
            } else if ("11".equals(info.getErrCode())) {
                circleView.setColor(Color.parseColor("#FF7950"));
                scoreLayout.setCircleColor(Color.parseColor("#FF7950"));
            } else if ("12".equals(info.getErrCode())) {
                circleView.setColor(Color.parseColor("#FF871A"));
                scoreLayout.setCircleColor(Color.parseColor("#FF871A"));
            } else if ("15".equals(info.getErrCode())) {
                circleView.setColor(Color.parseColor("#E71F17"));
                scoreLayout.setCircleColor(Color.parseColor("#E71F17"));
            } else if ("98".equals(info.getErrCode())) {
                // Code "98" records a successful app test and cancels the alarm set with
                // app.pendingIntent, so that alarm does not fire.
                AppStorage.getInstance(context).markAppTestSuccess();

                if(app.pendingIntent!= null) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(app.pendingIntent);
                }

                // With zero margins, no circle and no close button, the navigation button is the
                // only on-screen way out; for "98" it opens AppTestActivity.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                params.setMargins(0,0,0,0);
                iconView.setLayoutParams(params);

                circleView.setVisibility(View.GONE);

                scoreLayout.setCircleColor(Color.parseColor("#FF9C00"));

                findViewById(R.id.btnClose).setVisibility(View.GONE);

                navButton.setText("按下终止报警");

            } else {
                // Codes that match no branch get the same green as 07 and 09.
                circleView.setColor(Color.parseColor("#61bb76"));
                scoreLayout.setCircleColor(Color.parseColor("#61bb76"));
            }
        }

    }

    /**
     * The first call creates the shared looping player and registers a listener that starts it
     * once prepared. Later calls restart the existing player. An IllegalStateException from start
     * is printed and otherwise ignored, and if create returns null nothing plays.
     */
    private void startRing() {
        if (player == null) {
            player = MediaPlayer.create(this.context, R.raw.v_warn);
            if (player != null) {
                player.setLooping(true);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        try {
                            player.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            try {
                player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses playback but keeps the player, so startRing can start it again. releaseRing frees it
     * and clears the field, so the next startRing creates a new one.
     */
    private void stopRing() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Frees the shared player and clears the field. finish calls it when openCount reaches zero,
     * and onResume calls it when this window's ring time has already run out.
     */
    private void releaseRing() {
        if (player != null) {
            player.release();
            player = null;
        }
    }


    /**
     * Runnables posted here, such as stopRingTask, run directly and do not reach handleMessage.
     * Only plain messages add a ripple.
     */
    final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            scoreLayout.addRipple(centerX, centerY, radius);
            return false;
        }
    });

    /**
     * Posted by onResume to run when this window's ring time ends.
     */
    Runnable stopRingTask = new Runnable() {

        @Override
        public void run() {
            // The player is shared: it stops only once no other window is within its ring time.
            for (ActivityCallback callback : instances.values()) {
                if (callback != WarningActivity.this && callback.isRinging()) {
                    return;
                }
            }
            stopRing();
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both buttons first mark the message read and update the unread count.
        syncUserData();

        DeviceInfoModel main_device = null;

        if (id == R.id.btnClose) {

            BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(warning.getBikeId());

            if (bikeInfo != null) {
                main_device = bikeInfo.getMainDevice();
            }

            // The server is asked to suppress repeat pushes only when the bike's main device has a
            // positive ignore_notify_time. The response is not used.
            if (main_device != null && main_device.security != null && main_device.security.ignore_notify_time > 0) {

                HttpMethods.getInstance(context).ignoreSamePush(warning.getBikeId(), warning.getErrCodeWithAddVal(), new HttpListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onResult(String content) {

                    }
                });
            }

            // 关闭 08 告警时通知服务器忽略
            if("08".equals(warning.getErrCode())) {
                BikeInfoModel bikeInfo2 = UserInfoStorage.getInstance().getBikeInfo(warning.getBikeId());
                if (bikeInfo2 != null) {
                    DeviceInfoModel main_device2 = bikeInfo2.getMainDevice();
                    if (main_device2 != null) {
                        // The result is ignored, and finish below runs without waiting for the
                        // request.
                        HttpMethods.getInstance(context).ignoreOrFind(bikeInfo2.bike_id, main_device2.device_id,
                                "ignore", new HttpListener() {
                                    @Override
                                    public void onPrepare() {

                                    }

                                    @Override
                                    public void onResult(String content) {

                                    }
                                });
                    }
                }
            }

            finish();

        } else if (id == R.id.btnNav) {

            String code = warning.getErrCode();

            BikeInfoModel bikeInfo = UserInfoStorage.getInstance().getBikeInfo(warning.getBikeId());

            // The "find" request is sent only for code "08" with a known bike that has a main
            // device.
            if (bikeInfo != null && "08".equals(code)) {

                if (bikeInfo != null) {
                    main_device = bikeInfo.getMainDevice();
                }

                if (main_device != null) {
                    HttpMethods.getInstance(context).ignoreOrFind(bikeInfo.bike_id, main_device.device_id,
                            "find", new HttpListener() {
                                @Override
                                public void onPrepare() {

                                }

                                @Override
                                public void onResult(String content) {

                                }
                            });
                }
            }

            // Code "98" opens the app test screen even without a bike. Any other code is
            // dispatched only when the bike is known.
            if("98".equals(code)) {
                AppTestActivity.start(context, "action_app_test");
            } else if(bikeInfo != null) {
                NotifyReceiveActivity.dispatchNotify(context, warning);
            }

            finish();
        }
    }

    /**
     * Marks this warning's message read, decrements the stored unread count and broadcasts the new
     * count. Nothing happens without a logged-in user, and any exception is printed so the click
     * still proceeds.
     */
    private void syncUserData() {
        try {
            UserInfoModel userInfo = UserInfoStorage.getInstance().getUserInfo();
            if (userInfo != null) {
                new MessageDao(context).markReadById(warning.msgId);
                AppStorage.getInstance(context).decrementNewMessages(userInfo.getUser_info().getUser_id());
                LocalBroadcast.getInstance().sendWithParam("action_message", new MessageEvent(AppStorage.getInstance(context).getNewMessages(userInfo.getUser_info().getUser_id()), null));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        if (ringDuration == -1) { // 长鸣
            startRing();
        } else {
            // Remaining time in milliseconds. For example, ringDuration 30 and a start 12000 ms
            // ago give 30000 - 12000 = 18000, so the ring starts and stopRingTask is posted for
            // 18000 ms later.
            long leftMillis = ringDuration * 1000 - System.currentTimeMillis() + ringStartTime;
            if (leftMillis > 0) {
                startRing();
                handler.postDelayed(stopRingTask, leftMillis);
            } else {
                // The time is already used up, so the shared player is paused and released.
                stopRing();
                releaseRing();
            }
        }


        // Posted so it runs after layout, when the circle view's position is known.
        scoreLayout.post(new Runnable() {
            @Override
            public void run() {
                centerX = ViewUtils.getViewLeft(circleView) + radius;
                centerY = ViewUtils.getViewTop(circleView) + radius;
                startScoreTimer();
            }
        });
    }

    @Override
    public boolean isRinging() {
        if (this.ringDuration == -1) {
            return true;
        }
        // Same remaining-time formula as onResume, so stopRingTask and onPause agree with the ring
        // scheduling.
        long leftMillis = this.ringDuration * 1000 - System.currentTimeMillis() + ringStartTime;
        return leftMillis > 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 当所有告警都响完了之后才去掉媒体的停止队列
        boolean isAllPaused = true;
        // Every entry is asked, including this window and any placeholders, and placeholders
        // answer false. The pending stop is dropped only when no entry is still within its ring
        // time.
        for (String key : instances.keySet()) {
            ActivityCallback callback = instances.get(key);
            if (callback.isRinging()) {
                isAllPaused = false;
            }
        }
        if (isAllPaused) {
            handler.removeCallbacks(stopRingTask);
        }
        // Only the flag and the ripple timer change here; the sound keeps playing.
        paused = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance().unregister(logoutReceiver);
        // A window recreated by a configuration change is not finished, and its new one counts again.
        if (isChangingConfigurations()) {
            openCount--;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The pending stop is dropped so it cannot run after this window is gone.
        handler.removeCallbacks(stopRingTask);
        if (instances != null) {
            // Removing the entry lets a later showWarning for the same key start a new window.
            instances.remove(buildKey(warning));
        }
        openCount--;
        // While other counted windows remain, the player is kept for them.
        if (openCount <= 0) {
            releaseRing();
        }
    }


    @Override
    public void update(WarnTool.WarnInfo info, int imageResId) {
        updateView(info, imageResId);
    }

    @Override
    public void close() {
        // Called by showWarning and dismissAll. Going through finish keeps the map entry and
        // openCount up to date.
        finish();
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
