/*
 * Replays a recorded track point by point on a Handler timer. begin calls startPlayback, which
 * resets the index and reports the whole route with its first bearing. The first tick follows 500
 * ms later, then ticks repeat every 700 ms. Each tick advances by step and reports one point with
 * its time, until the last point ends playback. While follow is true, ticks keep rescheduling
 * without advancing. A listener must be set before playback starts.
 */
package com.elmetra.qws.contacts;

import android.content.Context;
import android.os.Handler;

import com.amap.api.maps.model.LatLng;
import com.elmetra.qws.model.location.HistoryTrackModel;

import java.util.Date;

/**
 * 轨迹回放
 * <p/>
 * 暂停/播放状态的控制.
 * 1.暂停的时候，可以控制，下一个显示第几个点；
 * 2.每个点都带有时间信息
 */
public class TrackPlayer {

    private HistoryTrackModel track;

    private boolean playing;
    private boolean follow;
    private int index;

    private int step = 1;

    private Handler handler;

    private Listener listener;

    private LatLng[] points;

    public interface Listener {
        /**
         * @param count   点的数量
         * @param bearing 度数, 0 东(右), 90 北(上), 180/-180 西(左), -90 南(下)
         */
        void onRouteReady(LatLng[] points, Date[] times, int count, float bearing);

        void onPointChanged(int index, LatLng point, String time);
    }

    public TrackPlayer(Context context, HistoryTrackModel track) {
        if (track != null) {
            this.track = track;
            // points stays null for a null track, so pointCount is 0 and playback never starts.
            this.points = track.toLatLng(context);
        }
        this.handler = new Handler();
        this.playing = false;
        this.follow = true;
    }

    private int pointCount() {
        return points == null ? 0 : points.length;
    }

    private boolean startPlayback() {
        if (pointCount() == 0) {
            playing = false;
            return false;
        }
        int count = pointCount();
        LatLng[] points = this.points;
        playing = true;
        index = 0;
        // No times are passed. A one-point track compares the point with itself, giving atan2(0,
        // 0) = 0.
        listener.onRouteReady(points, null, count, bearing(points[0], points[count == 1 ? 0 : 1]));
        return true;
    }

    /**
     * @return true if more data available for playback.
     */
    private boolean advance() {
        // index counts points already shown, so the point reported is index - 1. For example, 10
        // points with step 3 show indices 2, 5 and 8. Then 12 clamps to 10, shows 9 and ends
        // playback.
        index += step;

        boolean hasMore = true;
        if (index > points.length) {
            index = points.length;
            hasMore = false;
        }
        TrackPoint point = new TrackPoint(points[index-1], track.getTs(index - 1));
        listener.onPointChanged(index-1, point.point, point.time);
        if (!hasMore) {
            playing = false;
        }
        return hasMore;
    }

    private void tick() {
        // The check short-circuits: with follow true, advance is skipped and the timer keeps
        // running on the current point. advance returning false stops rescheduling.
        if (playing && (follow || advance())) {
            handler.postDelayed(stepRunnable, 700);
        }
    }

    private void begin() {
        if (startPlayback()) {
            handler.postDelayed(stepRunnable, 500);
        }
    }

    public void stop() {
        playing = false;
        // Only stops the timer. index is kept, but a later begin resets it to 0.
        handler.removeCallbacks(stepRunnable);
    }

    public void enableFollow() {
        follow = true;

    }

    public void disableFollow() {
        follow = false;
        if (!playing)  {
            // startPlayback sets playing again, or clears it for an empty track.
            playing = true;
            begin();
        }
    }

    public void setStep(int s) {
        // Values below 1 become 1, so every tick moves at least one point.
        if (s < 1) {
            this.step = 1;
        } else {
            this.step = s;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Sets the number of points counted as shown, so the next advance reports index + step - 1.
     */
    public void setIndex(int i) {
        this.index = i;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * A flat angle from raw degree differences, measured counterclockwise from east. A point due
     * north gives 90, and one due west gives 180.
     */
    private float bearing(LatLng p1, LatLng p2) {
        double dLon = (p2.longitude - p1.longitude);
        double dLat = (p2.latitude - p1.latitude);
        return (float) Math.toDegrees(Math.atan2(dLat, dLon));
    }

    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public HistoryTrackModel getTrack() {
        return track;
    }

    private class TrackPoint {
        LatLng point;
        String time;

        public TrackPoint(LatLng p, String  t) {
            this.point = p;
            this.time = t;
        }
    }
}
