/*
 * Shows a photo options dialog for one item position in a FeatureAdapter. The user can delete the
 * photo, replace it or cancel. show() stores the activity, adapter and position, then returns the
 * dialog without displaying it. Delete calls the adapter's deleteAt with the stored position.
 * Replace starts an image pick using ImageSelectDialog.REQUEST_ALBUM, so the activity's existing
 * album result handling processes it. Afterwards, getPosition() tells it which item to update.
 */
package com.elmetra.qws.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.elmetra.qws.adapter.FeatureAdapter;
import com.elmetra.submarine.R;

public class PhotoEditDialog implements View.OnClickListener {
	private CustomDialog dialog;
	private Activity activity;
	private int position;
	private FeatureAdapter listener;

	public PhotoEditDialog() {
		super();
	}

	public CustomDialog show(Activity activity, FeatureAdapter listener, int i) {
		this.listener = listener;
		this.activity = activity;
		this.position = i;

		View v = LayoutInflater.from(this.activity).inflate(R.layout.view_select_photo_edit, null);
		v.findViewById(R.id.tv_delete_photo).setOnClickListener(this);
		v.findViewById(R.id.tv_change_photo).setOnClickListener(this);
		v.findViewById(R.id.tv_cancel).setOnClickListener(this);

		dialog = new CustomDialog.Builder(activity).setTitle("照片设置").setView(v).create();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				dialog.dismiss();
				break;
			case R.id.tv_change_photo:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Uses the same request code as the image selection dialog, so the activity cannot
				// tell from the code alone which of the two started the request. It must use
				// getPosition() to find the item.
				activity.startActivityForResult(intent, ImageSelectDialog.REQUEST_ALBUM);
				dialog.dismiss();
				break;
			case R.id.tv_delete_photo:
				// Calls whatever adapter is current, including one set later with setListener.
				listener.deleteAt(position);
				dialog.dismiss();
				break;
		}
	}

	/**
	 * Still returns the position stored by the last show() after the dialog closes; callers use it
	 * when the album result arrives.
	 */
	public int getPosition() {
		return position;
	}

	public void setListener(FeatureAdapter listener) {
		this.listener = listener;
	}

}
