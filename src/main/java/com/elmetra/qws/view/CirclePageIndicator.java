/*
 * Draws one dot per adapter page, spread evenly along the chosen axis and centred across it; the
 * dot of the current page is filled and the rest are outlined. setViewPager registers this view on
 * the pager as its page-change listener. From then on, each page selection updates currentPage,
 * redraws the dots and passes the event on to the optional listener. setCurrentItem needs a pager
 * to have been set first.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elmetra.qws.utils.DensityUtil;

/**
 * A row of dots under a ViewPager, one per page; the dot of the current page is filled. It
 * listens to the pager itself and passes the page changes on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPagerIndicator {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private int orientation = LinearLayout.HORIZONTAL;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        DensityUtil density = DensityUtil.getInstance(context);
        radius = density.dp2px(4);
        gap = density.dp2px(8);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        strokePaint.setStyle(Paint.Style.STROKE);
        // At least 1 px, so the outline still shows when 1 dp rounds below one pixel.
        strokePaint.setStrokeWidth(Math.max(1, density.dp2px(1)));
        strokePaint.setColor(Color.rgb(0x99, 0x99, 0x99));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Setting the same pager again returns early, so this view is not added to it as a
        // listener twice.
        if (viewPager == view) {
            return;
        }
        // Detaches from the old pager so its page changes no longer move the dots.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // Starts from the pager's page, so the right dot is filled before any page change.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setup(ViewPager view, int orientation) {
        // Orientation is stored before setViewPager, whose redraw uses it.
        this.orientation = orientation;
        setViewPager(view);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
        currentPage = position;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        // The page count is read from the adapter at draw time, so a redraw is enough.
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    /**
     * With no pager or no adapter this is 0, and onDraw draws nothing.
     */
    private int getCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        // Worked example: with 3 pages, radius 8 px, gap 16 px and width 200, length is 80, start
        // is 68, and the centres fall at 68, 100 and 132.
        float length = count * radius * 2 + (count - 1) * gap;
        float start = ((horizontal ? getWidth() : getHeight()) - length) / 2 + radius;
        float middle = (horizontal ? getHeight() : getWidth()) / 2F;
        for (int i = 0; i < count; i++) {
            float along = start + i * (radius * 2 + gap);
            float cx = horizontal ? along : middle;
            float cy = horizontal ? middle : along;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}
