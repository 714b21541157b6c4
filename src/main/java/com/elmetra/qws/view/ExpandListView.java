/*
 * A ListView that measures to the full height of its rows rather than the height its parent
 * offers.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandListView extends ListView {
    public ExpandListView(Context context) {
        super(context);
    }

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size that leaves room for the two mode bits; with AT_MOST
        // the list sizes itself to all its content.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST); //将分离的MeasureSpec组合为一个32位的值
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
