/*
 * Lays out exactly two children as a content area and a bottom panel that shows panelHeight pixels
 * when closed. The panel is placed by its top margin. A click on the anchor view flips panelState
 * at once and animates the visible panel height between panelHeight and the full layout height
 * over 300 ms. Meanwhile a black foreground on the content fades between alpha 0 and 192. The
 * listener hears the new state only when the animation ends.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elmetra.submarine.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class SlidingUpPanelLayout extends FrameLayout {

    private PanelState panelState = PanelState.STATE_CLOSE;

    public enum PanelState {
        STATE_OPEN, STATE_CLOSE;
    }

    private float panelHeight;
    /**
     * Animation endpoints in pixels of visible panel height; createShadow reads them to turn the
     * current value into a fraction of the travel.
     */
    private float animStartY;
    private float animEndY;

    private View panelView;
    private View dragView;
    private FrameLayout contentLayout;
    private int anchorId;

    private ValueAnimator slideAnimator;

    private PanelSlideListener panelSlideListener;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (panelSlideListener != null)
                panelSlideListener.onPanelStateChanged(panelState);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float panelAnim =(float) slideAnimator.getAnimatedValue();
            LayoutParams params = (LayoutParams) panelView.getLayoutParams();
            // panelAnim is the visible height, so the top margin is the layout height minus it;
            // e.g. height 500 and panelAnim 300 put the panel top at 200.
            params.topMargin = (int) (getHeight() - panelAnim);
            panelView.setLayoutParams(params);

            contentLayout.setForeground(createShadow(panelAnim));
        }
    };

    private Drawable createShadow(float y) {
        int shadowAlpha;
        if (panelState == PanelState.STATE_OPEN) {
            // Opening runs from 0 to 192 and closing from 192 to 0; e.g. with panelHeight 100 and
            // height 500, opening at y 300 gives 200 * 192 / 400 = 96.
            shadowAlpha = (int) ((y - animStartY) * 192 / (animEndY - animStartY));
        } else {
            shadowAlpha = (int) (192 - (y - animStartY) * 192 / (animEndY - animStartY));
        }
        return new ColorDrawable(Color.argb(shadowAlpha, 0,0,0));
    }

    /**
     * Only the two- and three-argument constructors call this, so a layout built from a Context
     * alone keeps panelHeight 0 unless setPanelHeight is called.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        // index 1: panel height, index 0: id of the view that toggles the panel
        panelHeight = array.getDimension(1, 0);
        // Without this attribute the id is -1, the anchor lookup finds no view, and the whole
        // panel acts as the anchor.
        anchorId = array.getResourceId(0, -1);
        array.recycle();
    }

    /**
     * The next click animation uses the new value; the initial margin and content height are set
     * only in the step posted from onAttachedToWindow.
     */
    public void setPanelHeight(int height) {
        this.panelHeight = height;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() != 2) {
            throw new IllegalStateException("必须两个childs view");
        }
        View childView0 = getChildAt(0);
        // The shadow is set with setForeground on a FrameLayout, so any other kind of content is
        // wrapped in a new full-size FrameLayout at index 0; on a later attach child 0 is already
        // that FrameLayout and is not wrapped again.
        if (!(childView0 instanceof FrameLayout)) {
            removeView(childView0);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            FrameLayout contentLayout = new FrameLayout(getContext());
            contentLayout.setLayoutParams(params);
            contentLayout.addView(childView0);
            this.addView(contentLayout, 0);
            this.contentLayout = contentLayout;
        } else {
            this.contentLayout = (FrameLayout) childView0;
        }

        View childView1 = getChildAt(1);
        this.panelView = childView1;
        this.dragView = panelView.findViewById(anchorId);
        if (dragView == null) {
            dragView = panelView;
        }
        // Making the panel clickable lets it consume touches, so they do not reach the content it
        // overlaps.
        panelView.setClickable(true);


        // Posted so it runs after layout, when getHeight returns the real size; the panel is
        // pushed down to show panelHeight pixels and the content is shortened by the same amount
        // to sit above it.
        post(new Runnable() {
            @Override
            public void run() {
                LayoutParams panelParams = (LayoutParams) panelView.getLayoutParams();
                panelParams.topMargin = (int) (getHeight() - panelHeight);
                panelView.setLayoutParams(panelParams);

                LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
                contentParams.height = (int) (getHeight() - panelHeight);
                contentLayout.setLayoutParams(contentParams);
            }
        });

        dragView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelState == PanelState.STATE_CLOSE) {
                    panelState = PanelState.STATE_OPEN;
                    animStartY = panelHeight;
                    animEndY = getHeight();
                } else {
                    panelState = PanelState.STATE_CLOSE;
                    animStartY = getHeight();
                    animEndY = panelHeight;
                }

                // The state was already flipped above, so onAnimationEnd reports the new state.
                slideAnimator = ValueAnimator.ofFloat(animStartY, animEndY).setDuration(300);
                slideAnimator.addUpdateListener(animatorUpdateListener);
                slideAnimator.addListener(animatorListener);
                slideAnimator.start();
            }
        });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    public interface PanelSlideListener {
        void onPanelStateChanged(PanelState panelState);
    }
}
