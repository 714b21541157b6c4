/*
 * Hosts a stack of WarnFragment panels in one activity, one per warning intent, and plays a
 * looping alarm owned by this activity. Each intent, at creation or through onNewIntent, adds a
 * fragment and then removes the first fragment that findFragment matches by error code and device
 * key. Back removes the newest fragment. scheduleAutoStop restarts the ring and posts a stop after
 * the given seconds, and the saved start time lets a recreated activity resume the remaining time.
 * The player is released in onDestroy.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.fragment.WarnFragment;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.submarine.R;

import java.io.IOException;
import java.util.List;

public class WarningActivity2 extends BaseFragmentActivity {

    /**
     * 铃声开始播放的时间
     */
    long ringStartTime;

    /**
     * 铃声响铃持续时间，-1代表一直响到手动停止
     */
    int ringDuration;

    private MediaPlayer player;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_warning2);

        handler = new Handler();

        ringDuration = AppStorage.getInstance(context).getRingDuration();


        // Only a recreated activity restores the timing here; a fresh one schedules it through
        // showWarningFragment.
        if(savedInstanceState != null) {
            ringStartTime = savedInstanceState.getLong("ringStartTime", 0);
            if (ringDuration == -1) { // 长鸣
                scheduleAutoStop(ringDuration);
            } else {
                // Despite its name this holds seconds: ringDuration 30 with 12500 ms elapsed gives
                // 30 - 12 = 18 seconds left. Nothing is scheduled once the time is used up.
                int leftMillis = (int) (ringDuration - (System.currentTimeMillis() - ringStartTime) / 1000);
                if (leftMillis > 0) {
                    scheduleAutoStop(leftMillis);
                }
            }
        }

        // On recreation isNewIntent is false, so the ring timing is not restarted.
        showWarningFragment(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showWarningFragment(intent, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ringStartTime",ringStartTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRing();
    }

    /**
     * Each call adds a new fragment built from the intent extras. A new intent, or the first one
     * of a fresh activity, also restarts the ring timing.
     */
    public void showWarningFragment(Intent intent, boolean isNewIntent) {
        WarnTool.WarnInfo info = (WarnTool.WarnInfo) intent.getSerializableExtra("param");
        int imageResId = intent.getIntExtra("param_img", -1);

        Bundle bundle = new Bundle();
        bundle.putSerializable("param",info);
        bundle.putInt("param_img",imageResId);

        WarnFragment fragment = new WarnFragment();
        fragment.setArguments(bundle);
        addFragment(R.id.layout,fragment,false, false);

        if (isNewIntent) {
            scheduleAutoStop(ringDuration);
        }

        Fragment fm;
        // findFragment returns the first fragment, in manager order, whose key matches.
        if ((fm = findFragment(info)) != null) {
            removeFragment(fm);
        }

    }

    public static String buildKey(WarnTool.WarnInfo info) {
        // A null info gives the empty key, so null infos match each other.
        if (info == null) return "";
        return info.getErrCode() + info.getDevId();
    }

    public Fragment findFragment(WarnTool.WarnInfo info) {

        List<Fragment> fragments = fragmentManager.getFragments();

        if(fragments != null) {
            for(Fragment fragment : fragments) {
                // Assumes every fragment is a WarnFragment; any other kind throws
                // ClassCastException.
                WarnFragment fm = (WarnFragment) fragment;
                if(buildKey(info).equals(buildKey(fm.getInfo()))) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = fragmentManager.getFragments();
        // Removes the newest fragment. Back leaves the activity only when there are no fragments.
        if(fragments != null && fragments.size() >= 1) {
            Fragment fragment = fragments.get(fragments.size() - 1);
            removeFragment(fragment);
        } else {
            super.onBackPressed();
        }
    }


    private Runnable stopRingTask = new Runnable() {

        @Override
        public void run() {
            stopRing();
        }
    };

    /**
     * 关闭铃声任务
     */
    public void scheduleAutoStop(int ringLength) {
        // Cancelling first means only the latest schedule stops the ring.
        handler.removeCallbacks(stopRingTask);
        if (ringLength != -1) {
            handler.postDelayed(stopRingTask, ringLength * 1000);
            // Backdates the start by the part of ringDuration already used. With ringDuration 30
            // and ringLength 18, the start becomes now minus 12000 ms, so a saved state yields 18
            // seconds again.
            ringStartTime = System.currentTimeMillis() - (ringDuration - ringLength) * 1000L;
        } else {
            // A value of -1 marks no time limit; onCreate then takes the -1 branch of
            // ringDuration.
            ringStartTime = -1;
        }

        startRing();
    }

    private void startRing() {
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.v_warn);
            if (player != null) {
                player.setLooping(true);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        player.start();
                    }
                });
                player.start();
            }
        } else if (!player.isPlaying()) {
            // After stop the player must be prepared again before start. If prepare fails, the
            // ring stays silent.
            try {
                player.prepare();
            } catch (IOException e) {
                return;
            }
            player.start();
        }
    }

    private void stopRing() {
        if (player != null) {
            // Uses stop rather than pause, which is why startRing prepares the player again.
            player.stop();
        }
    }

    private void releaseRing() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
