/*
 * Routes handler messages to the keyboard's listeners: what 0 reports a show, 1 a hide and then
 * onHidden, and 2 an editor state taken from arg1.
 */
package com.unionpay.tsmservice.widget;

import android.os.Handler;
import android.os.Message;

final class UPSaftyKeyboard$1 implements Handler.Callback {
	final UPSaftyKeyboard keyboard;
	
	UPSaftyKeyboard$1(UPSaftyKeyboard keyboard) {
		this.keyboard = keyboard;
	}
	
	@Override
	public final boolean handleMessage(Message message) {
		switch (message.what) {
		case 0:
			if (this.keyboard.showListener != null) {
				this.keyboard.showListener.onShow();
			}
			return true;
		case 1:
			if (this.keyboard.hideListener != null) {
				this.keyboard.hideListener.onHide();
			}
			this.keyboard.onHidden();
			return true;
		case 2:
			if (this.keyboard.editorListener != null) {
				// The state is stored only when an editor listener is registered.
				this.keyboard.editorState = message.arg1;
				this.keyboard.editorListener.onEditorChanged(this.keyboard.editorState);
			}
			return true;
		}

		// Returning false lets the Handler handle unknown codes itself.
		return false;
	}
}
