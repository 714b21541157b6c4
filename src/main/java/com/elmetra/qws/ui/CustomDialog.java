/*
 * A dialog whose layout is assembled from a Params object that the Builder fills in. Each Builder
 * setter stores one value in Params and returns the builder, so calls can be chained. create()
 * passes the same Params instance to the dialog. onCreate then reads it to show or hide the title,
 * message, icon, buttons and dividers. It also fills the content area with a custom view or a
 * list, and sizes the window. Button clicks go through one shared listener, which may dismiss the
 * dialog and then calls the matching caller listener.
 */
package com.elmetra.qws.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

public class CustomDialog extends Dialog {
	private Params params;

	/**
	 * Leaves params unset; every dialog in this code is built through the Params constructor by
	 * Builder.create().
	 */
	protected CustomDialog(Context context) {
		super(context);
	}

	protected CustomDialog(Params p) {
		super(p.context);
		// Stores a reference, not a copy, so builder calls made after create() but before the
		// dialog is first shown still change what onCreate displays.
		this.params = p;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.view_dialog, null);
		setContentView(v, lp);

		TextView tvMsg = (TextView) findViewById(R.id.tvMsg);
		tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
		ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
		Button btnPositive = (Button) findViewById(R.id.btnPositive);
		Button btnNegative = (Button) findViewById(R.id.btnNegative);
		LinearLayout layoutContent = (LinearLayout) findViewById(R.id.layoutContent);

		// The message area is made visible only for a non-empty message; otherwise it keeps the
		// visibility set in the layout.
		if (!TextUtils.isEmpty(params.message)) {
			findViewById(R.id.msgScroll).setVisibility(View.VISIBLE);
			tvMsg.setText(params.message);
		}
		if (TextUtils.isEmpty(params.title)) {
			findViewById(R.id.tvTitle).setVisibility(View.GONE);
		} else {
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText(params.title);
		}

		// iconRes defaults to 0, which hides the icon; only a positive resource id shows one.
		if (params.iconRes > 0) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(params.iconRes);
		} else {
			ivIcon.setVisibility(View.GONE);
		}
		// A button with no text stays hidden and gets no listener, so a dialog shows only the
		// buttons whose text was set.
		if (TextUtils.isEmpty(params.negativeText)) {
			btnNegative.setVisibility(View.GONE);
		} else {
			btnNegative.setText(params.negativeText);
			btnNegative.setOnClickListener(buttonListener);
		}
		if (TextUtils.isEmpty(params.positiveText)) {
			btnPositive.setVisibility(View.GONE);
		} else {
			btnPositive.setText(params.positiveText);
			btnPositive.setOnClickListener(buttonListener);
		}

		// When exactly one button shows, the divider between the buttons is hidden. When neither
		// shows, the whole bottom bar and its top divider are removed and the centre padding is
		// cleared. With both buttons shown, the layout is left as inflated.
		if (btnPositive.getVisibility() == View.VISIBLE && btnNegative.getVisibility() == View.GONE) {
			findViewById(R.id.view_line2).setVisibility(View.GONE);
		} else if (btnPositive.getVisibility() == View.GONE && btnNegative.getVisibility() == View.VISIBLE) {
			findViewById(R.id.view_line2).setVisibility(View.GONE);
		} else if (btnPositive.getVisibility() == View.GONE && btnNegative.getVisibility() == View.GONE) {
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
			findViewById(R.id.view_line1).setVisibility(View.GONE);
			findViewById(R.id.layoutCenter).setPadding(0, 0, 0, 0);
		}

		// A custom view takes precedence; the adapter is ignored whenever customView is set. The
		// transparent background applies only to the custom-view case.
		if (params.customView != null) {
			layoutContent.addView(params.customView);
			if (params.transparentBackground) {
				findViewById(R.id.layoutDialog).setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (params.adapter != null) {
			ListView lv = new ListView(params.context);
			layoutContent.addView(lv);
			lv.setAdapter(params.adapter);
			if (params.itemListener != null) {
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The item position is passed as "which", and the dialog closes after
						// every item click.
						params.itemListener.onClick(CustomDialog.this, position);
						dismiss();
					}
				});
			}
		}

		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		DensityUtil densityUtil = DensityUtil.getInstance(getContext());
		// Width is 84% of the screen width, truncated: on a 1080 px wide screen, 1080 × 0.84 =
		// 907.2, giving 907 px.
		wlp.width = (int) (densityUtil.getScreenWidth() * 0.84);
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.gravity = Gravity.CENTER;
		if (params.animated) {
			wlp.windowAnimations = R.style.DialogAnimServeDay;
		}
		// The window's own background is cleared so that only the inflated layout's background is
		// drawn around the content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置窗口背景色透明
		getWindow().setAttributes(wlp);
	}

	/**
	 * Collects settings into a fresh Params; later calls to the same setter overwrite earlier
	 * ones.
	 */
	public static class Builder {
		Params params;

		public Builder(Context context) {
			params = new Params();
			params.context = context;
		}

		public Context getContext2(){
			return params.context;
		}
		
		public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
			params.adapter = adapter;
			params.itemListener = listener;
			return this;
		}

		public Builder setTitle(int resId) {
			// Resolves the string through the builder's context at call time.
			return setTitle(params.context.getString(resId));
		}

		public Builder setTitle(String title) {
			params.title = title;
			return this;
		}

		public Builder setView(View v) {
			params.customView = v;
			return this;
		}

		public Builder setTransparentBackground() {
			params.transparentBackground = true;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			params.message = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			params.iconRes = iconId;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			params.cancelable = cancelable;
			return this;
		}

		public Builder setCancelOnBack(boolean canceledOnBack) {
			params.cancelOnBack = canceledOnBack;
			return this;
		}

		public Builder setCancelOnTouch(boolean canceledOnTouchOutside) {
			params.cancelOnTouch = canceledOnTouchOutside;
			return this;
		}

		public Builder setPositiveButton(OnClickListener listener) {
			// With no text given, the positive button uses the btn_confirm string; the negative
			// variant below uses btn_cancel.
			params.positiveText = params.context.getString(R.string.btn_confirm);
			params.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, OnClickListener listener) {
			params.positiveText = params.context.getString(textId);
			params.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			params.positiveText = text;
			params.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(OnClickListener listener) {
			params.negativeText = params.context.getString(R.string.btn_cancel);
			params.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, OnClickListener listener) {
			params.negativeText = params.context.getString(textId);
			params.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			params.negativeText = text;
			params.negativeListener = listener;
			return this;
		}

		public Builder setOnDismissListener(OnDismissListener onDismissListener) {
			params.dismissListener = onDismissListener;
			return this;
		}

		public Builder setAnimated(boolean animated) {
			params.animated = animated;
			return this;
		}

		/**
		 * cancelOnTouch is not used here; touching outside cancels whenever cancelable is true.
		 * cancelOnTouch only decides whether a button click dismisses (see buttonListener).
		 */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(params);
			dialog.setCancelable(params.cancelable);
			if (params.cancelable) {
				dialog.setCanceledOnTouchOutside(true);
			}
			dialog.setOnCancelListener(params.cancelListener);
			dialog.setOnDismissListener(params.dismissListener);
			return dialog;
		}
	}

	/**
	 * Defaults: cancelable, back-dismissable and dismissed on button click, with no animation and
	 * an opaque dialog background.
	 */
	protected static class Params {
		Context context;
		String title;
		CharSequence message;
		View customView;
		String positiveText, negativeText;
		int iconRes;
		boolean cancelable = true;
		boolean cancelOnBack = true;
		boolean cancelOnTouch = true;
		boolean animated = false;
		boolean transparentBackground = false;
		DialogInterface.OnCancelListener cancelListener;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativeListener;
		DialogInterface.OnDismissListener dismissListener;
		ListAdapter adapter;
		DialogInterface.OnClickListener itemListener;
	}

	/**
	 * Dismisses first (when cancelOnTouch is set), then calls the caller's listener. The
	 * listener's "which" is the button's view id, not a DialogInterface.BUTTON_* constant, so
	 * callers must compare it with R.id.btnPositive or R.id.btnNegative.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (params.cancelOnTouch) {
				dismiss();
			}
			int id = v.getId();
			if (id == R.id.btnPositive) {
				if (params.positiveListener != null) {
					params.positiveListener.onClick(CustomDialog.this, R.id.btnPositive);
				}
			} else if (id == R.id.btnNegative) {
				if (params.negativeListener != null) {
					params.negativeListener.onClick(CustomDialog.this, R.id.btnNegative);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		if (params.cancelOnBack) {
			dismiss();
		}
		// super.onBackPressed still runs, and Dialog cancels there when it is cancelable. So back
		// leaves the dialog open only if both cancelOnBack and cancelable are false.
		super.onBackPressed();
	}
}
