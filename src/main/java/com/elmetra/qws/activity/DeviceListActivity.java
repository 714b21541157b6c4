/*
 * Shows the user's bikes in a pull-to-refresh list and lets the user open, rename or bind one. A
 * network reload goes through loadDevices(true); on success its callback calls loadDevices(false),
 * which renders whatever DataManager holds and toggles the no-data view. That local render also
 * runs after a rename or a grant broadcast. A swipe, an OK return for request code 1 and onCreate
 * each do a full reload.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.a_2;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.DataManager;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.DevDetailModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.submarine.R;

public class DeviceListActivity extends BaseFragmentActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private Button bindButton;

	private DeviceAdapter adapter;

	private HeaderBar titleBar = new HeaderBar();
	private DataManager dataManager = DataManager.getInstance();

	/**
	 * onPrepare and onResult show the header loading and the swipe spinner for the length of the
	 * request, so swipes and reloads started in code look the same. A failed reply only hides the
	 * no-data view and keeps the current rows.
	 */
	private HttpListener loadCallback = new HttpListener() {
		public void onPrepare() {
			titleBar.showLoading();
			refreshLayout.setRefreshing(true);
		}

		public void onResult(String result) {
			titleBar.hideLoading();
			refreshLayout.setRefreshing(false);
			ResultV2 response = new ResultV2(result);
			if (response.isSuccess(context)) {
				loadDevices(false);
			} else {
				hideNoData2();
			}
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy. A grant action re-renders from
	 * DataManager without a new request.
	 */
	LocalBroadcast.OnEvent localEventListener = new LocalBroadcast.OnEvent() {
		@Override
		public void onEvent(Context context, String action,
				LocalBroadcast.BroadcastParam event) {
			if ("action_grant_sucess".equals(action)) {
				loadDevices(false);
			}
		}

		@Override
		public String[] registerActions() {
			return new String[] { "action_grant_sucess" };
		}
	};

	/**
	 * With request true the method only starts the list request and returns; the rows change
	 * later, when loadCallback calls back with false. A null or empty array shows the no-data
	 * view.
	 */
	private void loadDevices(boolean request) {
		if (request) {
			HttpMethods.getInstance(context).getBikeList(loadCallback);
			return;
		}

		DevDetailModel[] devices = dataManager.getDevices();
		adapter.setItems(devices);
		if (null == devices || devices.length == 0) {
			showNoData2();
		} else {
			hideNoData2();
		}
	}

	private void refreshBindButton() {
		UserInfoModel user = dataManager.getUserInfo();
		// The button is only disabled here and never re-enabled, so it reflects the user info from
		// the time onCreate ran.
		if (!user.funcEnable("mybikes_add")) {
			bindButton.setEnabled(false);
		}
	}

	/**
	 * On success the list is re-rendered from DataManager rather than fetched again. A failed
	 * reply leaves the rows untouched.
	 */
	public void renameDevice(final String deviceId, String name) {
		ApiService.getInstance(context).requestUpdateDeviceName(deviceId, name,
				new HttpListener() {
					@Override
					public void onPrepare() {
						titleBar.showLoading();
					}

					@Override
					public void onResult(String response) {
						titleBar.hideLoading();
						ResultV2 result = new ResultV2(response);
						if (!result.isSuccess(context)) {
							return;
						}
						loadDevices(false);
						showToast("");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with an OK result triggers a network reload.
		if (resultCode == RESULT_OK && 1 == requestCode) {
			loadDevices(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBind:
			CaptureActivity.startScan(this);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devs);

		titleBar.bindActivityHeader(this);
		titleBar.setTitle("");
		titleBar.setBackButton(this);

		initNoDataView();

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		listView = (ListView) findViewById(R.id.list);
		bindButton = (Button) findViewById(R.id.btnBind);
		findViewById(R.id.btnBind).setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		refreshLayout.setColorSchemeResources(R.color.refresh_color_1,
				R.color.refresh_color_2, R.color.refresh_color_3,
				R.color.refresh_color_4);
		refreshLayout.setOnRefreshListener(this);

		LocalBroadcast.getInstance().register(localEventListener);

		// The adapter exists before the first load, because both the load callback and the
		// broadcast listener render into it.
		adapter = new DeviceAdapter(context);
		listView.setAdapter(adapter);

		loadDevices(true);
		refreshBindButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcast.getInstance().unregister(localEventListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DevDetailModel device = adapter.getItemAt(position);
		if (!device.isBinded()) {
			return;
		}

		// remember that this entry was opened, which hides its mark
		AppStorage.getInstance(this).putUserValue("" + position, "1");
		// device.id must be a decimal integer string, or Integer.parseInt throws
		// NumberFormatException. Request code 1 makes an OK result from the detail screen reload
		// the list.
		DeviceInfoActivity2.startWithIdForResult(this, Integer.parseInt(device.id), 1);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Every branch returns true, which consumes the long press so no item click follows. A
		// user without mybikes_bikedetail_rename sees the disabled message, and unbound bikes are
		// skipped.
		UserInfoModel user = dataManager.getUserInfo();
		if (!user.funcEnable("mybikes_bikedetail_rename")) {
			showToast(user.getFuncDisabledInfo());
			return true;
		}

		final DevDetailModel device = adapter.getItemAt(position);
		if (!device.isBinded()) {
			return true;
		}

		View customView = LayoutInflater.from(context).inflate(
				R.layout.dialog_update_nickname, null);
		final EditText nameInput = (EditText) customView
				.findViewById(R.id.etNickName);
		nameInput.setText(device.showName());
		// The cursor is placed after the current name only when there is one, so a null name never
		// reaches length().
		if (device.showName() != null) {
			nameInput.setSelection(device.showName().length());
		}

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameInput.getText().toString();
				renameDevice(device.id, name);
			}
		};

		new CustomDialog.Builder(context).setTitle("修改电动车名称")
				.setView(customView).setNegativeButton(cancelListener)
				.setPositiveButton(confirmListener).create().show();
		return true;
	}

	@Override
	public void onRefresh() {
		loadDevices(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Setting the adapter again makes the list rebuild every row, so getView re-reads the
		// stored marks after the user returns from another screen.
		listView.setAdapter(adapter);
	}

	public static class DeviceAdapter extends BaseListAdapter<DevDetailModel> {

		/**
		 * One instance serves all rows and is set up once in the constructor with half the screen
		 * size and ic_dev3.
		 */
		a_2 imageLoader = null;

		public DeviceAdapter(Context context) {
			super(context);
			imageLoader = new a_2(context);
			DensityUtil density = DensityUtil.getInstance(context);
			imageLoader.a(density.getScreenWidth() / 2, density.getScreenHeight() / 2);
			imageLoader.a(R.drawable.ic_dev3);
			imageLoader.b(R.drawable.ic_dev3);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			DeviceViewHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.item_dev, null);
				holder = new DeviceViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.ivDev);
				holder.nameView = (TextView) view.findViewById(R.id.tvName);
				holder.statusView = (TextView) view.findViewById(R.id.tvStatus);
				holder.markView = (ImageView) view
						.findViewById(R.id.ivMycarMark);
				holder.bindDateView = (TextView) view
						.findViewById(R.id.tvBindedDate);
				view.setTag(holder);
			} else {
				holder = (DeviceViewHolder) view.getTag();
			}

			DevDetailModel device = getItemAt(position);
			// A bike without a small picture gets the default drawable directly, which also
			// replaces any image left on a recycled row.
			if (TextUtils.isEmpty(device.pic_small)) {
				holder.icon.setImageResource(R.drawable.ic_dev3);
			} else {
				imageLoader.a(holder.icon, device.pic_small);
			}

			// The mark is keyed by the row position written in onItemClick. A stored 1 hides it,
			// and any other value, including none, shows it. For example, after row 0 is tapped,
			// key "0" holds 1 and that row's mark is hidden.
			String redHintShow = AppStorage.getInstance(context).getUserValue("" + position);
			if ("1".equals(redHintShow)) {
				holder.markView.setVisibility(View.GONE);
			} else {
				holder.markView.setVisibility(View.VISIBLE);
			}
			holder.nameView.setText(device.showName());
			// The status text is parsed as HTML, and the bind date is filled into the
			// lable_bind_date format string.
			holder.statusView.setText(Html.fromHtml(device.showStatus(context)));
			holder.bindDateView.setText(context.getString(
					R.string.lable_bind_date, device.bindeddate));
			return view;
		}

		private class DeviceViewHolder {
			public ImageView icon;
			public TextView nameView;
			public TextView bindDateView;
			public TextView statusView;
			public ImageView markView;
		}
	}

}
