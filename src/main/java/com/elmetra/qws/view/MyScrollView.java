package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it scrolls, and when the scroll reaches the top or
 * the bottom of its content.
 */
public class MyScrollView extends ScrollView {
    private ScrollListener scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener == null) {
            return;
        }
        scrollListener.onScrollChanged(l, t, oldl, oldt);
        // Top and bottom are reported once, when the scroll arrives there.
        if (t <= 0 && oldt > 0) {
            scrollListener.onScrollTop();
        } else if (getChildCount() > 0) {
            View content = getChildAt(0);
            int bottom = content.getHeight() - getHeight();
            if (t >= bottom && oldt < bottom) {
                scrollListener.onScrollBottom();
            }
        }
    }

    public interface ScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollBottom();

        void onScrollTop();
    }
}
