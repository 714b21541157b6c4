/*
 * Overlays a copy of the current group's row at the top of the list while that group's children
 * scroll past, and slides it up as the next group row arrives. An internal scroll listener calls
 * updatePinnedHeader. That method binds the row into one reused Header, chooses hidden, pinned or
 * pushed up, and positions it; dispatchDraw paints it over the children. dispatchTouchEvent sends
 * touches on the shown header to that view, turns a tap into a group toggle, and hands a vertical
 * drag back to the list.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class PinnedSectionExListView extends ExpandableListView {
    /**
     * Bound header: the row view, its flat list position and its adapter id.
     */
    static class Header {
        public View view;
        public int position;
        public long itemId;
    }

    public static final int STATE_HIDDEN = 0;
    public static final int STATE_PINNED = 1;
    public static final int STATE_PUSHED_UP = 2;

    private Header currentHeader;
    /**
     * Keeps the last replaced header so its view can be passed to getView as the convert view on
     * the next bind.
     */
    private Header recycledHeader;

    private AbsListView.OnScrollListener scrollListener;
    private OnItemClickListener itemClickListener;
    private OnGroupClickListener groupClickListener;

    private final Rect hitRect = new Rect();
    private final PointF downPoint = new PointF();
    private final int touchSlop;

    /**
     * touchTarget is non-null while a gesture that began on the header is routed to it. downEvent
     * is a copy of that ACTION_DOWN, kept for replay to the list and recycled in resetTouch.
     */
    private View touchTarget;
    private MotionEvent downEvent;

    private boolean headerShown;

    public PinnedSectionExListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initListeners();
    }

    public PinnedSectionExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initListeners();
    }

    public PinnedSectionExListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initListeners();
    }

    private void initListeners() {
        // The internal listeners go through super because the overridden scroll and item click
        // setters below only store the caller's listener. Callbacks are forwarded to that listener first.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Skipped with no adapter or no visible rows, since the group lookups below need a
                // row.
                if (getExpandableListAdapter() == null || visibleItemCount == 0) {
                    return;
                }
                updatePinnedHeader(firstVisibleItem);
            }
        });
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Compares against ExpandableListView's packed null value, returned for flat
                // positions that are neither a group nor a child row. Only those positions reach
                // the caller's item listener; every other position is handled as a group row.
                if (getExpandableListPosition(position) == 0xFFFFFFFFL) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                    return;
                }
                // header click
                int groupPosition = getGroupForPosition(position);

                // A group click listener returning true consumes the click and skips the toggle.
                if (groupClickListener != null) {
                    if (groupClickListener.onGroupClick(PinnedSectionExListView.this, view, groupPosition, id)) {
                        return;
                    }
                }

                if (isGroupExpanded(groupPosition)) {
                    collapseGroup(groupPosition);
                    // After collapsing, selecting the group moves its row to the top, in place of
                    // the children that just disappeared.
                    setSelectedGroup(groupPosition);
                } else {
                    expandGroup(groupPosition);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // Only stored: the internal listener from initListeners stays installed on the base class
        // and forwards to this one.
        this.scrollListener = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
        // Also installed on the base class; the internal item listener calls it as well for header
        // taps.
        super.setOnGroupClickListener(listener);
    }

    public void updatePinnedHeader(int firstVisibleItem) {
        // sectionPosition is the flat row of the top row's group, and nextSectionPosition is that
        // of the following group.
        int groupPosition = getGroupForPosition(firstVisibleItem);
        int sectionPosition = getFlatGroupPosition(groupPosition);
        int nextSectionPosition = getFlatGroupPosition(groupPosition + 1);

        // A new header is bound only when the top group changes; otherwise the existing view and
        // layout are kept.
        if (currentHeader == null) {
            bindHeader(sectionPosition);
        } else if (currentHeader.position != sectionPosition) {
            recycleHeader();
            bindHeader(sectionPosition);
        }

        // push up animation
        int state = STATE_HIDDEN;
        int headerHeight = currentHeader != null ? currentHeader.view.getHeight() : 0;

        View nextHeader = null;
        if (sectionPosition >= 0) {
            // Subtracting firstVisibleItem turns the flat position into a child index; getChildAt
            // gives null when that row is off screen.
            nextHeader = getChildAt(nextSectionPosition - firstVisibleItem);
            // Example: header height 60 and next group row top at 40 overlap, so the header is
            // pushed up and laid out from 40 - 60 = -20 to 40.
            if (nextHeader != null && nextHeader.getTop() < headerHeight) {
                state = STATE_PUSHED_UP;
            } else if (firstVisibleItem == sectionPosition && getChildAt(0).getTop() <= 0
                    || firstVisibleItem > sectionPosition) {
                state = STATE_PINNED;
            }
        }

        View headerToUse = currentHeader != null ? currentHeader.view : null;
        // show and move
        switch (state) {
            case STATE_PINNED:
                if (headerToUse.getTop() != 0) {
                    headerToUse.layout(0, 0, headerToUse.getWidth(), headerToUse.getHeight());
                }
                headerShown = true;
                break;
            case STATE_PUSHED_UP:
                int top = nextHeader.getTop() - headerHeight;
                if (headerToUse.getTop() != top) {
                    headerToUse.layout(0, top, headerToUse.getWidth(), top + headerHeight);
                }
                headerShown = true;
                break;
            case STATE_HIDDEN:
                headerShown = false;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerShown && currentHeader != null) {
            // The header view is never added as a child, so this draw after the children is its
            // only drawing, on top of them.
            drawChild(canvas, currentHeader.view, getDrawingTime());
        }
    }

    private void recycleHeader() {
        recycledHeader = currentHeader;
        currentHeader = null;
    }

    private void bindHeader(int sectionPosition) {
        if( sectionPosition < 0 ) {
            return;
        }

        // header might be null
        Header newHeader = recycledHeader;
        recycledHeader = null;
        if (newHeader == null) {
            newHeader = new Header();
        }

        // getAdapter returns the flat adapter wrapping the expandable one, so sectionPosition is a
        // valid flat position here.
        View view = getAdapter().getView(sectionPosition, newHeader.view, this);

        // measure & layout
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }


        // Mode and size come from params.height: a fixed 48 px height gives mode UNSPECIFIED,
        // switched to EXACTLY, and size 48. Sizes above the list's inner height are capped to it.
        int widthMode = MeasureSpec.getMode(params.height);
        int widthSize = MeasureSpec.getSize(params.height);

        if (widthMode == MeasureSpec.UNSPECIFIED)
            widthMode = MeasureSpec.EXACTLY;

        int maxHeight = getHeight() - getListPaddingTop() - getListPaddingBottom();
        if (widthSize > maxHeight)
            widthSize = maxHeight;

        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft() - getListPaddingRight(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        
        view.setLayoutParams(params);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        newHeader.view = view;
        newHeader.position = sectionPosition;
        newHeader.itemId = getAdapter().getItemId(sectionPosition);
        currentHeader = newHeader;
    }

    private int getFlatGroupPosition(int groupPosition) {
        return getFlatListPosition(getPackedPositionForGroup(groupPosition));
    }

    private int getGroupForPosition(int position) {
        return getPackedPositionGroup(getExpandableListPosition(position));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();

        // A gesture is captured only when it starts inside a shown header and no capture is
        // active.
        if (action == MotionEvent.ACTION_DOWN && touchTarget == null && currentHeader != null && isPointInHeader(currentHeader.view, x, y)) {
            touchTarget = currentHeader.view;
            downPoint.x = x;
            downPoint.y = y;
            downEvent = MotionEvent.obtain(ev);
        }

        if (touchTarget != null) {
            if (isPointInHeader(touchTarget, x, y)) {
                touchTarget.dispatchTouchEvent(ev);
            }

            if (action == MotionEvent.ACTION_UP) {
                // The list also receives the up event so its own gesture ends, then the tap is
                // reported as a header click.
                super.dispatchTouchEvent(ev);
                performHeaderClick();
                resetTouch();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                resetTouch();
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (Math.abs(y - downPoint.y) > touchSlop) {

                    // cancel the header's touch and hand the gesture to the list
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    touchTarget.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    // Replaying the saved down event before the current move lets the list scroll
                    // as if it had seen the whole gesture.
                    super.dispatchTouchEvent(downEvent);
                    super.dispatchTouchEvent(ev);
                    resetTouch();
                }
            }

            // While a gesture is captured, every event is consumed; the list receives only the
            // events passed to it explicitly above.
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    private void resetTouch() {
        touchTarget = null;
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }

    private boolean performHeaderClick() {
        if (currentHeader == null)
            return false;

        // getOnItemClickListener returns the internal listener installed in initListeners, so a
        // header tap takes the group toggle path with the header's flat position.
        OnItemClickListener listener = getOnItemClickListener();
        if (listener != null) {
            View view = currentHeader.view;
            playSoundEffect(SoundEffectConstants.CLICK);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            listener.onItemClick(this, view, currentHeader.position, currentHeader.itemId);
            return true;
        }

        return false;
    }

    private boolean isPointInHeader(View header, float x, float y) {
        header.getHitRect(hitRect);
        // Coordinates are in this list's space, where the header is laid out; a hidden header
        // never counts as hit.
        return hitRect.contains((int) x, (int) y) && headerShown;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Refreshes the header for the restored position in a posted task, and only when groups
        // exist, since updatePinnedHeader needs a row.
        post(new Runnable() {
            @Override
            public void run() {
                ExpandableListAdapter adapter = getExpandableListAdapter();

                if (adapter != null && adapter.getGroupCount() > 0) {
                    int position = getFirstVisiblePosition();
                    updatePinnedHeader(position);
                }
            }
        });
    }
}
