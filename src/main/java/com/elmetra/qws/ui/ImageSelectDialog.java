/*
 * Shows a dialog that offers three choices: pick an image from the gallery, take a photo with the
 * camera, or cancel. The owning activity or fragment receives the results. A showDialog overload
 * records whether the caller is an activity or a fragment, and onClick uses that flag to decide
 * who starts the request. Both overloads build the dialog without showing it. The camera path
 * first creates a cache file and keeps its Uri for getImageUri(). It then runs a camera permission
 * request, and on SecurityException it explains the permission and links to app settings.
 */
package com.elmetra.qws.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.elmetra.qws.contacts.CameraPermission;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.CacheFileUtil;
import com.elmetra.submarine.R;

public class ImageSelectDialog implements View.OnClickListener {
	/**
	 * Request codes that the caller's onActivityResult or permission callback matches against.
	 */
	public final static int REQUEST_ALBUM = 10002;
	public final static int REQUEST_CAMERA = 10003;

	private CustomDialog dialog;
	private Activity activity;
	private Fragment fragment;
	private boolean fromFragment = false;
	private Uri imageUri;

	/**
	 * Returns the dialog without showing it; the caller must call show().
	 */
	public CustomDialog showDialog(Activity activity, String title) {
		fromFragment = false;
		this.activity = activity;
		View v = LayoutInflater.from(this.activity).inflate(R.layout.view_select_img, null);
		v.findViewById(R.id.btnPhotoAlbum).setOnClickListener(this);
		v.findViewById(R.id.btnCamera).setOnClickListener(this);
		v.findViewById(R.id.btnCancel).setOnClickListener(this);

		dialog = new CustomDialog.Builder(activity).setTitle(title).setView(v).create();
		return dialog;
	}

	public CustomDialog showDialog(Fragment fragment, String title) {
		fromFragment = true;
		this.fragment = fragment;
		// The fragment's activity is used for inflating and building the dialog, so the fragment
		// must be attached when this is called.
		activity = this.fragment.getActivity();
		View v = LayoutInflater.from(activity).inflate(R.layout.view_select_img, null);
		v.findViewById(R.id.btnPhotoAlbum).setOnClickListener(this);
		v.findViewById(R.id.btnCamera).setOnClickListener(this);
		v.findViewById(R.id.btnCancel).setOnClickListener(this);

		dialog = new CustomDialog.Builder(activity).setTitle(title).setView(v).create();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnPhotoAlbum) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Starting the request from the fragment sends the result to the fragment's own
			// onActivityResult instead of the activity's.
			if (!fromFragment) {
				activity.startActivityForResult(intent, REQUEST_ALBUM);
			} else {
				fragment.startActivityForResult(intent, REQUEST_ALBUM);
			}
			dialog.dismiss();
		} else if (id == R.id.btnCamera) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Stored before the permission request, so getImageUri() returns the output file
			// location however the request turns out.
			imageUri = Uri.fromFile(CacheFileUtil.createCameraFile(activity));
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			try {
				if (!fromFragment) {
					// The request result is stored in the shared static
					// CameraPermission.permission field, not on this instance.
					CameraPermission.permission = CameraPermission.get("com.elmetra.qws").request(activity, REQUEST_CAMERA);
				} else {
					CameraPermission.permission = CameraPermission.get("com.elmetra.qws").request(fragment.getActivity(), REQUEST_CAMERA);
				}
			} catch (SecurityException e) {
				// Uses the same owner the dialog was built for. Its positive button opens this
				// app's settings page.
				final Context dialogContext = !fromFragment ? activity : fragment.getContext();
				CustomDialog.Builder b = new CustomDialog.Builder(dialogContext).setTitle("提示").setMessage("我们需要获得\"相机\"权限才能为您提供服务").setPositiveButton(R.string.btn_to_setting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtil.openAppSettings(dialogContext);
					}
				});
				b.create().show();
			}
			dialog.dismiss();
		} else if (id == R.id.btnCancel) {
			dialog.dismiss();
		}
	}

	public Uri getImageUri() {
		return imageUri;
	}
}
