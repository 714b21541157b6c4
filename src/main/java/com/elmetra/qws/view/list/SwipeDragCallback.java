/*
 * Drives drag-to-reorder on a RecyclerView through ItemTouchHelper, and passes moves and swipes to
 * a SwipeListener as adapter positions. While an item is selected it gets a light gray background.
 * onSelectedChanged saves the original background once, and clearView restores it, resets the
 * item's alpha, clears the saved state and then calls the optional ClearListener. The two
 * saved-background fields are state shared only between those two methods.
 */
package com.elmetra.qws.view.list;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    private SwipeListener swipeListener;
    private Drawable originalBackground = null;
    /**
     * -1 means no color is saved. The value Color.TRANSPARENT is 0, which keeps it apart from -1.
     */
    private int originalBackgroundColor = -1;
    private ClearListener clearListener;

    public SwipeDragCallback(SwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid layouts allow dragging in four directions and lists only up and down. Both branches
        // pass zero swipe flags.
        int dragFlags;
        int swipeFlags;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = 0;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int srcPosition = viewHolder.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();

        swipeListener.onItemMoved(srcPosition, targetPosition);

        // Returning true tells ItemTouchHelper the adapter has applied the move, so dragging goes
        // on from the target position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();

        swipeListener.onItemSwiped(position);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press does not start a drag, so dragging has to be started some other way, such as
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float alpha;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with swipe distance. On a 400-pixel-wide row, dX of -100
            // gives 0.75, and a full-width swipe gives 0.
            alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags use the default drawing from ItemTouchHelper.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (ItemTouchHelper.ACTION_STATE_IDLE != actionState) {
            // The original background is captured once per drag, on its first selection. -1 means no color
            // has been captured yet. A view with no background is recorded as TRANSPARENT so it
            // can be restored later.
            if (originalBackground == null && originalBackgroundColor == -1) {
                Drawable background = viewHolder.itemView.getBackground();
                if (background == null) {
                    originalBackgroundColor = Color.TRANSPARENT;
                } else {
                    originalBackground = background;
                }
            }
            // Gray is applied on every non-idle state, but the original is saved only while
            // nothing is stored yet.
            viewHolder.itemView.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Alpha is reset here because the swipe drawing may have lowered it.
        viewHolder.itemView.setAlpha(1.0f);
        if (originalBackground != null) {
            viewHolder.itemView.setBackgroundDrawable(originalBackground);
        }

        // A view that had no background gets Color.TRANSPARENT back.
        if (originalBackgroundColor != -1) {
            viewHolder.itemView.setBackgroundColor(originalBackgroundColor);
        }
        originalBackground = null;
        originalBackgroundColor = -1;

        if (clearListener != null) {
            clearListener.onClear();
        }
    }

    public SwipeDragCallback setClearListener(ClearListener clearListener) {
        this.clearListener = clearListener;
        // Returns this so the call can be chained onto the constructor.
        return this;
    }

    public interface SwipeListener {
        void onItemMoved(int fromPosition, int toPosition);

        void onItemSwiped(int position);
    }

    public interface ClearListener {
        void onClear();
    }
}
