/*
 * An EditText that drops its focus when the back key reaches it before the input method.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ClearFoucsEditText extends EditText {

	public ClearFoucsEditText(Context context) {
		super(context);
	}

	public ClearFoucsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearFoucsEditText(Context context, AttributeSet attrs,
							  int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 点击返回键时清除焦点
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.clearFocus();
		}

		// Returning the default result keeps the back key's normal handling.
		return super.onKeyPreIme(keyCode, event);
	}
}
