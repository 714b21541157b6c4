/*
 * Base view that caches display density and screen size in static fields, set once by the first
 * instance built, and uses them for dp-to-pixel conversion.
 */
package com.elmetra.qws.view.box;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class BView extends View {

	public static float density = 0;
	public static int screenWidth = 0, screenHeight = 0;

	public BView(Context context) {
		super(context);
		initMetrics();
	}

	public BView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMetrics();
	}

	private void initMetrics() {
		if (density == 0) {
			DisplayMetrics dsmetrics = getResources().getDisplayMetrics();
			density = dsmetrics.density;
			screenWidth = dsmetrics.widthPixels;
			screenHeight = dsmetrics.heightPixels;
		}
	}

	public int dpToPx(int dp) {
		// Adding 0.5 before the cast rounds positive values: 10dp at density 2.75 is 27.5 + 0.5,
		// giving 28.
		return (int) (dp * density + 0.5f);
	}
}
