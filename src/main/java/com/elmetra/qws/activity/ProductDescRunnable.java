package com.elmetra.qws.activity;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

/**
 * Posted to the product description box of InsureListDetailsActivity: once the box has its
 * width, its height is set so that its background picture keeps its aspect ratio.
 */
class ProductDescRunnable implements Runnable {
    private final InsureListDetailsActivity activity;
    private final ViewGroup container;

    ProductDescRunnable(InsureListDetailsActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void run() {
        // Nothing to size when the screen has gone or the box has no picture or width yet.
        Drawable background = container.getBackground();
        if (activity.isFinishing() || background == null || background.getIntrinsicWidth() <= 0
                || container.getWidth() <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = container.getWidth() * background.getIntrinsicHeight() / background.getIntrinsicWidth();
        container.setLayoutParams(params);
    }
}
