package com.elmetra.qws.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.elmetra.submarine.R;

/**
 * Posted to the policy screen's product description once it is laid out: scales the layout's
 * height to the aspect ratio of its background picture at the width it got.
 */
class ProductDescRunnable implements Runnable {
    private final InsureListDetailsActivity activity;
    private final ViewGroup layoutProductDesc;

    ProductDescRunnable(InsureListDetailsActivity activity, ViewGroup layoutProductDesc) {
        this.activity = activity;
        this.layoutProductDesc = layoutProductDesc;
    }

    @Override
    public void run() {
        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_insurance);
        ViewGroup.LayoutParams lp = layoutProductDesc.getLayoutParams();
        lp.height = bm.getHeight() * layoutProductDesc.getWidth() / bm.getWidth();
        layoutProductDesc.setLayoutParams(lp);
    }
}
