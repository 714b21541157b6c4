// Stand-in for the AMap SDK map view: a FrameLayout with a plain background that holds one AMap
// (see AMap for what it keeps and calls back); not the real SDK.
package com.amap.api.maps;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends MapHostLayout {
    public MapView(Context context) {
        this(context, null, 0);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
