/*
 * Keeps small app-wide settings in a private SharedPreferences file named baseinfo_storage. A
 * single shared instance is used, and getInstance returns null until init has created it. Each
 * public pair of methods writes and reads one key; some write with commit, which is synchronous,
 * and some with apply, which is asynchronous. Max-speed flags are kept as one '@'-terminated
 * string list capped at 20 entries, changed by updateMaxSpeedList and queried by hasEntry.
 */
package com.elmetra.qws.api.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.elmetra.qws.model.ServiceCityModel;
import com.elmetra.qws.utils.JsonUtils;

public class BaseInfoStorage {
	private final static String TAG = "BaseInfoStorage";

	private SharedPreferences preferences;
	private static BaseInfoStorage instance;

	private void initPrefs(Context context) {
		preferences = context.getSharedPreferences("baseinfo_storage",
				Context.MODE_PRIVATE);
	}

	/**
	 * Replaces any earlier instance, so calling it again rebinds the preferences to the newly
	 * given context.
	 */
	public static void init(Context context) {
		instance = new BaseInfoStorage();
		instance.initPrefs(context);
	}

	public static BaseInfoStorage getInstance() {
		return instance;
	}

	/**
	 * Stores false, so isWeatherGuideOpened reports false afterwards; before any write it reports
	 * true.
	 */
	public void clearWeatherGuide() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Guide_Weather_Opened", false);
		editor.commit();

	}

	public boolean isWeatherGuideOpened() {
		return preferences.getBoolean("Guide_Weather_Opened", true);
	}
	
	
	public void saveLastPhoneNum(String phoneNum){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phone_num", phoneNum);
        editor.apply();
        Log.d(TAG, "saveOrUpdateLastPhoneNum");
	}
	
	
	/**
	 * The phone number itself is the preference key, so each number holds one avatar and a later
	 * save overwrites it.
	 */
	public void saveAvatar(String phoneNum,String avatar){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString(phoneNum, avatar);
        editor.apply();
        Log.d(TAG, "saveOrUpdateavater"+phoneNum+":"+avatar);
	}
	
	public String getAvatar(String phoneNum){
		return preferences.getString(phoneNum, null);
	}
	
	public String getLastPhoneNum(){
		return preferences.getString("phone_num", null);
	}
	
	
	//保存定位信息
	public void saveLocation(ServiceCityModel.CityModel cityModel) {
		SharedPreferences.Editor editor = preferences.edit();
        String detailJson = JsonUtils.toJsonString(cityModel);
        editor.putString("location",  detailJson);
        editor.commit();
	}
	
	/**
	 * Returns null when nothing was saved or the stored string is empty; otherwise parses the JSON
	 * written by saveLocation.
	 */
	public ServiceCityModel.CityModel getLocation() {
		
		String json = preferences.getString("location", null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		return JsonUtils.parseJsonObject(json, ServiceCityModel.CityModel.class);
	}
	/**
	 * Returns true only on the first call for this preferences file: that call stores false, so
	 * every later call returns false.
	 */
	public boolean isFirstLoc() {
		boolean isFirstloc = preferences.getBoolean("firstLoc", true);
		if (isFirstloc) {
			SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean("firstLoc",false);
	        editor.apply();
		}
		return isFirstloc;
	}
	/**
	 * Each type gets its own key, e.g. type 3 uses xudian3, which reads false until
	 * setXudianDone(3) runs.
	 */
	public boolean isXudianDone(int type) {
		return preferences.getBoolean("xudian" + type, false);
	}
	public void setXudianDone(int type){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("xudian" + type, true);
		editor.apply();
	}
	public void saveWifiOfflineMap(String city){
		SharedPreferences.Editor editor = preferences.edit();
        editor.putString("WifiOfflineMap", city);
        editor.commit();
	}
	public String getWifiOfflineMap(){
		
		return preferences.getString("WifiOfflineMap", null);

	}
	/**
	 * With open fixed at false, isOpen true takes the add branch of updateMaxSpeedList and isOpen
	 * false takes the removal branch, so the list holds the speeds switched on.
	 */
	public void updateMaxSpeed(int speed, boolean isOpen) {
		updateMaxSpeedList("MaxSpeedOpen", 20, String.valueOf(speed), isOpen,
				false);		
	}
	public boolean isMaxSpeedOpen(int speed) {
		return hasEntry("MaxSpeedOpen", String.valueOf(speed), false);
	}
	/**
	 * Entries are stored as entry@entry@...; putting an @ in front of both list and entry before
	 * searching makes matches whole-token, so speed 20 is not found inside 120@.
	 */
	private void updateMaxSpeedList(String key, int maxCount, String entry,
			boolean exced, boolean open) {
		String list = preferences.getString(key, null);
		if (list == null) {
			list = "";
		}
		boolean shouldSave = false;
		// Removal example: list 10@20@30@ with entry 20 becomes @10@20@30@, the replace gives
		// @10@30@, and the substring drops the leading @, leaving 10@30@.
		if (open == exced) {
			if (("@" + list).contains("@" + entry + "@")) {
				list = ("@" + list).replace("@" + entry + "@", "@").substring(1);
				shouldSave = true;
			}
		} else {
			if (!("@" + list).contains("@" + entry + "@")) {
				list += entry + "@";  //以@分隔
				// split drops the trailing empty token, so the count equals the number of entries;
				// once it exceeds maxCount, the first (oldest) entry and its @ are cut, so a 21st
				// speed evicts the first one.
				String[] infos = list.split("@");
				int count = infos == null ? 0 : infos.length;
				if (count > maxCount) {
					int index = list.indexOf("@");
					list = list.substring(index + 1);
				}
				shouldSave = true;
			}
		}
		// Nothing is written when an added entry was already present or a removed one was absent.
		if (shouldSave) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, list);
			editor.commit();
		}
	}

	private boolean hasEntry(String key, String entry, boolean exced) {
		String list = preferences.getString(key, null);
		if (list == null) {
			list = "";
		}
		boolean has = ("@" + list).contains("@" + entry + "@");
		// XOR with exced inverts the answer when exced is true; isMaxSpeedOpen passes false, so it
		// gets plain membership.
		return has ^ exced;
	}
	
	public void setEnvironment(boolean isTest) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Environment", isTest);
		editor.apply();
	}
	
	/**
	 * Defaults to true until setEnvironment stores a value.
	 */
	public boolean getEnvironment() {
		return preferences.getBoolean("Environment", true) ;

	}
	
	
}
