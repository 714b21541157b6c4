/*
 * Serves as the visual header of a PtrFrameLayout. It registers itself as that frame's UI handler
 * when attached as its direct child, and unregisters on detach. The frame's callbacks set the text
 * for reset and prepare, refresh start and refresh completion. While the user drags in the prepare
 * state, onUIPositionChange switches it between the pull prompt and the release prompt.
 */
package com.elmetra.qws.view.header;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Header of the pull-to-refresh layouts on the main screen: a band of the given height (pixels)
 * whose line of text follows the pull. It follows the PtrFrameLayout it is set on as header.
 */
public class PullRefreshHeader extends FrameLayout implements PtrUIHandler {
    private final TextView stateText;
    private PtrFrameLayout frame;

    public PullRefreshHeader(Context context, int height) {
        super(context);
        // The band height is fixed here in pixels, and setMinimumHeight keeps the band from
        // measuring smaller.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setMinimumHeight(height);
        stateText = new TextView(context);
        stateText.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        stateText.setGravity(Gravity.CENTER);
        // The text is pinned to the bottom edge of the band, across its full width.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        addView(stateText, lp);
        stateText.setText("下拉刷新");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Registering only while no frame is held keeps the handler from being added twice.
        // onDetachedFromWindow clears frame, so a later attach registers again.
        if (parent instanceof PtrFrameLayout && frame == null) {
            frame = (PtrFrameLayout) parent;
            frame.addPtrUIHandler(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frame != null) {
            frame.removePtrUIHandler(this);
            frame = null;
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        stateText.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        stateText.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        stateText.setText("正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        stateText.setText("刷新完成");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Acts only in the prepare state with the finger down. During refresh or release, the
        // texts set by the other callbacks stay.
        if (status != PtrFrameLayout.PTR_STATUS_PREPARE || !isUnderTouch) {
            return;
        }
        // Once the pull reaches the frame's refresh offset, the text asks for release; dropping
        // back below it restores the pull prompt.
        int offset = indicator.getOffsetToRefresh();
        stateText.setText(indicator.getCurrentPosY() >= offset ? "释放刷新" : "下拉刷新");
    }
}
