/*
 * A plain View whose onDraw adds nothing to the base drawing, so it shows only what View itself
 * draws, such as its background.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class CoverCircleView extends View {

	public CoverCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CoverCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverCircleView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
