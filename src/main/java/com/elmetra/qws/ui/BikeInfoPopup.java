/*
 * Popup window that shows remote-control content for one bike. The constructor inflates an empty
 * layout as the popup's content and sizes the popup to wrap it. It then uses the activity's
 * fragment manager to put a new RemoteControlFragment into the container with id fram_content. The
 * bike model is passed to the fragment as a serializable argument under the key "param".
 */
package com.elmetra.qws.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elmetra.qws.fragment.RemoteControlFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.submarine.R;

public class BikeInfoPopup extends PopupWindow {

	private View contentView;
	private FragmentActivity activity;

	/**
	 * Sets up only the base PopupWindow; no activity, content view or fragment is attached.
	 */
	public BikeInfoPopup(Context context) {
		super(context);
	}

	public BikeInfoPopup(FragmentActivity activity, BikeInfoModel bikeInfo){
		super(activity);
		this.activity = activity;
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.empty_layout, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		RemoteControlFragment remoteControlFragment = new RemoteControlFragment();
		Bundle bundle = new Bundle();
		// The fragment reads its bike data from this "param" argument.
		bundle.putSerializable("param",bikeInfo);
		remoteControlFragment.setArguments(bundle);
		// The transaction is committed asynchronously, so the fragment is added on a later pass of
		// the main thread, not inside this constructor.
		ft.replace(R.id.fram_content, remoteControlFragment).commit();

	}

}
