/*
 * Shows a screen whose content is a HomeAddressMapFragment placed into the layout's container
 * view.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.fragment.HomeAddressMapFragment;
import com.elmetra.submarine.R;

public class HomeSetActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_set);
		
		replaceFragment(R.id.container, new HomeAddressMapFragment());
	}

}
