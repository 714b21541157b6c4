/*
 * Builds a grid of control buttons for one bike. onCreateView first loads the bike record for the
 * "bike_id" argument from UserInfoStorage and chooses which button types to show. It then finds
 * the views and attaches a four-column grid whose adapter reads the chosen visibleButtons array.
 * Each cell maps its button type to an icon and a label through createButtonItem, and forwards
 * taps to the listener installed with setListener.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.submarine.R;

public class BikeCtrlFragment extends BaseFragment {
	private View rootView;
	private View toastView;
	private RecyclerView buttonList;
	private TextView electricNumText;
	private TextView canDriveText;
	private TextView electricStateText;
	private RelativeLayout arrowLayout;
	private ImageView arrowIcon;

	private ButtonAdapter buttonAdapter;
	/**
	 * Set through setListener. Button taps are ignored while it is null.
	 */
	private ButtonClickListener listener;
	private BikeInfoModel bikeInfo;
	private DeviceInfoModel mainDevice;
	/**
	 * BikeButtons constants in display order, filled by loadBikeInfo and read by position in the
	 * adapter, so grid cell i shows visibleButtons[i].
	 */
	private int[] visibleButtons;

	private interface ButtonClickListener{
		void onButtonClick(int type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bike_ctrl, container, false);
		// Must run before initViews, because attaching the adapter lets getItemCount read
		// visibleButtons.length.
		loadBikeInfo();
		initViews();
		return rootView;
	}

	/**
	 * Picks visibleButtons from the bike's devices and from whether the user is master. Any device
	 * whose alertor reports isRemoteCtrl sets hasLikeCard, and any whose func reports
	 * isRemotePower sets hasElecChker. Example: a master whose only device is remote-power gets
	 * BAOCHE, TINGDIAN, BUYSERVICE, SAFESET, DEVMGR and HELPFINDCAR, six buttons in all.
	 */
	private void loadBikeInfo(){
		int bikeId = getArguments().getInt("bike_id");
		bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
		mainDevice = bikeInfo.getMainDevice();
		if (mainDevice != null){
			DeviceInfoModel[] devices = bikeInfo.devices;
			boolean hasLikeCard = false;
			boolean hasElecChker = false;
			// The flags only ever switch on, so one matching device among several is enough.
			for (int i = 0; i < devices.length; i++){
				if (devices[i].func.alertor.isRemoteCtrl()){
					hasLikeCard = true;
				}
				if (devices[i].func.isRemotePower()){
					hasElecChker = true;
				}
			}
			// TINGDIAN appears only with hasElecChker, RENCHECK only with hasLikeCard, and both of
			// them plus HELPFINDCAR only for a master. A non-master gets the same four base
			// buttons whatever devices exist.
			if (hasLikeCard && hasElecChker && bikeInfo.isMaster()){
				visibleButtons = new int[]{BikeButtons.BAOCHE, BikeButtons.TINGDIAN, BikeButtons.RENCHECK,
						BikeButtons.BUYSERVICE,BikeButtons.SAFESET, BikeButtons.DEVMGR, BikeButtons.HELPFINDCAR};
			} else if (!hasLikeCard && hasElecChker && bikeInfo.isMaster()){
				visibleButtons = new int[]{BikeButtons.BAOCHE, BikeButtons.TINGDIAN,BikeButtons.BUYSERVICE,
						BikeButtons.SAFESET, BikeButtons.DEVMGR, BikeButtons.HELPFINDCAR};
			} else if (hasLikeCard && !hasElecChker && bikeInfo.isMaster()){
				visibleButtons = new int[]{BikeButtons.BAOCHE, BikeButtons.RENCHECK, BikeButtons.BUYSERVICE,
						BikeButtons.SAFESET, BikeButtons.DEVMGR, BikeButtons.HELPFINDCAR};
			} else if (bikeInfo.isMaster()){
				visibleButtons = new int[]{BikeButtons.BAOCHE, BikeButtons.BUYSERVICE, BikeButtons.SAFESET,
						BikeButtons.DEVMGR, BikeButtons.HELPFINDCAR};
			} else {
				visibleButtons = new int[]{BikeButtons.BAOCHE, BikeButtons.BUYSERVICE, BikeButtons.SAFESET,
						BikeButtons.DEVMGR};
			}
		} else {
			// With no main device the device scan is skipped and only the four base buttons are
			// shown.
			visibleButtons = new int[]{BikeButtons.BAOCHE, BikeButtons.BUYSERVICE, BikeButtons.SAFESET,
					BikeButtons.DEVMGR};
		}
	}

	private void initViews(){
		toastView = rootView.findViewById(R.id.tv_toast);
		buttonList = (RecyclerView) rootView.findViewById(R.id.rv_bike_ctrl_buttons);
		electricNumText = (TextView) rootView.findViewById(R.id.tv_electric_num);
		canDriveText = (TextView) rootView.findViewById(R.id.tv_can_drive);
		electricStateText = (TextView) rootView.findViewById(R.id.tv_electric_state);
		arrowLayout = (RelativeLayout) rootView.findViewById(R.id.rl_arrow);
		arrowIcon = (ImageView) rootView.findViewById(R.id.iv_arrow);

		// Four columns, so seven buttons lay out as one row of four and one row of three.
		buttonList.setLayoutManager(new GridLayoutManager(getContext(), 4));
		buttonAdapter = new ButtonAdapter();
		buttonList.setAdapter(buttonAdapter);
	}

	/**
	 * These values serve both as entries in visibleButtons and as switch cases in
	 * createButtonItem, so a new type needs a case there as well.
	 */
	private interface BikeButtons{
		int BAOCHE = 0;
		int TINGDIAN = 1;
		int RENCHECK = 2;
		int BUYSERVICE = 3;
		int SAFESET = 4;
		int DEVMGR = 5;
		int HELPFINDCAR = 6;
	}

	class ButtonAdapter extends RecyclerView.Adapter {
		@Override
		public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createButtonHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindButtonHolder((ButtonViewHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			// The count follows visibleButtons, which loadBikeInfo sets once per view creation.
			return visibleButtons.length;
		}

		public ButtonViewHolder createButtonHolder(ViewGroup parent, int viewType){
			View v = LayoutInflater.from(getContext())
					.inflate(R.layout.item_bike_ctrl_button, parent, false);
			ButtonViewHolder holder = new ButtonViewHolder(v);
			return holder;
		}

		public void bindButtonHolder(ButtonViewHolder holder, int position){
			// buttonType is final so the click listener captures the type for this binding. A
			// recycled holder gets a fresh listener the next time it is bound.
			final int buttonType = visibleButtons[position];
			ButtonItem item = createButtonItem(buttonType);
			holder.icon.setImageResource(item.iconRes);
			holder.labelView.setText(item.label);
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read when the cell is tapped, not when it is bound, so a
					// setListener call after the grid is shown still takes effect.
					if (listener != null){
						listener.onButtonClick(buttonType);
					}
				}
			});
		}
	}

	/**
	 * Maps a button type to its drawable and label string resource. A type with no case returns
	 * null.
	 */
	private ButtonItem createButtonItem(int type){
		ButtonItem item;
		switch (type){
			case BikeButtons.BAOCHE:{
				item = new ButtonItem(R.drawable.ic_car_repo, getResources().getString(R.string.car_repo));
				break;
			}
			case BikeButtons.TINGDIAN:{
				item = new ButtonItem(R.drawable.ic_remote_shutdown_on, getResources().getString(R.string.remote_shutdown));
				break;
			}
			case BikeButtons.RENCHECK:{
				item = new ButtonItem(R.drawable.ic_remote_ctrl, getResources().getString(R.string.remote_ctrl));
				break;
			}
			case BikeButtons.BUYSERVICE:{
				item = new ButtonItem(R.drawable.china_mobile, getResources().getString(R.string.buy_service));
				break;
			}
			case BikeButtons.SAFESET:{
				item = new ButtonItem(R.drawable.ic_safe_high, getResources().getString(R.string.safe_setting));
				break;
			}
			case BikeButtons.DEVMGR:{
				item = new ButtonItem(R.drawable.ic_gps_setting, getResources().getString(R.string.device_mgr));
				break;
			}
			case BikeButtons.HELPFINDCAR:{
				item = new ButtonItem(R.drawable.ic_help_me_find_car, getResources().getString(R.string.help_me_find_car));
				break;
			}
			default:
				item = null;
		}
		return item;
	}

	class ButtonItem{
		int iconRes;
		String label;

		public ButtonItem(int iconRes, String label) {
			this.iconRes = iconRes;
			this.label = label;
		}
	}

	private class ButtonViewHolder extends RecyclerView.ViewHolder{
		ImageView icon;
		TextView labelView;
		View container;

		public ButtonViewHolder(View v) {
			super(v);
			icon = (ImageView) v.findViewById(R.id.iv_cover);
			labelView = (TextView) v.findViewById(R.id.tv_ctrl_type);
			container = v.findViewById(R.id.ll_button_item);
		}
	}

	public void setListener(ButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public String getTitle() {
		return "BikeCtrlFragment";
	}
}
