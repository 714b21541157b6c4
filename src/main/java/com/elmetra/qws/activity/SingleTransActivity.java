/*
 * Shows a test-notification dialog for the type-9 request built by launch(), offering to open
 * AppTestActivity with the caller's from tag. The activity finishes itself when the dialog is
 * dismissed or when the type does not match.
 */
package com.elmetra.qws.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.ui.CustomDialog;

/**
 * 显示测试通知已发出的对话框，对话框关闭时结束该Activity。
 */
public class SingleTransActivity extends BaseFragmentActivity {
	public static final int TYPE_TEST_NOTIFY = 9;

	private int requestType;
	private WarnTool.WarnInfo warnInfo;
	private Dialog notifyDialog;

	/**
	 * Ties the activity's lifetime to the dialog: however the dialog closes, the activity
	 * finishes.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields -1, which goes straight to finish without showing anything.
		requestType = getIntent().getIntExtra("type", -1);
		if (requestType == TYPE_TEST_NOTIFY) {
			showTestNotice();
		} else {
			finish();
		}
	}

	private void showTestNotice() {
		final String from = getIntent().getStringExtra("param_from");
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		notifyDialog = builder.setOnDismissListener(dismissListener).setTitle("测试通知")
				.setMessage((CharSequence) "测试通知已发出，您可进入App继续完成测试。")
				.setPositiveButton("进入App", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppTestActivity.startNewTask(context, true, from);
					}
				}).setNegativeButton("忽略", null).create();
		notifyDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still open so its window is not left behind by the destroyed
		// activity.
		if (notifyDialog != null)
			notifyDialog.dismiss();
	}

	public static void launch(Context context, String from) {
		Intent intent = new Intent(context, SingleTransActivity.class);
		// NEW_TASK lets callers start this from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", TYPE_TEST_NOTIFY);
		intent.putExtra("param_from", from);
		context.startActivity(intent);
	}
}
