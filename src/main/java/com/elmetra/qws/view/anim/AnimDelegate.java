package com.elmetra.qws.view.anim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for a host view: while a finger is down on a clickable host, the host shrinks a
 * little and a light shade is drawn over its children; on release it springs back. Touches still
 * reach the children, and a click on the host runs its own click handling at once.
 */
public class AnimDelegate {
    private static final float PRESSED_SCALE = 0.97F;
    private static final long DURATION = 100L;

    private final View host;
    private final Paint shadePaint = new Paint();
    private boolean pressed;
    private int width;
    private int height;

    public AnimDelegate(View host) {
        this.host = host;
    }

    public void init(Context context, AttributeSet attrs) {
        shadePaint.setColor(Color.argb(24, 0, 0, 0));
        shadePaint.setStyle(Paint.Style.FILL);
    }

    public void onLayout() {
        width = host.getWidth();
        height = host.getHeight();
        host.setPivotX(width / 2F);
        host.setPivotY(height / 2F);
    }

    public void onDraw(Canvas canvas) {
        draw(canvas);
    }

    public void draw(Canvas canvas) {
        if (pressed) {
            canvas.drawRect(0, 0, width, height, shadePaint);
        }
    }

    /**
     * Follows the finger for the press animation. Returns false, so the host and its children
     * still get every event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!host.isClickable() || !host.isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs the host's own click handling. view is the view that was clicked, or null for the host
     * itself.
     */
    public boolean performClick(View view) {
        if (view != null && view != host) {
            return view.performClick();
        }
        if (host instanceof AnimHost) {
            AnimHost animHost = (AnimHost) host;
            // A card host answers through performSuperClick, a layout host through
            // performClickDefault; each returns false from the other.
            return animHost.performClickDefault() || animHost.performSuperClick();
        }
        return false;
    }

    private void setPressed(boolean pressed) {
        if (this.pressed == pressed) {
            return;
        }
        this.pressed = pressed;
        float scale = pressed ? PRESSED_SCALE : 1F;
        host.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
        host.invalidate();
    }
}
