/*
 * Copies the display fields of one bike user entry at construction and tags the entry with a
 * status. STATUS_APPLY marks an entry from the apply list, which isApply reports.
 */
package com.elmetra.qws.model.viewmodel;

import android.text.TextUtils;

import com.elmetra.qws.model.DevUsersModel;

/**
 * 车辆用户分组的model
 */
public class BikeUserViewModel {
	
	public final static int STATUS_APPLY = 1;
	public final static int STATUS_NOEMAL = 2;
	
	private int status;//1: 申请列表的
	private DevUsersModel.BikeUserModel data;
	private String icon, name;
	private boolean isMaster;
	private int sex;
	
	/**
	 * data must be non-null here because its getters are called at once, even though getViceName
	 * later checks it for null.
	 */
	public BikeUserViewModel(int status, DevUsersModel.BikeUserModel data){
		this.status = status;
		this.data = data;
		this.icon = data.getIcon();
		this.name = data.nick_name;
		this.isMaster = data.isMaster();
		this.sex = data.getDefalutSexResid();
	}
	
	/**
	 * Prefers the user's non-empty comment over the nickname copied at construction.
	 */
	public String getViceName(){
		return  data!=null && !TextUtils.isEmpty(data.comment) ?
				data.comment :
				name;
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public DevUsersModel.BikeUserModel getData() {
		return data;
	}

	public boolean isMaster() {
		return isMaster;
	}
	
	public boolean isApply(){
		return STATUS_APPLY == status;
	}
	
	public int getSex() {
		return sex;
	}
}
