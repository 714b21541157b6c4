/*
 * Shows a FrameLayout at a clipped height and switches it between that height and its first
 * child's full height, either at once or through a height animation. A task posted at
 * construction, or again by remeasure(), records both heights. expand, collapse and toggle then
 * write the chosen target into the layout params, either directly or frame by frame through
 * onAnimationUpdate. The expanded flag changes when a change starts, so calling toggle during an
 * animation reverses it.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.ValueAnimator;

public class PartShowView extends FrameLayout implements ValueAnimator.AnimatorUpdateListener {
    private int collapsedHeight;
    private int expandedHeight;
    private boolean expanded = false;

    private ValueAnimator animator = null;

    public PartShowView(Context context) {
        super(context);
        setup(context);
    }

    public PartShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public PartShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
                                           int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Passing 0 as the parent height spec gives the child an UNSPECIFIED height. The child
        // therefore measures to its full content height while this view is clipped, and
        // measureTask reads that height as the expanded one.
        super.measureChildWithMargins(child, parentWidthMeasureSpec, 0, 0, 0);
    }

    private void setup(Context context) {
        post(measureTask);
    }

    public void remeasure() {
        post(measureTask);
    }

    public void toggle(boolean animation) {
        if (expanded) {
            collapse(animation);
        } else {
            expand(animation);
        }
    }

    public void expand(boolean animation) {
        if (animation) {
            animateHeight(true);
            animator.start();
        } else {
            expanded = true;
            setHeigh(expandedHeight);
        }
    }

    public void collapse(boolean animation) {
        if (animation) {
            animateHeight(false);
            animator.start();
        } else {
            expanded = false;
            setHeigh(collapsedHeight);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void animateHeight(boolean expand) {
        // The animation starts from getHeight() rather than from the other end, so reversing it
        // mid-way continues from the current frame. One animator is created on first use and
        // reused, with the platform's medium animation duration.
        expanded = expand;
        if (animator == null) {
            animator = new ValueAnimator();
            animator.addUpdateListener(this);
            animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
        if (expand) {
            animator.setIntValues(getHeight(), expandedHeight);
        } else {
            animator.setIntValues(getHeight(), collapsedHeight);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setHeigh((Integer) animation.getAnimatedValue());
    }

    /**
     * Needs existing layout params, which the view has once it is attached to a parent.
     */
    private void setHeigh(int h) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = h;
        setLayoutParams(params);
    }

    private Runnable measureTask = new Runnable() {
        @Override
        public void run() {
            // Example: laid out at 100 px with a child measuring 300 gives collapsed 100, expanded
            // 300, state collapsed. If the child already fits, collapsing goes to 0 and the view
            // counts as expanded. At least one child is needed.
            collapsedHeight = getHeight();
            expandedHeight = getChildAt(0).getMeasuredHeight();
            if (collapsedHeight == expandedHeight) {
                collapsedHeight = 0;
                expanded = true;
            } else {
                expanded = false;
            }
        }
    };
}
