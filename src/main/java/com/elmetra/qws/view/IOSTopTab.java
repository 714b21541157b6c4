/*
 * Builds a horizontal segmented tab bar from a title array. setTitles adds one TextView per title
 * with the first drawn as selected; a tap on another tab calls the listener, restyles every tab
 * through selectTab and then records the new selectedIndex. The first and last tabs use left and
 * right edge drawables, middle tabs use plain colors, and padding equal to borderWidth lets the
 * bordered background show around the tabs.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public class IOSTopTab extends LinearLayout {
    private Context context;
    private String[] titles;
    private DensityUtil dimens;
    private final int borderWidth;
    private OnTitleChangedListener listener;

    private List<TextView> tabViews = new ArrayList<>();//标签视图列表

    private int selectedIndex = 0;
    private int itemPadding;
    private int textSize;//字体大小

    public interface OnTitleChangedListener {
        void onTitleSelected(int pos);
    }

    public IOSTopTab(Context context) {
        this(context, null);
    }

    public IOSTopTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSTopTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        dimens = DensityUtil.getInstance(this.context);
        borderWidth = dimens.dp2px(0.7f);
        itemPadding = dimens.dp2px(5);
        // The size is converted to pixels here and applied with COMPLEX_UNIT_PX in setTitles, so
        // the text renders at 5sp.
        textSize = dimens.sp2px(5);
        setOrientation(HORIZONTAL);//设置横向
        setBackgroundResource(R.drawable.border);//设置背景边界
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    public void setTitles(String[] titles) {
        this.titles = titles;

        // Tabs are appended to any already present, so calling setTitles again adds a second set
        // to both the layout and tabViews.
        for (int i = 0; i < this.titles.length; i++) {
            String title = this.titles[i];
            final TextView tabView = new TextView(context);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tabView.setText(title);
            tabView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            //设置顶部option的样式
            if (i == 0) {//对应标签第一个
                tabView.setTextColor(Color.BLACK);
                tabView.setBackgroundResource(R.drawable.left_checked_bg);
            } else if (i == this.titles.length - 1) {//对应标签最后一个
                tabView.setTextColor(Color.WHITE);
                tabView.setBackgroundResource(R.drawable.right_default_bg);
            } else {//对应标签其他组件
                tabView.setTextColor(Color.WHITE);
                tabView.setBackgroundColor(Color.BLACK);
            }
            addView(tabView);
            tabViews.add(tabView);

            final int index = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIndex == index) {
                        return;
                    } //点击当前已选中的标签时不处理
                    // The listener is called without a null check and before the restyling, so it
                    // must be set before any tap, and at that moment selectedIndex still holds the
                    // old tab.
                    listener.onTitleSelected(index);
                    selectTab(index);
                    selectedIndex = index;
                }
            });

        }
    }

    /**
     * 选中改变tab，改变其余标签背景色和文字颜色
     * @param position
     */
    private void selectTab(int position) {
        // The selected tab gets black text on a checked edge drawable or on white; every other tab
        // gets white text on a default edge drawable or on black. The last-tab test uses
        // titles.length, which equals tabViews.size() after a single setTitles call.
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tv = tabViews.get(i);
            if (i == position) {
                tv.setTextColor(Color.BLACK);
                if (i == 0) {
                    tv.setBackgroundResource(R.drawable.left_checked_bg);
                } else if (i == titles.length - 1) {
                    tv.setBackgroundResource(R.drawable.right_checked_bg);
                } else {
                    tv.setBackgroundColor(Color.WHITE);
                }
            } else {
                tv.setTextColor(Color.WHITE);
                if (i == 0) {
                    tv.setBackgroundResource(R.drawable.left_default_bg);
                } else if (i == titles.length - 1) {
                    tv.setBackgroundResource(R.drawable.right_default_bg);
                } else {
                    tv.setBackgroundColor(Color.BLACK);
                }
            }
        }
    }

    public void setOnTitilChangedListener(OnTitleChangedListener listener) {
        this.listener = listener;
    }
}
