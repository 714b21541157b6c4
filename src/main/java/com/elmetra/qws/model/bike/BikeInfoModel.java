/*
 * Represents a bike linked to the user, with its devices, brand, model and features, and answers
 * questions about it by delegating to those parts. Most device queries go through getMainDevice,
 * which picks the first device flagged as main or else the first in the array. The lost-car,
 * notification and remote-power checks therefore all follow that choice. getBikeQr builds a link
 * from add_url in three ordered steps: app version, platform, then a key computed over the link
 * built so far.
 */
package com.elmetra.qws.model.bike;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.b.a.c.a.b;
import com.b.a.c.a.e;
import com.b.a.c.a.h;
import com.elmetra.qws.model.ChannelModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.qws.utils.UrlBuilder;

import java.io.Serializable;
import java.util.Arrays;

@h(a = "bike_info")
public class BikeInfoModel implements Serializable {
    public static final String MASTER = "1";

    /**
     * Values of state; isBinded also treats a lost car as bound whatever state holds.
     */
    public static final int STATUS_BINDED = 1;
    public static final int STATUS_BINDING = 2;
    public static final int STATUS_CHECKING = 3;

    /** 默认车辆ID*/
    public static final int DEFALUT_BIKEID = -9999;

    /** 电动车类型*/
    public static final  int BIKE_TYPE_ELECTRIC_BIKE = 0;
    /**摩托车类型*/
    public static final int BIKE_TYPE_MOTORCYCLE = 1;
    /** 定制车辆类型*/
    public static final int BIKE_TYPE_MOBILE_CUSTOM = 2;


    @e
    public int bike_id;

    @b(a = "user_id")
    public int user_id;

    @b(a = "is_master")
    public String is_master;

    /** 1 绑定, 2 绑定中, 3，审核中
     */
    @b(a = "state")
    public int state;

    public BrandInfoModel brand;
    public ModelInfoModel model;
    /**
     * May be null; each method here checks it for null before reading it.
     */
    public DeviceInfoModel []devices;

    @b(a = "lost_count")
    public int lost_count;  // 报失总数

    @b(a = "lost_id")
    public int lost_id;

    public int max_speed; //最大车速

    public String add_url;

    @b(a = "user_count")
    public int user_count; // 该车辆的使用人数

    public BikeFeatureModel feature;

    public int bike_type; //车辆类型，见 BIKE_TYPE_* 常量

    public long created_time; // 车辆被绑定的时间

    @b(a = "name")
    public String name;

    public int bike_seq; //车辆顺序
    
    @JSONField(serialize = false)
    public String getBikeQr(Context context) {
    	if(TextUtils.isEmpty(add_url)){
    		return null;
    	}
    	String url = add_url;
    	if(url.contains("{version}")){
    		url = url.replace("{version}", AppUtil.getVersionName(context));
    	}else{
    		if(url.contains("?")){
    			url=String.format("%s&%s=%s", url,"appversion",AppUtil.getVersionName(context));
    		}else{
    			url=String.format("%s?%s=%s", url,"appversion",AppUtil.getVersionName(context));
    		}
    		
    	}
    	
    	if(url.contains("{platform}")){
    		url = url.replace("{platform}", "android");
    	}else{
    		// Checks for '?' again because the version step may have just added one.
    		url=String.format("%s%s%s=%s", url,url.contains("?") ? "&" : "?","platform","android");
    	}
    	
    	// The key is computed from url as it stands here, with version and platform already
    	// added. The two steps above must therefore stay ahead of this one.
    	if(url.contains("{qwskey}")){
    		// In this branch the key is computed over a url that still contains the '{qwskey}'
    		// placeholder.
    		url = url.replace("{qwskey}", new UrlBuilder().buildEncryptedUrl(context, url));
    	}else{
    		// Here the key covers the url without the qwskey parameter itself.
    		url=String.format("%s%s%s=%s", url,url.contains("?") ? "&" : "?","qwskey",new UrlBuilder().buildEncryptedUrl(context, url));
    	}
    	return url;
    }	
    
    @JSONField(serialize = false)
    public int getDeviceSize() {
    	if(devices == null){
    		return 0;
    	}
    	return devices.length;
    }
    
    @JSONField(serialize = false)
    public int getBindedDeviceSize() {
    	if(devices == null){
    		return 0;
    	}
    	
    	int bindedNum = 0;
    	for(DeviceInfoModel deviceInfo : devices){
    		if(deviceInfo.isBinded()){
    			bindedNum++;
    		}
    	}
    	
    	return bindedNum;
    }

    @JSONField(serialize = false)
    public boolean isMaster() {
        return MASTER.equals(is_master);
    }

    @JSONField(serialize = false)
    public DeviceInfoModel getMainDevice() {
        if(devices != null) {
            for(DeviceInfoModel deviceInfoModel : devices) {
                if(deviceInfoModel.isMainDevice()) {
                    return deviceInfoModel;
                }
            }

            if(devices.length > 0) {
                return devices[0];
            }
        }

        return null;
    }
    
    @JSONField(serialize = false)
    public int getMainDevicePos() {
        if(devices != null) {
        	for(int i=0;i<devices.length;i++){
        		DeviceInfoModel deviceInfoModel = devices[i];
        		if(deviceInfoModel.isMainDevice()){
        			return i;
        		}
        	}

            if(devices.length > 0) {
                return 0;
            }
        }

        return -1;
    }
    
    @JSONField(serialize = false)
    public int getDevicePos(int id) {
        if(devices != null) {
        	for(int i=0;i<devices.length;i++){
        		DeviceInfoModel deviceInfoModel = devices[i];
        		if(deviceInfoModel.device_id == id){
        			return i;
        		}
        	}
        }

        return -1;
    }

    @JSONField(serialize = false)
    public DeviceInfoModel getDeviceById(int deviceId) {
        if(devices != null) {
            for(DeviceInfoModel deviceInfoModel : devices) {
                if(deviceId == deviceInfoModel.device_id) {
                    return deviceInfoModel;
                }
            }
        }

        return null;
    }

    @JSONField(serialize = false)
    public boolean isBinded() {
    	// A lost car counts as bound even when state is binding (2) or checking (3).
    	return STATUS_BINDED == state || isLostCar();
    }

    @JSONField(serialize = false)
    public boolean isLostCar() {
        DeviceInfoModel deviceInfoModel = getMainDevice();
        if(deviceInfoModel != null) {
            return deviceInfoModel.isLostCar();
        }

        return false;
    }

    @JSONField(serialize = false)
    public DeviceInfoModel getRemoteControlDevice() {
        if(devices != null) {
            for(DeviceInfoModel deviceInfoModel : devices) {
                if(deviceInfoModel.func != null && deviceInfoModel.func.alertor != null
                        && deviceInfoModel.func.alertor.hasRemoteCtrl()) {
                    return deviceInfoModel;
                }
            }
        }

        return null;
    }
    
    /**
     * 是否支持遥控
     */
    @JSONField(serialize = false)
    public boolean isSupportRemoteCtrl() {
        // Uses DeviceInfoModel's own hasRemoteCtrl, not the alertor test that
        // getRemoteControlDevice applies.
        if(devices != null) {
            for(int i=0;i<devices.length;i++){
        		DeviceInfoModel deviceInfoModel = devices[i];
        		if(deviceInfoModel.hasRemoteCtrl()){
        			return true;
        		}
        	}
        }
        return false;
    }
    
    /**
     * 是否是中国移动
     */
    @JSONField(serialize = false)
    private boolean isChinaMobile() {
        if(devices != null) {
            for(int i=0;i<devices.length;i++){
        		DeviceInfoModel deviceInfoModel = devices[i];
        		if(deviceInfoModel.isChinaMobile()){
        			return true;
        		}
        	}
        }
        return false;
    }
    
    /**
     * 此车是否是定制车辆
     */
    @JSONField(serialize = false)
    public boolean isMobileCustom() {
        // bike_type 2 alone makes this true; otherwise the answer comes from scanning the devices.
        if(bike_type == BIKE_TYPE_MOBILE_CUSTOM){
        	return true;
        }else{
        	return isChinaMobile();
        }
    }

    @JSONField(serialize = false)
    public boolean isRemotePower() {
        // Only the main device chosen by getMainDevice is consulted; no devices means false.
        DeviceInfoModel mainDevice = getMainDevice();
        if(mainDevice == null) {
            return false;
        }

        return mainDevice.func.remote_power == 1;
    }
    
    /**
     * 判断车辆是否有设备
     */
    @JSONField(serialize = false)
    public boolean hasDevices() {
        return devices != null && devices.length > 0;
    }

    @JSONField(serialize = false)
    public boolean hasDevice(int deviceId) {
        if(devices != null && devices.length > 0) {
            for(DeviceInfoModel deviceInfoModel : devices) {
                if(deviceInfoModel.device_id == deviceId) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * 获取厂商电话，
     */
    @JSONField(serialize = false)
    public String getVendorPhone(Context context){
    	// Null when there is no brand. A non-empty brand service number wins, and only an empty
    	// one falls back to the channel's number.
    	String phone = null;

    	if(brand == null){
    		return phone;
    	}
    	
    	if(!TextUtils.isEmpty(brand.service_num)){
    		phone = brand.service_num;
    	}else{
    		phone = getChannelPhone(context);
    	}
    	
    	return phone;
    }
    
    /**
     * 获取渠道的电话号码
     */
    @JSONField(serialize = false)
    public String getChannelPhone(Context context){
    	String phone = null;
    	// Looks up the channel model by brand.channel, so brand must be set; the result is null
    	// when no model is found or its service number is empty.
    	ChannelModel channelModel = ThemeStorage.getInstance(context).getTheme(brand.channel);
    	if(channelModel!=null && !TextUtils.isEmpty(channelModel.channel_info.servicenum)){
    		phone = channelModel.channel_info.servicenum;
    	}
    	return phone;
    }

    @JSONField(serialize = false)
    public boolean hasBrand() {
        return brand != null && brand.hasBrand();
    }

    @JSONField(serialize = false)
    public String getChannelTheme(){
        return brand != null ? brand.channel_theme : null;
    }

    @JSONField(serialize = false)
    public String getChannel(){
        return brand != null ? brand.channel : null;
    }

    /**
     * 微信通知是否可以用
     */
    @JSONField(serialize = false)
    public boolean isWxNotify(){
    	// Notification flags follow the main device only, and no devices means false;
    	// isPhoneNotify below works the same way.
    	DeviceInfoModel mainDevice = getMainDevice();
    	if(mainDevice != null){
    		return mainDevice.isWxNotify();
    	}
    	return false;
    }
    /**
     * 电话通知是否可用
     */
    @JSONField(serialize = false)
    public boolean isPhoneNotify(){
    	DeviceInfoModel mainDevice = getMainDevice();
    	if(mainDevice != null){
    		return mainDevice.isPhoneNotify();
    	}
    	return false;
    }

    @JSONField(serialize = false)
    public static boolean isBikeid(String bikeid){
        // True only for a non-empty run of digits: '123' passes, but '-1', '12a' and
        // DEFALUT_BIKEID written as text do not.
        return !TextUtils.isEmpty(bikeid) && TextUtils.isDigitsOnly(bikeid);
    }

    /**
     * Largest service.binded_days across all devices, starting from the first; for example, days
     * 3, 10 and 7 give 10, and no devices gives -1. Without serialize=false, fastjson treats it as
     * a property when writing.
     */
    public int getProtectDays() {
        if(devices == null || devices.length == 0) {
            return -1;
        }

        int days = devices[0].service.binded_days;
        for(DeviceInfoModel deviceInfoModel : devices) {
            if(deviceInfoModel.service.binded_days > days) {
                days = deviceInfoModel.service.binded_days;
            }
        }
        return days;
    }

    @JSONField(serialize = false)
    public boolean isMotoBike() {
        return bike_type == BIKE_TYPE_MOTORCYCLE;
    }
    
    /**
     * 获取具有声音功能的设备
     */
    @JSONField(serialize = false)
    public DeviceInfoModel getAlertorSoundDevice() {
        // Only a master user can get a device here, and anyone else always gets null; the result
        // is the first device whose alertor sound config reports enable().
        if(devices != null && isMaster()) {
            for(DeviceInfoModel device : devices) {
            	if(device.func != null && device.func.alertor != null && device.func.alertor.alertor_sound != null 
            			&& device.func.alertor.alertor_sound.enable()){
                    return device;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "BikeInfoModel{" +
                "bike_id=" + bike_id +
                ", name='" + name + '\'' +
                ", user_id=" + user_id +
                ", is_master='" + is_master + '\'' +
                ", state=" + state +
                ", brand=" + brand +
                ", model=" + model +
                ", devices=" + Arrays.toString(devices) +
                ", lost_count=" + lost_count +
                ", lost_id=" + lost_id +
                ", user_count=" + user_count +
                ", feature=" + feature +
                '}';
    }
}
