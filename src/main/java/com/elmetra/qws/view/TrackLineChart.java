/*
 * Draws speed values as a polyline inside a padded area. setData, setYMark and setMaxYAxis store
 * state and invalidate, and onDraw maps each entry through xOf and yOf. xOf spreads the entries
 * evenly across the inner width. yOf scales speed against axisMax, which is the larger of maxYAxis
 * and the fastest entry. Subclasses share the entries list, the paints and padding, and reuse xOf
 * and yOf to place their own drawing on the same scale.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.elmetra.qws.model.location.HistoryTrackModel;
import com.elmetra.qws.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Speed over a track as a line chart: one entry per track point, left to right in track order.
 * Points above the speed mark are drawn in the alarm colour, the mark itself as a dashed level.
 */
public class TrackLineChart extends View {
    private static final int NORMAL_COLOR = Color.parseColor("#1FBDA8");
    private static final int ALARM_COLOR = Color.parseColor("#FFA303");

    /**
     * setData keeps the caller's list itself rather than a copy, so later changes to it show at
     * the next draw. setData never lets it become null.
     */
    protected List<ChartEntry> entries = new ArrayList<>();
    private int maxYAxis = 60;
    /**
     * Compared with axisMax in onDraw. The mark line is drawn only when yMark is at or below the
     * axis top. A segment whose end point is above yMark turns to the alarm colour.
     */
    private int yMark = Integer.MAX_VALUE;
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A 12dp margin in pixels kept on every side. xOf, yOf, the baseline and the mark line all
     * work inside it.
     */
    protected final int padding;

    public TrackLineChart(Context context) {
        this(context, null);
    }

    public TrackLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = DensityUtil.getInstance(context).dp2px(12);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DensityUtil.getInstance(context).dp2px(2));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(DensityUtil.getInstance(context).dp2px(11));
        setBackgroundColor(Color.WHITE);
    }

    /** A null list clears the chart. */
    public void setData(List<ChartEntry> data) {
        entries = data == null ? new ArrayList<ChartEntry>() : data;
        invalidate();
    }

    /** The speed level marked on the chart; Integer.MAX_VALUE (or anything above the axis) shows none. */
    public void setYMark(int mark) {
        this.yMark = mark;
        invalidate();
    }

    /** The top of the speed axis; a faster point raises it. */
    public void setMaxYAxis(int max) {
        this.maxYAxis = max;
        invalidate();
    }

    /**
     * Takes the larger of maxYAxis and the highest entry speed, so no point is drawn above the
     * top. For example, maxYAxis 60 with a point at 85 gives 85. A result of zero or less becomes
     * 1, so yOf never divides by zero.
     */
    protected float axisMax() {
        float max = maxYAxis;
        for (ChartEntry e : entries) {
            max = Math.max(max, e.speed);
        }
        return max <= 0 ? 1 : max;
    }

    /**
     * Splits the inner width into n - 1 equal steps. With width 300, padding 12 and 5 entries, w
     * is 276 and index 2 lands at 12 + 138 = 150. With one entry or none, the point is centred.
     */
    protected float xOf(int index) {
        int n = entries.size();
        float w = getWidth() - 2 * padding;
        return padding + (n <= 1 ? w / 2 : w * index / (n - 1));
    }

    /**
     * Speed 0 maps to the bottom inner edge and axisMax to the top inner edge; screen y grows
     * downward, so the scaled speed is subtracted. Example: height 224, padding 12, axisMax 100
     * and speed 50 give 224 - 12 - 200 * 0.5 = 112.
     */
    protected float yOf(float speed) {
        float h = getHeight() - 2 * padding;
        return getHeight() - padding - h * speed / axisMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mark line uses a 1 px stroke. The 2dp width is then put back, because the same paint
        // draws the data segments below.
        if (yMark <= axisMax()) {
            linePaint.setColor(ALARM_COLOR);
            linePaint.setStrokeWidth(1);
            canvas.drawLine(padding, yOf(yMark), getWidth() - padding, yOf(yMark), linePaint);
            linePaint.setStrokeWidth(DensityUtil.getInstance(getContext()).dp2px(2));
        }
        // The baseline runs along the bottom inner edge, where speed is 0.
        linePaint.setColor(Color.LTGRAY);
        canvas.drawLine(padding, getHeight() - padding, getWidth() - padding, getHeight() - padding, linePaint);
        // Each segment from entry i-1 to i takes the colour of its end point, so a segment rising
        // past the mark is drawn in the alarm colour. Fewer than two entries draw no line.
        for (int i = 1; i < entries.size(); i++) {
            ChartEntry a = entries.get(i - 1), b = entries.get(i);
            linePaint.setColor(b.speed > yMark ? ALARM_COLOR : NORMAL_COLOR);
            Path path = new Path();
            path.moveTo(xOf(i - 1), yOf(a.speed));
            path.lineTo(xOf(i), yOf(b.speed));
            canvas.drawPath(path, linePaint);
        }
    }

    /**
     * One point of the chart: its speed and the labels shown for it.
     */
    public static class ChartEntry {
        /**
         * The only value the chart plots. TrackProgressView reads the labels for its cursor text.
         * The location is only stored here and handed back by getLocation.
         */
        public final float speed;
        private String timeLabel;
        private String speedLabel;
        private HistoryTrackModel.LocModel location;

        public ChartEntry(float speed) {
            this.speed = speed;
        }

        public void setTimeLabel(String timeLabel) {
            this.timeLabel = timeLabel;
        }

        public void setSpeedLabel(String speedLabel) {
            this.speedLabel = speedLabel;
        }

        public void setLocation(HistoryTrackModel.LocModel location) {
            this.location = location;
        }

        public String getTimeLabel() {
            return timeLabel;
        }

        public String getSpeedLabel() {
            return speedLabel;
        }

        public HistoryTrackModel.LocModel getLocation() {
            return location;
        }
    }
}
