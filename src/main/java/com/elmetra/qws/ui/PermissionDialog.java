/*
 * Builds and immediately shows a dialog that cannot be cancelled, explaining that contacts cannot
 * be used and offering to open settings. DeviceUtils.isAppDetailsSupported() chooses between two
 * versions. One points to this app's details page in settings. The other points to the general
 * settings screen. The cancel button runs the caller's negativeListener. The settings button first
 * runs the optional extraListener and then starts the settings activity.
 */
package com.elmetra.qws.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.submarine.R;

public class PermissionDialog {
	
	public static Dialog showPermissionDialog(final Context context, OnClickListener negativeListener){
		// Same dialog with no extra action on the settings button.
		return showPermissionDialog(context, negativeListener, null);
	}

	public static Dialog showPermissionDialog(final Context context, OnClickListener negativeListener, final OnClickListener extraListener){

		Dialog dialog;
		if(DeviceUtils.isAppDetailsSupported()){
			// Both back and outside touch are disabled, so the dialog closes only through its two
			// buttons, which dismiss it by default.
			dialog = new CustomDialog.Builder(context)
					.setCancelOnBack(false)
					.setCancelable(false)
					.setTitle("无法使用通讯录")
					.setMessage("请到\"设置-应用-骑卫士-权限\"中开启权限")
					.setNegativeButton(R.string.btn_cancel, negativeListener)
					.setPositiveButton(R.string.btn_to_setting, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (extraListener != null) {
								extraListener.onClick(dialog, which);
							}
							Intent i = new Intent();
							// NEW_TASK lets the settings screen start even when the context is not
							// an activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							// A "package:" URI naming this app selects its own details page.
							i.setData(Uri.fromParts("package", context.getPackageName(), null));
							context.startActivity(i);
						}
					})
					.create();

		}else{
			dialog = new CustomDialog.Builder(context)
					.setCancelOnBack(false)
					.setCancelable(false)
					.setTitle("无法使用通讯录")
					.setMessage("请开启通讯录权限")
					.setNegativeButton(R.string.btn_cancel, negativeListener)
					.setPositiveButton(R.string.btn_to_setting, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (extraListener != null) {
								extraListener.onClick(dialog, which);
							}
							Intent i = new Intent();
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction("android.settings.SETTINGS");
							context.startActivity(i);
						}
					})
					.create();

		}
		dialog.show();
		return dialog;
	}
}
