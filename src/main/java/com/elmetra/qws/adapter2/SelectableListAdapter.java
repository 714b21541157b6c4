/*
 * List adapter that tracks a single selected row and gives subclasses a text color for each
 * position, with a reddish color for the selected row and black otherwise.
 */
package com.elmetra.qws.adapter2;

import android.content.Context;
import android.graphics.Color;

@Deprecated
public abstract class SelectableListAdapter<T> extends BaseListAdapter<T> {

    protected int selectedColor = Color.parseColor("#FF7256");
    protected int normalColor = Color.BLACK;
    /**
     * -1 means no row is selected, so no position compares equal in isSelected.
     */
    private int selectedPosition = -1;

    public SelectableListAdapter(Context context) {
        super(context);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return (this.selectedPosition == position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getColorFor(int position) {
        if (isSelected(position)) {
            return selectedColor;
        } else {
            return normalColor;
        }
    }
}
