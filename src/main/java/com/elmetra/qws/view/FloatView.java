/*
 * A FrameLayout whose constructors each call the superclass and then init. Because init, show and
 * hide have empty bodies, it lays out its children exactly as FrameLayout does.
 */
package com.elmetra.qws.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FloatView extends FrameLayout {
    public FloatView(Context context) {
        super(context);
        init(context, null);
    }

    public FloatView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public FloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    @TargetApi(21)
    public FloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, null);
    }

    /**
     * Every constructor passes null for attrs, so code placed here cannot read XML attributes
     * through this parameter.
     */
    private void init(Context context, AttributeSet attrs) {
        //TODO:增加初始化信息
    }

    public void show() {
    }

    public void hide() {
    }
}
