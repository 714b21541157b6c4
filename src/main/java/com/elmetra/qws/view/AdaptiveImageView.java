/*
 * Image view that takes the full width offered by its parent and derives its height from the
 * drawable's intrinsic aspect ratio, so the image keeps its proportions at any width. With no
 * drawable set, it measures like a normal ImageView.
 */
package com.elmetra.qws.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AdaptiveImageView extends ImageView {

    public AdaptiveImageView(Context context) {
        super(context);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdaptiveImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            // Width comes from the spec's size without checking its mode, so the view claims all
            // the width it is offered.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Height is the width times the drawable's height-to-width ratio, rounded up. For
            // example, width 300 with a 200x150 drawable gives 300*150/200 = 225.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
