/*
 * Holds the signed-in user's data in the private userinfo_storage preferences file, behind a
 * single instance created by init. User info and the bike list are stored as Base64 of their JSON
 * and cached in fields: reads fill the cache on first use, and the persist methods update cache
 * and storage together. Seen events, reminder flags and per-device upgrade ids live under their
 * own keys; the upgrade ids are kept as a cached JSON array of bikeid/deviceid/upgradeid objects.
 * logout clears the HTTP token, every key in the file and all three caches.
 */
package com.elmetra.qws.api.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.model.CheckEventModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikesInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.model.viewmodel.InsureStatusMark;
import com.elmetra.qws.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoStorage {
    private final static String TAG = "UserinfoStorage";

    private SharedPreferences preferences;
    private UserInfoModel userInfo;
    private BikesInfoModel bikesInfo;
    private Context context;
    /**
     * Cache of the Device_Upgrade_IDS array; null means it must be reloaded from preferences.
     */
    private JSONArray upgradeIds;

    private static UserInfoStorage instance;

    private void initPrefs(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("userinfo_storage",
                Context.MODE_PRIVATE);
    }

    private UserInfoStorage() {
    }

    public static void init(Context context) {
        instance = new UserInfoStorage();
        instance.initPrefs(context);
    }

    public static UserInfoStorage getInstance() {
        return instance;
    }


    public void saveUserInfo(UserInfoModel userInfo) {
        this.setUserInfo(userInfo);
    }

    /**
     * The HTTP token is cleared first. editor.clear then wipes every key in this file, including
     * login time, seed events and reminder flags, and the caches are nulled so later reads find
     * nothing stored.
     */
    public void logout () {
        HttpMethods.getInstance(context).clearToken();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        userInfo = null;
        bikesInfo = null;
        upgradeIds = null;

    }

    /**
     * Null when no user info is cached or stored.
     */
    public String getToken() {
        String token = null;
        UserInfoModel userInfo = getUserInfo();
        if (userInfo != null) {
            token = userInfo.getToken();
        }
        return token;
    }

    /**
     * Loads lazily; if nothing is stored the field stays null, so each call tries the load again.
     */
    public UserInfoModel getUserInfo() {
        if (userInfo == null) {
            userInfo = loadUserInfo();
        }
        return userInfo;
    }

    /**
     * Updates the cache first, then writes synchronously through persistUserInfo.
     */
    public void setUserInfo(UserInfoModel userInfo) {
        this.userInfo = userInfo;
        persistUserInfo(userInfo);
    }
    public String getLoginType() {
        return preferences.getString("LOGIN_TYPE", null);
    }

    public void setLoginType(String loginType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LOGIN_TYPE", loginType);
        editor.commit();
    }
    public boolean hasBindBike(int bikeId) {
        BikesInfoModel bikesInfo = loadBikes();
        return bikesInfo != null && bikesInfo.hasBindBike(bikeId);
    }
    public BikeInfoModel getBikeInfo(int bikeId) {
        BikesInfoModel bikesInfo = loadBikes();
        return bikesInfo == null ? null : bikesInfo.getBikeInfo(bikeId);
    }

    /**
     * Rebuilds the array without any bike whose bike_id matches, then persists it; when no bikes
     * are stored or size() is 0, nothing is written.
     */
    public void removeBike(int bikeid) {
        BikesInfoModel bikesModel = loadBikes();
        if (bikesModel != null && bikesModel.size() > 0) {
            ArrayList<BikeInfoModel> list = new ArrayList<>();
            for (BikeInfoModel bikeInfoModel : bikesModel.bikes) {
                if (bikeInfoModel.bike_id != bikeid)
                    list.add(bikeInfoModel);
            }
            bikesModel.bikes = list.toArray(new BikeInfoModel[0]);
            persistBikes(bikesModel);
        }
    }
    public List<BikeInfoModel> getBikeList() {
        BikesInfoModel bikesInfo = loadBikes();
        return bikesInfo == null ? null : bikesInfo.toList();
    }
    public List<BikeInfoModel> getBoundBikes() {
        BikesInfoModel bikesInfo = loadBikes();
        return bikesInfo == null ? null : bikesInfo.getBindedBikes();
    }
    /**
     * Returns the cached array itself, so changes to it alter the data every other getter here
     * returns.
     */
    public BikeInfoModel[] getBikeArray() {
        BikesInfoModel bikesInfo = loadBikes();
        return bikesInfo == null ? null : bikesInfo.bikes;
    }
    public void saveBikes(BikesInfoModel bikesInfo) {
        persistBikes(bikesInfo);
    }

    /**
     * Changes the mode on the cached bike object, then rewrites the whole list; false means no
     * bikes are stored or none has this bikeId.
     */
    public boolean setDeviceSecurityMode(int bikeId, int deviceId, int mode) {
        BikesInfoModel bikesInfo = loadBikes();
        if (bikesInfo == null) {
            return false;
        }
        BikeInfoModel bikeInfo = bikesInfo.getBikeInfo(bikeId);
        if (bikeInfo == null) {
            return false;
        }
        bikeInfo.getDeviceById(deviceId).security.mode = mode;

        persistBikes(bikesInfo);
        return true;
    }



    private void persistUserInfo(UserInfoModel userInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as Base64 (DEFAULT flags) of the JSON bytes; loadUserInfo decodes with the same
        // flags before parsing.
        editor.putString("userinfo", new String(Base64.encode(JsonUtils.toJsonString(userInfo)
                .getBytes(), Base64.DEFAULT)));
        editor.commit();
    }

    private UserInfoModel loadUserInfo() {
        String json = preferences.getString("userinfo", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        UserInfoModel model = JsonUtils.parseJsonObject(new String(Base64.decode(json,
                Base64.DEFAULT)), UserInfoModel.class);
        return model;
    }

    private void persistBikes(BikesInfoModel bikesInfo) {
        // The cache is set before the write, so readers see the new list at once.
        this.bikesInfo = bikesInfo;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                "bikes",
                new String(Base64.encode(JsonUtils.toJsonString(bikesInfo)
                        .getBytes(), Base64.DEFAULT)));
        editor.commit();
    }

    private BikesInfoModel loadBikes() {
        // Storage is read only while the cache is empty; only logout resets it, so after the first
        // successful load reads come from memory.
        if (bikesInfo == null) {
            String json = preferences.getString("bikes", null);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            bikesInfo = JsonUtils.parseJsonObject(new String(Base64.decode(json,
                    Base64.DEFAULT)), BikesInfoModel.class);
        }
        return bikesInfo;
    }

    /**
     * Compares event.toString() with each stored string, so two events match when their string
     * forms are equal; a null event gives false.
     */
    public boolean containsEvent(CheckEventModel.Event event) {
        JSONArray seedEvents = loadSeedEvents();
        if (seedEvents == null || seedEvents.length() == 0 || event == null) {
            return false;
        }
        int size = seedEvents.length();
        String eventStr = event.toString();
        for (int i = 0; i < size; i++) {
            String str = seedEvents.optString(i);
            if (eventStr.equals(str)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Appends without checking for an equal entry already stored, then rewrites the whole array
     * synchronously.
     */
    public void addSeedEvent(CheckEventModel.Event event) {
        JSONArray events = loadSeedEvents();
        if (events == null) {
            events = new JSONArray();
        }
        events.put(event.toString());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SeedEvents", events.toString());
        editor.commit();
    }
    private JSONArray loadSeedEvents() {
        String events = preferences.getString("SeedEvents", null);
        if(TextUtils.isEmpty(events)) {
            return null;
        }
        // A value that does not parse as a JSON array is deleted, so later calls start from an
        // empty list instead of failing again.
        try {
            JSONArray array = new JSONArray(events);
            return array;
        } catch (Exception e) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("SeedEvents");
            editor.commit();
        }
        return null;
    }


    /**
     * 0 when saveLoginTime has never run or after logout.
     */
    public long getLoginTime() {
        return preferences.getLong("login_time", 0);
    }

    public void saveLoginTime() {
        SharedPreferences.Editor editor = preferences.edit();
        // Milliseconds since the epoch, taken from the device clock.
        editor.putLong("login_time", System.currentTimeMillis());
        editor.commit();
    }
    public void saveInsureStatus(InsureStatusMark mark) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("InsureStatusMark", JsonUtils.toJsonString(mark));
        editor.commit();
    }
    public InsureStatusMark getInsureStatus() {
        String result = preferences.getString("InsureStatusMark", null);

        if (TextUtils.isEmpty(result)) {
            return null;
        }
        InsureStatusMark mark = JsonUtils.parseJsonObject(
                result, InsureStatusMark.class);
        return mark;
    }

    /**
     * The key is interval_bikeId, e.g. interval 7 and bike 12 give 7_12; a reminder counts as
     * enabled until disableReminder stores false for it.
     */
    public boolean isReminderEnabled(int bikeId, int interval) {
        return preferences.getBoolean(interval + "_" + bikeId, true);
    }
    public void disableReminder(int bikeId, int interval) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(interval + "_" + bikeId, false);
        editor.apply();
    }
    /**
     * Re-enables only the 30, 20, 15, 10 and 7 day intervals; a flag stored for any other interval
     * is left as it is.
     */
    public void enableReminders(int bikeId) {
        int[] days = {30, 20, 15, 10, 7};
        SharedPreferences.Editor editor = preferences.edit();
        for (int day : days) {
            editor.putBoolean(day + "_" + bikeId, true);
        }
        editor.apply();
    }

    /**
     * Adds a new bikeid/deviceid/upgradeid object when the pair is absent, or overwrites upgradeid
     * when it differs; an equal id causes no write. The new object goes into the cached array
     * before it is saved.
     */
    public void saveUpgradeId (int bikeId, int deviceId, int upgradeId) {
        JSONArray array = loadUpgradeArray();
        int index = findUpgradeIndex(bikeId, deviceId, array);
        if (index < 0) {
            JSONObject object = new JSONObject();
            try {
                object.put("bikeid", bikeId);
                object.put("deviceid", deviceId);
                object.put("upgradeid", upgradeId);
                array.put(object);
                saveUpgradeArray(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            JSONObject object = array.optJSONObject(index);
            if (object != null && object.optInt("upgradeid") != upgradeId) {
                try {
                    object.put("upgradeid", upgradeId);
                    saveUpgradeArray(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void removeUpgradeId(int bikeId, int deviceId) {
        JSONArray array = loadUpgradeArray();
        int index = findUpgradeIndex(bikeId, deviceId, array);
        if (index >= 0) {
            // The result of removeAt is saved; if that leaves the array empty, the key is removed
            // and the cache reset.
            saveUpgradeArray(JsonUtils.removeAt(array, index));
        }
    }

    /**
     * -1 when the pair is absent or its slot is not a JSON object; a found object without
     * upgradeid gives optInt's default of 0.
     */
    public int getUpgradeId(int bikeId, int deviceId) {
        JSONArray array = loadUpgradeArray();
        int index = findUpgradeIndex(bikeId, deviceId, array);
        if (index >= 0) {
            JSONObject object = array.optJSONObject(index);
            return object == null ? -1 : object.optInt("upgradeid");
        }
        return -1;
    }

    /**
     * Linear scan that returns the first slot whose bikeid and deviceid both match, skipping
     * non-object slots, or -1 when none matches.
     */
    private int findUpgradeIndex(int bikeid, int deviceid, JSONArray array) {
        int length = array == null ? 0 : array.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                if (bikeid == object.optInt("bikeid") && deviceid == object.optInt("deviceid")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Never returns null: a missing key or unparsable text yields an empty array, which is cached.
     */
    private JSONArray loadUpgradeArray () {
        if (upgradeIds == null) {
            String idStr = preferences.getString("Device_Upgrade_IDS", null);
            try {
                upgradeIds = idStr == null ? new JSONArray() : new JSONArray(idStr);
            } catch (JSONException e) {
                e.printStackTrace();
                upgradeIds = new JSONArray();
            }
        }
        return upgradeIds;
    }

    /**
     * apply writes asynchronously while the cache changes at once, so reads through
     * loadUpgradeArray see the change immediately.
     */
    private void saveUpgradeArray(JSONArray array) {
        SharedPreferences.Editor editor = preferences.edit();
        if (array == null || array.length() == 0) {
            upgradeIds = null;
            editor.remove("Device_Upgrade_IDS");
        } else {
            upgradeIds = array;
            editor.putString("Device_Upgrade_IDS", array.toString());
        }
        editor.apply();
    }
}
