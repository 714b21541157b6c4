/*
 * Groups a vehicle's device list with vehicle-wide text fields for battery, drive and ACC status.
 * Devices are looked up and removed by id. The list also feeds a bounding box of device positions
 * and its centre, and both skip devices whose locType is 3. getCenterPoint relies on getSpanLatLng
 * and returns null whenever the box is null. DeviceDetailModel is a non-static inner class, so
 * each instance belongs to an enclosing BikeDetailModel.
 */
package com.elmetra.qws.model.location;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆详细信息
 * 
 * 
 */
public class BikeDetailModel {
	
	/** 车联网 总设备数量 */
	int devNum;
	/**  车载设备电瓶信息 */
	String battMsg;
	/**  熄火状态 */
	String canDrive;
	/**  ACC状态 */
	String acc;

	/**
	 * Starts as an empty list and can be replaced through the setter. getDeviceDetailModel checks
	 * for a null list, but deleteDevice and getSpanLatLng use the list directly, so those two need
	 * a non-null list.
	 */
	List<DeviceDetailModel> mDeviceDetailModelList=new ArrayList<DeviceDetailModel>();

	public int getDevNum() {
		return devNum;
	}
	public void setDevNum(int devNum) {
		this.devNum = devNum;
	}

	public List<DeviceDetailModel> getDeviceDetailModelList() {
		return mDeviceDetailModelList;
	}

	public void setDeviceDetailModelList(List<DeviceDetailModel> deviceDetailModelList) {
		this.mDeviceDetailModelList = deviceDetailModelList;
	}

	public String getBattMsg() {
		return battMsg;
	}

	public void setBattMsg(String battMsg) {
		this.battMsg = battMsg;
	}

	public String getCanDrive() {
		return canDrive;
	}

	public void setCanDrive(String canDrive) {
		this.canDrive = canDrive;
	}

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public void deleteDevice(int devId){
		// When no device has the id, remove receives null; a standard list then changes only if it
		// holds a null element.
		mDeviceDetailModelList.remove(getDeviceDetailModel(devId));
	}

	public DeviceDetailModel getDeviceDetailModel(int devId){
		if (mDeviceDetailModelList!=null){
			// A linear scan that returns the first device with the id. Later duplicates are never
			// returned, and no match gives null.
			for (int i = 0; i < mDeviceDetailModelList.size(); i++) {
				DeviceDetailModel model = mDeviceDetailModelList.get(i);
				if (model.getDevId()==devId){
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * 获取定位类型不为3的设备所覆盖的经纬度范围
	 * @return [最小经纬度, 最大经纬度]，没有这样的设备时为 null
     */
	public LatLng[] getSpanLatLng(){
		// These stay 0.0 only when no device qualifies, and in that case they go unused because
		// null is returned.
		double left_x = 0.00,left_y = 0.00,right_x = 0.00,right_y = 0.00;
        DeviceDetailModel deviceDetailModel = null;

        // 找到第一个定位类型不为3的设备
        for (int i = 0; i < mDeviceDetailModelList.size(); i++) {
            DeviceDetailModel candidate = mDeviceDetailModelList.get(i);
            int locType = candidate.getLocType();
            if (locType == 3){
                continue;
            }
            deviceDetailModel = candidate;
            break;
        }
        if (deviceDetailModel!=null){
            // Seeds the box with the first qualifying device's position, so that device's
            // devLatLng must be non-null, like those of the others checked below.
            LatLng latLng = deviceDetailModel.getDevLatLng();
            left_x = latLng.longitude;
            left_y = latLng.latitude;
            right_x = latLng.longitude;
            right_y = latLng.latitude;
            // Starts at index 1 rather than just after the seed. Index 0 is either the seed or a
            // skipped locType-3 device, and visiting the seed again cannot change the box.
            // Example: positions (lng 120.1, lat 30.2) and (lng 120.3, lat 30.0) give corners
            // (30.0, 120.1) and (30.2, 120.3).
            for (int k = 1; k < mDeviceDetailModelList.size(); k++) {

                DeviceDetailModel deviceDetailModel1 = mDeviceDetailModelList.get(k);
                if (deviceDetailModel1.getLocType()==3){
                    continue;
                }
                LatLng latLng1= deviceDetailModel1.getDevLatLng();
                double lx = latLng1.longitude;
                double ly = latLng1.latitude;
                if (lx < left_x){
                    left_x = lx;
                }
                if (lx > right_x){
                    right_x = lx;
                }
                if (ly < left_y){
                    left_y = ly;
                }
                if (ly > right_y){
                    right_y = ly;
                }
            }

            LatLng[] latlngs = new LatLng[2];
            // LatLng takes latitude first, so the y values go before x: element 0 holds the
            // minimum latitude and longitude, and element 1 holds the maximum.
            latlngs[0] = new LatLng(left_y, left_x);
            latlngs[1] = new LatLng(right_y, right_x);
            return latlngs;
        }
		return null;
	}

	/***
	 * 获取经纬度范围的中心点
	 * @return
	 */
	public LatLng getCenterPoint(){
		// Without a device whose locType is not 3 there is no box, and no centre either.
		LatLng[] latLngs = getSpanLatLng();
		if (latLngs == null) return null;
		LatLng left_x  = latLngs[0];
		LatLng right_y = latLngs[1];
		// The centre is a plain average of the two corners. With the example box, (30.0+30.2)/2 =
		// 30.1 latitude and (120.1+120.3)/2 = 120.2 longitude.
		double centerLat = (left_x.latitude+right_y.latitude)/2;
		double centerLng = (left_x.longitude+right_y.longitude)/2;
		LatLng latLng = new LatLng(centerLat,centerLng);
		return latLng;
	}



	/**
	 * 设备详细信息
	 * 
	 * 
	 */
	public class DeviceDetailModel {
		/** 设备名称 */
		String name;
		/**  定位状态类型  */
        int locType;
        /**设备id*/
        int devId;
        /** 设备经纬度 */
        LatLng devLatLng;
        /**  窗体标题  */
        String winInfoTitle;
        /** 窗体内容  */
        String winInfoSnippet;
        /** 是否可见  */
        boolean isVisible = true;
        /** 显示状态，设为 false 时同时设为不可见  */
        boolean visibility;


		public boolean isVisibility() {
			return visibility;
		}
		public void setVisibility(boolean visibility) {
			// Turning visibility off also clears isVisible, but turning it on leaves isVisible as
			// it was.
			this.visibility = visibility;
			if (!visibility){
				setVisible(false);
			}
		}
		public boolean isVisible() {
			return isVisible;
		}
		public void setVisible(boolean visible) {
			isVisible = visible;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getDevId() {
			return devId;
		}
		public void setDevId(int devId) {
			this.devId = devId;
		}
		public int getLocType() {
			return locType;
		}
		public void setLocType(int locType) {
			this.locType = locType;
		}
		public LatLng getDevLatLng() {
			return devLatLng;
		}
		public void setDevLatLng(LatLng devLatLng) {
			this.devLatLng = devLatLng;
		}
		public String getWinInfoSnippet() {
			return winInfoSnippet;
		}
		public void setWinInfoSnippet(String winInfoSnippet) {
			this.winInfoSnippet = winInfoSnippet;
		}
		public String getWinInfoTitle() {
			return winInfoTitle;
		}
		public void setWinInfoTitle(String winInfoTitle) {
			this.winInfoTitle = winInfoTitle;
		}

	}

	
	
}
