/*
 * Holds the user's device list and the security settings that match it by device id, with lookups
 * and in-place updates over both. updateDevInfo merges a fresh copy by id, replacing matched
 * entries while keeping order. removeDev rebuilds the list without one id. The binding queries
 * rely on DevDetailModel.isBinded.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.setting.SecsetModel;

import java.io.Serializable;
import java.util.ArrayList;

public class DevsInfoModel implements Serializable{

	public DevDetailModel[] devList;
	public SecsetModel[] secset;

	@JSONField(serialize=false)
	public boolean hasDevs(){
		return getDevSize() > 0;
	}
	
	@JSONField(serialize=false)
	public DevDetailModel getDev(String id){
		if (id != null && devList != null) {
			for (DevDetailModel dev : devList) {
				if (id.equals(dev.id)) {
					return dev;
				}
			}
		}
		return null;
	}

	@JSONField(serialize=false)
	public void updateDevInfo(DevsInfoModel devsInfo) {
		if (devsInfo != null && devsInfo.hasDevs()) {
			int size = getDevSize();
			for (int i = 0; i < size; i++) {
				// Only devices already in this list are refreshed; devices that exist only in
				// devsInfo are not added.
				DevDetailModel dev = devsInfo.getDev(devList[i].id);
				if (dev != null) {
					devList[i] = dev;
				}
			}
			// Security settings are merged the same way, matched by devid.
			size = getSecsetSize();
			
			for (int i = 0; i < size; i++){
				SecsetModel secset = devsInfo.getSecset(this.secset[i].devid);
				if (secset != null) {
					this.secset[i] = secset;
				}
			}
		}
	}

	@JSONField(serialize=false)
	public void removeDev(String id) {
		ArrayList<DevDetailModel> devs = new ArrayList<DevDetailModel>();
		// Every device whose id equals the given id is dropped, duplicates included.
		for (DevDetailModel dev : devList) {
			if (!dev.id.equals(id)) {
				devs.add(dev);
			}
		}
		devList = devs.toArray(new DevDetailModel[] {});
	}

	@JSONField(serialize=false)
	public int getDevSize() {
		return devList == null ? 0 : devList.length;
	}

	@JSONField(serialize=false)
	public int getSecsetModel(String devid) {
		if (devid != null && secset != null) {
			for (SecsetModel set : secset) {
				if (devid.equals(set.devid)) {
					return set.mode;
				}
			}
		}
		// Returns mode 2 when devid or secset is null or no setting matches.
		return 2;
	}

	@JSONField(serialize=false)
	public SecsetModel getSecset(String devid) {
		if (devid != null && secset != null) {
			for (SecsetModel set : secset) {
				if (devid.equals(set.devid)) {
					return set;
				}
			}
		}
		return null;
	}
	
	@JSONField(serialize=false)
	public int getSecsetSize(){
		return secset == null ? 0 : secset.length;
	}

	@JSONField(serialize=false)
	public boolean hasBindDev(String devid) {
		if (devList != null && devList.length > 0) {
			for (DevDetailModel dev : devList) {
				if (dev.id.equals(devid) && dev.isBinded()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	@JSONField(serialize=false)
	public String checkBindDevid(String devid){
		int size = getDevSize();
		if (size > 0)  {
			for (int i = 0; i < size; i++){
				if (devList[i].id.equals(devid) && devList[i].isBinded()) {
					return devid;
				}
			}
			for (int i = 0; i < size; i++){
				if (devList[i].isBinded()) {
					return devList[i].id;
				}
			}
		}
		return null;
	}
	
	@JSONField(serialize=false)
	public ArrayList<DevDetailModel> getBindedDevs(){
		// Returns null when devList is empty or missing, but an empty list when devices exist and
		// none is bound.
		int size = getDevSize();
		if (size > 0) {
			ArrayList<DevDetailModel> d = new ArrayList<DevDetailModel>();
			for (int i = 0; i < size; i++){
				if (devList[i].isBinded()) {
					d.add(devList[i]);
				}
			}
			return d;
		}
		return null;
	}
}
