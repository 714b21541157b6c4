/*
 * Static Android view helpers cover unique view ids, hiding WebView zoom buttons, forcing a
 * measure pass, and summing a view's offsets up its parent chain. They also cover scroll
 * durations, compound drawables on TextViews, and the status bar height. Methods work
 * independently; the only shared mutable state is the fallback id counter used by newViewId.
 * Version-dependent branches use DeviceUtils checks to choose the newer platform API where it
 * exists.
 */
package com.elmetra.qws.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View 相关工具方法
 */
public class ViewUtils {
    /**
     * Log tag passed to BoltLogger.
     */
    private static final String TAG = "ViewUtil";

    /**
     * Private constructor; the class holds only static members.
     */
    private ViewUtils() {
    }

    /**
     * Fallback id source for older devices; it starts at 1 and cycles within 1..0x00ffffff.
     */
    static AtomicInteger nextViewId = new AtomicInteger(1);

    /**
     * On older devices, a compare-and-set loop gives each concurrent caller a distinct id, and the
     * counter wraps to 1 after 0x00ffffff. That cap keeps ids below the range with a nonzero high
     * byte, which aapt uses for resource ids.
     */
    public static int newViewId() {
        if (DeviceUtils.hasJellyBeanMr1()) {
            return View.generateViewId();
        } else {
            for (; ; ) {
                final int result = nextViewId.get();
                int newValue = result + 1;
                if (newValue > 0x00ffffff) newValue = 1;
                // A failed compareAndSet means another thread advanced the counter, so the loop
                // retries with the fresh value.
                if (nextViewId.compareAndSet(result, newValue)) return result;
            }
        }
    }

    /**
     * 禁用WebView内置的缩放按钮<br>
     * 高版本 WebSettings提供了{@link android.webkit.WebSettings#setDisplayZoomControls(boolean)}接口
     * 低版本用反射，直接设置{@code mZoomButtonsController}内置的缩放按钮不可见
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void disableZoomControls(WebView webView) {
        // Honeycomb and later expose setDisplayZoomControls. Earlier versions instead get their
        // private zoom controller replaced with one whose controls are hidden.
        if (DeviceUtils.hasHoneycomb()) {
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                // Relies on the private field name; any reflection failure is logged and otherwise
                // ignored.
                Field f = WebView.class.getDeclaredField("mZoomButtonsController");
                f.setAccessible(true);
                ZoomButtonsController zbc = new ZoomButtonsController(webView);
                zbc.getZoomControls().setVisibility(View.GONE);
                f.set(webView, zbc);
            } catch (Exception e) {
                BoltLogger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 主动测量 View 的宽高
     */
    public static void measureView(View view) {
        // A view that has not been added to a parent may have no params, so match-parent width and
        // wrap-content height are assumed.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With parent spec 0 and padding 0, MATCH_PARENT or WRAP_CONTENT gives an UNSPECIFIED spec
        // of size 0, while a fixed width gives EXACTLY that width.
        int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int height;
        int tempHeight = p.height;
        // Only a positive fixed height is measured exactly; MATCH_PARENT (-1), WRAP_CONTENT (-2)
        // and 0 fall to UNSPECIFIED, so the view reports its natural height.
        if (tempHeight > 0) {
            height = View.MeasureSpec.makeMeasureSpec(tempHeight, View.MeasureSpec.EXACTLY);
        } else {
            height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        // Afterwards the results are read through getMeasuredWidth and getMeasuredHeight.
        view.measure(width, height);
    }

    /**
     * 递归方式计算当前View距离Root Content View的top值
     */
    public static int getViewTop(View view) {
        // The content view itself counts as 0, so the recursion stops there. For example, a view
        // at top 30 inside a child at top 100 of content gives 30 + 100 + 0 = 130.
        if (view.getId() == android.R.id.content) return 0;
        ViewParent parent = view.getParent();
        if (parent != null) {
            int top = view.getTop();
            return top + getViewTop((View) parent);
        } else {
            return view.getTop();
        }
    }

    /**
     * 递归方式计算当前View距离Root Content View的left值
     */
    public static int getViewLeft(View view) {
        // Unlike getViewTop, the content view's own left offset is included in the sum.
        if (view.getId() == android.R.id.content) return view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            int left = view.getLeft();
            return left + getViewLeft((View) parent);
        } else {
            return view.getLeft();
        }
    }


    /**
     * Scales linearly at 50 per position moved, in either direction: moving from 2 to 7 gives 5 *
     * 50 = 250.
     */
    public static int getScrollDuration(int current, int newPosition) {
        return Math.abs(current - newPosition) * 50;
    }

    /**
     * A drawableId of 0 or less clears all four compound drawables, not just the left one.
     */
    public static void setLeftDrawable(Context context, int drawableId, TextView textView) {
        if (drawableId > 0) {
            Drawable locationIcon = context.getResources().getDrawable(drawableId);
            locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
            textView.setCompoundDrawablesWithIntrinsicBounds(locationIcon, null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * A non-positive id clears every side, including left, top and bottom.
     */
    public static void setRightDrawable(Context context, int drawableId, TextView textView) {
        if (drawableId > 0) {
            Drawable locationIcon = context.getResources().getDrawable(drawableId);
            locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, locationIcon, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * The same Drawable instance is set on both TextViews.
     */
    public static void setRightDrawables(Context context, int drawableId, TextView textView, TextView textView2) {
        if (drawableId > 0) {
            Drawable locationIcon = context.getResources().getDrawable(drawableId);
            locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, locationIcon, null);
            textView2.setCompoundDrawablesWithIntrinsicBounds(null, null, locationIcon, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * There is no id guard here, so the id must name a drawable resource or getDrawable throws.
     */
    public static void setTopDrawable(Context context, int drawableId, TextView textView) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public static void setTopBitmap(Context context, Bitmap bitmap, TextView textView) {
        // setCompoundDrawables relies on the bounds set just above, unlike the intrinsic-bounds
        // variant used by the other setters.
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * The top of the window's visible display frame sits just below the status bar, so its
     * y-coordinate is used as the bar's height.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect contentFrame = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(contentFrame);
        return contentFrame.top;
    }
}
