// Stand-in for the view part the AMap SDK's map views share: a plain background, one AMap, the
// lifecycle calls forwarded to it and touches handed to it; not the real SDK.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

abstract class MapHostLayout extends FrameLayout {
    private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);

    private AMap map;

    MapHostLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(BACKGROUND);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        getMap().onCreate(savedInstanceState);
    }

    public void onResume() {
        getMap().onResume();
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        getMap().onSaveInstanceState(outState);
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        getMap().onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getMap().onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }
}
