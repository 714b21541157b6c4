/*
 * Adds a touch-driven cursor to the speed chart; progress holds the index of the current entry, or
 * -1 when there is none. A touch is turned into an entry index by inverting xOf's spacing,
 * clamped, and stored through setProgress. The listener is told only when a touch changes the
 * index; setProgress itself never calls it. onDraw draws the chart first, then a vertical line at
 * xOf(progress) with that entry's time and speed labels.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The track's speed chart with a cursor on the point being played. Dragging across the chart
 * moves the cursor and tells the listener which point it now stands on.
 */
public class TrackProgressView extends TrackLineChart {
    /**
     * -1 means no cursor. onDraw also skips the cursor when progress is past the end, as after
     * setData shrinks the list without a new setProgress.
     */
    private int progress = -1;
    private ProgressListener listener;
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface ProgressListener {
        void onProgressChanged(int index);
    }

    public TrackProgressView(Context context) {
        this(context, null);
    }

    public TrackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorPaint.setColor(Color.parseColor("#4F59AD"));
        cursorPaint.setStrokeWidth(3);
    }

    public void setOnProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Puts the cursor on a point; an index outside the data clamps to its ends. */
    public void setProgress(int index) {
        progress = clamp(index);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Returns -1 for empty data; otherwise pins the index to 0..size-1. For example, with 5
     * entries, 9 becomes 4 and -3 becomes 0.
     */
    private int clamp(int index) {
        if (entries.isEmpty()) {
            return -1;
        }
        return Math.max(0, Math.min(entries.size() - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (entries.isEmpty()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        // Returning true for ACTION_DOWN keeps the following move and up events coming to this
        // view, so a drag keeps updating the cursor.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float w = getWidth() - 2 * padding;
            // Inverse of xOf. With width 300, padding 12 and 5 entries, a touch at x = 150 gives
            // round(138 * 4 / 276) = 2. A zero or negative inner width falls back to 0 instead of
            // dividing by it.
            int index = entries.size() == 1 || w <= 0 ? 0
                    : Math.round((event.getX() - padding) * (entries.size() - 1) / w);
            index = clamp(index);
            if (index != progress) {
                setProgress(index);
                if (listener != null) {
                    listener.onProgressChanged(index);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 0 || progress >= entries.size()) {
            return;
        }
        float x = xOf(progress);
        canvas.drawLine(x, padding, x, getHeight() - padding, cursorPaint);
        ChartEntry entry = entries.get(progress);
        String label = (entry.getTimeLabel() == null ? "" : entry.getTimeLabel() + "  ")
                + (entry.getSpeedLabel() == null ? "" : entry.getSpeedLabel());
        // Places the label right of the cursor but pulls it left so it ends at the right inner
        // edge. Math.max then stops it from starting before the left padding when the label is
        // wider than the room.
        float textX = Math.min(x + 4, getWidth() - padding - textPaint.measureText(label));
        canvas.drawText(label, Math.max(padding, textX), padding + textPaint.getTextSize(), textPaint);
    }
}
