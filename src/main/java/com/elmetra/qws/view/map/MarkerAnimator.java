/*
 * Moves one AMap marker along a track, one straight tween per segment, and splits the total run
 * time among segments in proportion to their length. setTrack puts the marker on the first point
 * and queues the remaining points with their segment distances. startMove then runs steps: each
 * step takes one point and one distance, starts a TranslateAnimation, and sets a Timer to run the
 * next step after that segment's share of time. The queues, remaining distance and index are
 * shared by the step thread, timer threads, stopMove and seekTo. move, stopMove and seekTo hold
 * lock while touching them.
 */
package com.elmetra.qws.view.map;

import android.view.animation.LinearInterpolator;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MarkerAnimator {

    /**
     * The time for the whole track, not per segment.
     */
    private long durationMs = 10000;
    /**
     * Points not yet reached. After setTrack with n points it holds n - 1, matching
     * segmentDistances one for one.
     */
    private LinkedList<LatLng> pendingPoints = new LinkedList<>();
    /**
     * Length in metres of each remaining segment; the head entry ends at the head of
     * pendingPoints.
     */
    private LinkedList<Double> segmentDistances = new LinkedList<>();

    private double totalDistance = (double)0;
    private double remainingDistance = (double)0;
    private Marker marker;

    private AMap map;
    private TranslateAnimation moveAnimation;
    private List<LatLng> trackPoints;
    /**
     * Steps taken so far. It is sent to the progress listener, and seekTo compares it with track
     * positions.
     */
    private int index = 0;
    private BitmapDescriptor icon;
    /**
     * Set when the marker was created with no icon. applyPendingIcon clears it once an icon exists
     * and setTrack runs again.
     */
    private boolean pendingIcon = false;
    private ProgressListener progressListener;
    private LatLng secondLastPoint;
    private LatLng lastPoint = null;

    private Thread moveThread = null;
    private Timer moveTimer = null;

    volatile boolean stopped = false;
    private Object lock = new Object();

    public MarkerAnimator(AMap map) {
        this.map = map;
        this.marker = null;
    }

    /**
     * A null point is ignored. A single point gives no segments, so the marker is placed and
     * startMove then returns at once.
     */
    public void setSinglePoint(LatLng point) {
        if (point != null) {
            List<LatLng> trackPoints = new ArrayList<>();
            trackPoints.add(point);
            setTrack(trackPoints);
        }
    }

    public void setTrack(List<LatLng> trackPoints) {

        this.trackPoints = trackPoints;

        this.pendingPoints.clear();
        for (LatLng point : trackPoints) {
            this.pendingPoints.add(point);
        }

        // These are only updated for two or more points; snapToLast relies on them.
        if (trackPoints.size() > 1) {
            this.lastPoint = trackPoints.get(trackPoints.size()-1);
            this.secondLastPoint = trackPoints.get(trackPoints.size()-2);
        }

        segmentDistances.clear();
        totalDistance = (double)0;
        // Distances in metres. Points with legs of 300 m and 100 m give a total of 400.
        for (int i = 0; i < trackPoints.size() - 1; i++) {
            LatLng p1 = trackPoints.get(i);
            LatLng p2 = trackPoints.get(i + 1);
            double distance = AMapUtils.calculateLineDistance(p1, p2);
            segmentDistances.add(distance);
            totalDistance += distance;
        }
        remainingDistance = totalDistance;

        // The first point is removed because the marker starts there. An empty list makes
        // removeFirst throw NoSuchElementException.
        LatLng firstPt = pendingPoints.removeFirst();
        if (marker != null) {
            marker.setPosition(firstPt);
            applyPendingIcon();
        } else {
            // Without an icon, the marker is created with none, and the flag lets a later setTrack
            // apply it.
            if (icon == null) {
                pendingIcon = true;
            }
            this.marker = map.addMarker(new MarkerOptions()
                    .belowMaskLayer(true)
                    .position(firstPt)
                    .icon(icon)
                    .title("")
                    .anchor(0.5f, 0.5f));
        }
    }

    private void applyPendingIcon() {
        if (pendingIcon) {
            if (icon == null) {
                pendingIcon = true;
            } else {
                marker.setIcon(icon);
                pendingIcon = false;
            }
        }
    }

    public void setDurationSeconds(int seconds) {
        // The seconds are multiplied as an int before being stored in the long field.
        this.durationMs = seconds * 1000;
    }

    public void startMove() {
        // Nothing is left to animate once only the start point has been removed.
        if (this.pendingPoints.size() < 1) {
            return;
        }

        index = 0;
        stopped = false;

        if (moveThread != null) {
            // The earlier thread is interrupted; move checks Thread.interrupted before starting
            // its tween.
            moveThread.interrupt();
        }

        moveThread = new Thread(new Runnable() {
            @Override
            public void run() {

                move();
            }

            private void move() {
                synchronized (lock) {
                    try {
                        if (stopped) {
                            return;
                        }
                        if (pendingPoints.size() < 1) {
                            snapToLast();
                            return;
                        }

                        double dist = segmentDistances.poll();
                        // Each segment gets time in proportion to its length. With legs of 300 m
                        // and 100 m out of 400 and 10000 ms, the steps last 7500 ms and 2500 ms.
                        long timeMs = (long) (durationMs * (dist / totalDistance));

                        // The segment is subtracted before its tween runs, so the value passed on
                        // is what will remain when this tween ends. It is clamped at zero.
                        remainingDistance -= dist;
                        if (progressListener != null) {
                            if (remainingDistance < 0) {
                                remainingDistance = 0;
                            }
                            progressListener.onProgress(index, remainingDistance);
                        }

                        LatLng startPosition = marker.getPosition();
                        LatLng endPosition = pendingPoints.poll();

                        if (moveTimer != null) {
                            moveTimer.cancel();
                        }
                        // Each step replaces the timer. The task runs on the timer's own thread,
                        // and move there takes lock again.
                        moveTimer = new Timer();
                        moveTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                if (pendingPoints.size() > 0) {
                                    index++;
                                    move();
                                } else {
                                    snapToLast();
                                }
                            }
                        }, timeMs);

                        float rotateAngle = bearingBetween(startPosition, endPosition);
                        // Converts the path angle from bearingBetween to the marker's rotation and
                        // adds the camera bearing, so the icon keeps facing along the path when
                        // the map is rotated.
                        marker.setRotateAngle(360 - rotateAngle + map.getCameraPosition().bearing);

                        moveAnimation = new TranslateAnimation(endPosition);
                        moveAnimation.setInterpolator(new LinearInterpolator());
                        moveAnimation.setDuration(timeMs);
                        // The last check before the tween starts; Thread.interrupted also clears
                        // the interrupt flag.
                        if (stopped || Thread.interrupted()) {
                            marker.setAnimation((Animation) null);
                        } else {
                            marker.setAnimation(moveAnimation);
                            marker.startAnimation();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        moveThread.start();
    }

    private void snapToLast() {
        // Places the marker on the final point, facing along the last segment.
        float rotateAngle = bearingBetween(this.secondLastPoint, this.lastPoint);
        marker.setRotateAngle(360 - rotateAngle + map.getCameraPosition().bearing);
        marker.setPosition(lastPoint);
    }

    /**
     * Gives a planar angle in degrees between -180 and 180 from raw coordinates. The longitude
     * difference is the y axis and the latitude difference the x axis, so a point due east gives
     * 90.
     */
    private float bearingBetween(LatLng p1, LatLng p2) {
        double x1 = p1.latitude;
        double y1 = p1.longitude;
        double x2 = p2.latitude;
        double y2 = p2.longitude;
        return (float)(Math.atan2(y2 - y1, x2 - x1) / Math.PI * 180);
    }

    /**
     * stopped is checked at the start of each step and before a tween starts. Clearing the
     * animation and cancelling the timer are what halt a step that is already running.
     */
    public void stopMove() {
        synchronized (lock) {
            stopped = true;
            if (marker != null) {
                marker.setAnimation((Animation) null);
            }

            if (moveTimer != null) {
                moveTimer.cancel();
            }

            if (moveThread != null) {
                moveThread.interrupt();
            }
            // After a stop the index counts from zero again, matching startMove.
            index = 0;
        }
    }

    public Marker getMarker() {
        return marker;
    }

    public LatLng getPosition() {
        return marker == null ? null : marker.getPosition();
    }

    public int getIndex() {
        return index;
    }

    public void destroy() {
        // Stops the movement first so no step touches the marker after it is destroyed.
        stopMove();
        if (icon != null) {
            icon.recycle();
        }
        if (marker != null) {
            marker.destroy();
            marker = null;
        }
        pendingPoints.clear();
        segmentDistances.clear();
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        // The previous descriptor is recycled before it is replaced.
        if (icon != null) {
            icon.recycle();
        }
        this.icon = iconDescriptor;
        if (marker != null) {
            marker.setIcon(icon);
        }
    }

    public void setRotation(float orientation) {
        if (marker != null) {
            // Unlike the step rotation, this does not add the camera bearing.
            marker.setRotateAngle(360 - orientation);
        }
    }

    public void setVisible(boolean visible) {
        if (marker != null) {
            marker.setVisible(visible);
        }
    }

    public void seekTo(int position) {
        // Seeking to the current index returns early without taking the lock.
        if (this.index == position) {
            return;
        }

        synchronized (lock) {
            // Stop current tween.
            if (marker != null) {
                marker.setAnimation((Animation) null);
            }

            // Adjust position.
            if (position >= this.trackPoints.size()) {
                position = this.trackPoints.size() - 1;
            }
            if (position < 0) {
                position = 0;
            }

            // Rebuild pending points and segment distance queue.
            if (position > this.index) {
                // Going forward drops one point and one distance per step and subtracts each
                // distance. It stops early if the distances run out.
                for (int i = this.index; i < position && !segmentDistances.isEmpty(); i++) {
                    pendingPoints.poll();
                    remainingDistance -= segmentDistances.poll();
                }
            } else {
                // Going back re-adds the points just before the head of the queue, nearest first,
                // so they sit at the head of the queue in track order. With the queue starting at
                // point 4, going from index 3 to 1 adds point 3 and then point 2.
                int head = trackPoints.size() - pendingPoints.size();
                for (int i = head - 1; i >= head - (this.index - position); i--) {
                    pendingPoints.addFirst(trackPoints.get(i));

                    // The distance is recomputed for the segment that ends at point i.
                    double dist = AMapUtils.calculateLineDistance(
                            trackPoints.get(i - 1), trackPoints.get(i));
                    segmentDistances.addFirst(dist);
                    remainingDistance += dist;
                }
            }

            // Updates index.
            this.index = position;
        }
    }

    /**
     * The listener runs on the step's thread at the start of each step, with the index and the
     * metres left after that segment.
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public interface ProgressListener {

        void onProgress(int index, double remainingDistance);
    }
}
