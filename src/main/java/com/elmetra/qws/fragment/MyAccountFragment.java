/*
 * Builds the account screen: onCreateView inflates the layout, attaches the shared header with a
 * back button to the host activity, and registers this fragment as the click listener of the
 * account-settings button, whose taps onClick turns into a call to
 * OptionActivity.startAccountSetting.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class MyAccountFragment extends BaseFragment implements View.OnClickListener {
	private HeaderBar titleBar = new HeaderBar();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_account, null);
		titleBar.bindFragmentHeader(this, view);
		titleBar.setTitle("");
		titleBar.setBackButton(activity);
		view.findViewById(R.id.btnAccountSet).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the settings button registers this listener here, so any other id falls through to
		// the empty default.
		switch (v.getId()) {
		case R.id.btnAccountSet:
			OptionActivity.startAccountSetting(activity);
			break;

		default:
			break;
		}
	}

	@Override
	public String getTitle() {
		// Returns the class name as a fixed identifier string.
		return "MyAccountFragment";
	}
}
