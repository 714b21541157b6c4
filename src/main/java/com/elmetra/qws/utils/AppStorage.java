/*
 * Persists the app's small settings and cached records in two Android preference files, one named
 * "storage" and one named "qws_app", behind one shared instance from getInstance. The constructor
 * moves a fixed set of keys out of "storage" into "qws_app", so later reads and writes of those
 * keys go to "qws_app" only. Structured values such as bikes, bound Bluetooth devices, user info,
 * map positions and the app-test record are stored as JSON strings and parsed again on each read,
 * with no in-memory copy except the weather object. Some values are Base64-encoded before storage
 * and decoded on read, and a few keys are prefixed with the current user name so each user gets
 * separate values.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.elmetra.qws.model.BleDevModel;
import com.elmetra.qws.model.InsuranceStatusModel;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.model.ServiceCityModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class AppStorage {
    private static final String weatherKey = "key_weather";
    private static final String selectedCityKey = "key_selected_city";
    private static final String ringDurationKey = "key_ring_duration";
    /*
     * {ble_bind_devs: [{macAddress: "", name: ""}], ble_curr_dev: "", ble_induction: {MIN: -70, MAX: -60}}
     */
    private static final String bleBindDevsKey = "ble_bind_devs";
    /**
     * Holds the MAC address of the selected device; removeBleDev moves it to another bound device
     * when the selected one is removed.
     */
    private static final String bleCurrDevKey = "ble_curr_dev";
    /**
     * Holds a JSON object with integer MIN and MAX fields; getInductionRange falls back to -70 and
     * -60 when it is absent or unreadable.
     */
    private static final String bleInductionKey = "ble_induction";
    private static final String seeReportKey = "key_see_report";
    /**
     * Used only as a prefix: the message type number is appended, so type 3 is counted under
     * "key_new_messages3".
     */
    private static final String newMessagesKey = "key_new_messages";
    private static final String noRemindKey = "key_no_remind";
    private static final String findCarTipsKey = "key_find_car_tips";
    /**
     * Counts how often the device feature tip was seen; shouldShowDevFeatureTips compares it
     * against 2.
     */
    private static final String devFeatureCountKey = "key_dev_feature_count";
    private static final String guideFindCarRecordKey = "key_guide_find_carrecord";
    private static final String guideHelpLossCarKey = "key_guide_help_loss_car";
    /**
     * Used only as a suffix after the current user name, giving each user a separate click mark.
     */
    private static final String clickMarkKey = "key_click_mark";
    private static final String showSetGpsKey = "key_show_set_gps";
    private static final String appTestKey = "key_app_test";
    private static final String warnRemindKey = "key_warn_remind";
    private static final String pushTypeKey = "key_push_type";
    private static final String mapTimeKey = "key_map_time";
    private static final String mapTypeKey = "key_map_type";
    /**
     * Public so other code can refer to the same key string.
     */
    public static final String lastedMsgTimeKey = "key_lasted_msg_time";
    public static final String redPointShowKey = "key_red_point_show";

    private static final String logTag = "Storage";
    /**
     * Created once by getInstance and then reused for the life of the process.
     */
    private static AppStorage instance;
    /**
     * Context of the first getInstance caller, kept for the JPush registration lookup in
     * getJpushId.
     */
    private Context context;
    /**
     * The "storage" file: login details, device, map and message data; the only file that
     * clearStorage empties.
     */
    private SharedPreferences prefs;
    /**
     * The "qws_app" file: first-open flag, user name, push ids and tip flags, which survive
     * clearStorage.
     */
    private SharedPreferences appPrefs;


    private static final String firstOpenKey = "first_open";
    private static final String userInfoKey = "userInfo";
    private static final String bikesKey = "key_bikes";
    private static final String insurancesKey = "insurances";
    private static final String userNameKey = "user_name";
    private static final String userPpKey = "user_pp";
    private static final String thirdLoginKey = "third_login";
    private static final String thirdLoginIdKey = "third_login_id";
    private static final String thirdLoginUnionIdKey = "third_login_unionid";
    private static final String mapPositionKey = "map_position";

    /**
     * 推送ID
     */
    private static final String jpushIdKey = "key_jpush_id";
    private static final String mpushIdKey = "key_mpush_id";
    private static final String hpushIdKey = "key_hpush_id";

    /**
     * 蓝牙防御
     */
    private static final String bluetoothDefenseKey = "bluetoothdefense";
    /**
     * 震动灵敏度1
     */
    private static final String sensityVibration1Key = "sensity_vibration1";
    /**
     * 震动灵敏度2
     */
    private static final String sensityVibration2Key = "sensity_vibration2";
    /**
     * 低电提示
     */
    private static final String lowElePromptKey = "sensity_loweleprompt";
    /**
     * 插电提示
     */
    private static final String insertBatteryPromptKey = "sensity_insertbatteryprompt";

    /**
     * 附近
     */
    private static final String nearbyKey = "nearby";

    /**
     * 个人信息
     */
    private static final String registUserInfoKey = "regist_userinfo";

    /**
     * 地图选择
     */
    private static final String selectMapKey = "key_select_map";

    /**
     * Opens both preference files and runs the key move before the instance is handed out, so no
     * getter reads a key that still sits in the old file.
     */
    private AppStorage(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        this.appPrefs = context.getSharedPreferences("qws_app", Context.MODE_PRIVATE);

        SharedPreferences.Editor appEdit = appPrefs.edit();
        SharedPreferences.Editor edit = prefs.edit();

        // 旧数据迁移
        if (prefs.contains(firstOpenKey)) {
            boolean isFirstOpen = prefs.getBoolean(firstOpenKey, true);
            appEdit.putBoolean(firstOpenKey, isFirstOpen);
            edit.remove(firstOpenKey);
        }
        if (prefs.contains(userNameKey)) {
            String userName = prefs.getString(userNameKey, "");
            appEdit.putString(userNameKey, userName);
            edit.remove(userNameKey);
        }
        if (prefs.contains(jpushIdKey)) {
            String jpushId = prefs.getString(jpushIdKey, "");
            appEdit.putString(jpushIdKey, jpushId);
            edit.remove(jpushIdKey);
        }
        if (prefs.contains(mpushIdKey)) {
            String mpushId = prefs.getString(mpushIdKey, "");
            appEdit.putString(mpushIdKey, mpushId);
            edit.remove(mpushIdKey);
        }
        if (prefs.contains(hpushIdKey)) {
            String hpushId = prefs.getString(hpushIdKey, "");
            appEdit.putString(hpushIdKey, hpushId);
            edit.remove(hpushIdKey);
        }
        if (prefs.contains(noRemindKey)) {
            boolean isNoRemind = prefs.getBoolean(noRemindKey, true);
            appEdit.putBoolean(noRemindKey, isNoRemind);
            edit.remove(noRemindKey);
        }
        if (prefs.contains(devFeatureCountKey)) {
            int devCount = prefs.getInt(devFeatureCountKey, 0);
            appEdit.putInt(devFeatureCountKey, devCount);
            edit.remove(devFeatureCountKey);
        }
        if (prefs.contains(pushTypeKey)) {
            int pushType = prefs.getInt(pushTypeKey, 1);
            appEdit.putInt(pushTypeKey, pushType);
            edit.remove(pushTypeKey);
        }
        if (prefs.contains(findCarTipsKey)) {
            boolean isFindCarShown = prefs.getBoolean(findCarTipsKey, true);
            appEdit.putBoolean(findCarTipsKey, isFindCarShown);
            edit.remove(findCarTipsKey);
        }
        if (prefs.contains(guideFindCarRecordKey)) {
            boolean isGuideFindCarRecord = prefs.getBoolean(guideFindCarRecordKey, true);
            appEdit.putBoolean(guideFindCarRecordKey, isGuideFindCarRecord);
            edit.remove(guideFindCarRecordKey);
        }
        if (prefs.contains(guideHelpLossCarKey)) {
            boolean isGuideHelpLossCar = prefs.getBoolean(guideHelpLossCarKey, true);
            appEdit.putBoolean(guideHelpLossCarKey, isGuideHelpLossCar);
            edit.remove(guideHelpLossCarKey);
        }
        if (prefs.contains(seeReportKey)) {
            boolean isSeeReport = prefs.getBoolean(seeReportKey, false);
            appEdit.putBoolean(seeReportKey, isSeeReport);
            edit.remove(seeReportKey);
        }
        // The copies are committed before the removals, so if the process stops between the two
        // commits the value still exists in at least one file and the move runs again on the next
        // start.
        appEdit.commit();
        edit.commit();
    }

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each building one.
     * The context passed on later calls is ignored.
     */
    public static AppStorage getInstance(Context context) {
        if(instance == null) {
            synchronized (AppStorage.class) {
                if(instance == null) {
                    instance = new AppStorage(context);
                }
            }
        }
        return instance;
    }
    /**
     * Writes false under the first-open key; isFirstOpen reports true until this has run once.
     */
    public void markNotFirstOpen() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(firstOpenKey, false);
        edit.commit();
    }
    public boolean isFirstOpen() {
        return appPrefs.getBoolean(firstOpenKey, true);
    }

    public void setUserName(String userName) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString(userNameKey, userName);
        edit.commit();
    }
    /**
     * Returns null when no name was saved; the click-mark and per-user value methods build their
     * keys from this result.
     */
    public String getUserName() {
        return appPrefs.getString(userNameKey, null);
    }

    /**
     * Returns the decoded stored id; when none is stored, asks JPush for its registration ID,
     * saves that through setJpushId and returns it unencoded, or returns null if JPush has no ID
     * yet.
     */
    public String getJpushId() {
        String res = appPrefs.getString(jpushIdKey, null);
        if(TextUtils.isEmpty(res)) {
            //获取极光推送标识ID
            String registrationID = JPushInterface.getRegistrationID(context);

            if (TextUtils.isEmpty(registrationID)) {
                return null;
            } else {
                //保存起来
                setJpushId(registrationID);
                return registrationID;
            }
        }
        // Stored ids are Base64 text, so the value must be decoded before it is returned.
        return new String(Base64.decode(res, Base64.DEFAULT));
    }
    /**
     * String.valueOf turns a null id into the text "null", which is then encoded and stored like
     * any other id.
     */
    public void setJpushId(String jpushId) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString(jpushIdKey,Base64.encodeToString(String.valueOf(jpushId).getBytes(), Base64.DEFAULT));
        edit.commit();
    }

    /**
     * Same encoding as the JPush id but with no fallback lookup: an absent or empty value gives
     * null.
     */
    public String getMpushId() {
        String res = appPrefs.getString(mpushIdKey, null);
        if(TextUtils.isEmpty(res)){
            return null;
        }
        return new String(Base64.decode(res, Base64.DEFAULT));
    }
    public void setMpushId(String jpushId) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString(mpushIdKey,Base64.encodeToString(String.valueOf(jpushId).getBytes(), Base64.DEFAULT));
        edit.commit();
    }

    /**
     * Mirrors getMpushId for its own key: absent or empty gives null, otherwise the Base64 text is
     * decoded.
     */
    public String getHpushId() {
        String res = appPrefs.getString(hpushIdKey, null);
        if(TextUtils.isEmpty(res)) {
            return null;
        }
        return new String(Base64.decode(res, Base64.DEFAULT));
    }
    public void setHpushId(String jpushId) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString(hpushIdKey,Base64.encodeToString(String.valueOf(jpushId).getBytes(), Base64.DEFAULT));
        edit.commit();
    }

    /**
     * The flag defaults to false on read, so no reminder is suppressed until this is called with
     * true.
     */
    public void setNoRemind(boolean noRemind) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(noRemindKey, noRemind);
        edit.commit();
    }
    public boolean isNoRemind() {
        return appPrefs.getBoolean(noRemindKey, false);
    }

    /**
     * True while the counter is 0, 1 or 2; starting from 0, three calls to
     * incrementDevFeatureCount reach 3 and hide the tip.
     */
    public boolean shouldShowDevFeatureTips() {
        return appPrefs.getInt(devFeatureCountKey, 0) <= 2;
    }

    public void incrementDevFeatureCount() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt(devFeatureCountKey, appPrefs.getInt(devFeatureCountKey, 0) + 1);
        edit.commit();
    }
    /**
     * Sets the counter straight to 3, one past the threshold, so shouldShowDevFeatureTips returns
     * false at once.
     */
    public void setDevFeatureCountMax() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt(devFeatureCountKey, 3);
        edit.commit();
    }

    /**
     * Without a saved user name the write is skipped entirely, since there is no prefix to store
     * it under.
     */
    public void setClickMark(String clickMark) {
        if(!TextUtils.isEmpty(getUserName())) {
            SharedPreferences.Editor edit = appPrefs.edit();
            edit.putString(getUserName() + clickMarkKey, clickMark);
            edit.commit();
        }
    }
    /**
     * Returns "0" both when no user name is saved and when the current user has no mark stored
     * yet.
     */
    public String getClickMark() {
        if(!TextUtils.isEmpty(getUserName())) {
            return appPrefs.getString(getUserName() + clickMarkKey, "0");
        }else {
            return "0";
        }
    }

    /**
     * In-memory copy of the last weather JSON; filled by setWeather or lazily by getWeather, and
     * public, so other code can read or replace it directly.
     */
    public JSONObject weather;
    /**
     * 保存天气数据
     * @param state
     */
    public void setWeather(JSONObject state){
        // Writes to preferences only when the new text differs from the cached object's text; with
        // no cache, String.valueOf gives "null", so the first non-null value is always written.
        if (state != null && !state.toString().equals(String.valueOf(weather))){
            SharedPreferences.Editor edit = appPrefs.edit();
            edit.putString(weatherKey, state.toString());
            edit.commit();
        }
        // A null argument changes neither the cache nor the stored copy.
        if (state != null){
            weather = state;
        }
    }

    /**
     *获取天气数据
     * @return
     */
    public JSONObject getWeather(){
        // The stored text is parsed only when the cache is empty; afterwards the cached object is
        // returned without rereading preferences.
        if(weather != null){
            return weather;
        }else {
            try {
                // With nothing stored, getString returns null and the constructor throws; the
                // broad catch turns that, and any parse error, into a null result.
                weather = new JSONObject(appPrefs.getString(weatherKey, null));
                return weather;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * 推送类型
     * @param t
     */
    public void setPushType(int t){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt(pushTypeKey, t);
        edit.commit();
    }

    /**
     *
     * @return type的值
     */
    public int getPushType(){
        // Defaults to 1 when no type has been saved.
        return appPrefs.getInt(pushTypeKey,1);
    }


    //    按当前用户名保存键值对
    public void putUserValue(String keys,String value){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString(getUserName() + keys,value);
        edit.commit();
    }

    //    返回相应键的值，默认值为“0”
    public String getUserValue(String keyName){
        // Uses the same user-prefixed key as putUserValue, so both must run under the same user
        // name to meet.
        return appPrefs.getString(getUserName()+keyName,"0");
    }

    public boolean isShowSetGps() {
        return appPrefs.getBoolean(showSetGpsKey, true);
    }
    public void setShowSetGps(boolean show) {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(showSetGpsKey, show);
        edit.commit();
    }

    /**
     * 找车提示记录
     */
    public void markFindCarTipsShown() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(findCarTipsKey, true);
        edit.commit();
    }
    /**
     * Defaults to false, so the tip counts as not yet shown until markFindCarTipsShown runs.
     */
    public boolean isFindCarTipsShown() {
        return appPrefs.getBoolean(findCarTipsKey, false);
    }

    /**
     * 是否需要显示找车记录引导
     * @return
     */
    public boolean isGuideFindCarRecord() {
        // Defaults to true, so the guide is shown until clearGuideFindCarRecord stores false.
        return appPrefs.getBoolean(guideFindCarRecordKey, true);
    }
    /**
     * 不再显示找车记录引导
     */
    public void clearGuideFindCarRecord() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(guideFindCarRecordKey, false);
        edit.commit();
    }

    /**
     * 是否需要显示找车失败回报
     * @return
     */
    public boolean isGuideHelpLossCar() {
        // Defaults to true until clearGuideHelpLossCar stores false.
        return appPrefs.getBoolean(guideHelpLossCarKey, true);
    }
    /**
     * 不再显示找车失败回报
     */
    public void clearGuideHelpLossCar() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(guideHelpLossCarKey, false);
        edit.commit();
    }

    /**
     * 查看体检报告记录
     */
    public boolean isSeeReport() {
        return appPrefs.getBoolean(seeReportKey, false);
    }
    public void markSeeReport() {
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putBoolean(seeReportKey, true);
        edit.commit();
    }

    /**
     * 铃声时长
     * @param t
     */
    public void setRingDuration(int t){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt(ringDurationKey, t);
        edit.commit();
    }
    public int getRingDuration(){
        // Returns -1 when no duration has been saved, which callers can treat as unset.
        return appPrefs.getInt(ringDurationKey, -1);
    }

    public void setType(int t){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt("type", t);
        edit.commit();
    }
    public int getType(){
        return appPrefs.getInt("type", 0);
    }


    /**
     * 地图时间
     * @param t
     */
    public void setMapTime(int t){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putInt(mapTimeKey, t);
        edit.commit();
    }
    public int getMapTime(){
        // Returns 30 when no map time has been saved.
        return appPrefs.getInt(mapTimeKey, 30);
    }

    public void setTime(String t){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString("time", t);
        edit.commit();
    }
    public String getTime(){
        // The literal keys "type", "time" and "switch" used here and nearby are not among the
        // named key constants.
        return appPrefs.getString("time", "0");
    }

    public void setSwitch(String t){
        SharedPreferences.Editor edit = appPrefs.edit();
        edit.putString("switch", t);
        edit.commit();
    }
    public String getSwitch(){
        return appPrefs.getString("switch", "0");
    }

    /**
     * Empties only the "storage" file; everything in "qws_app", such as the user name, push ids
     * and first-open flag, is kept.
     */
    public void clearStorage() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * An empty or null value removes the key instead of storing an empty encoding.
     */
    public void setUserPp(String userName) {
        SharedPreferences.Editor edit = prefs.edit();
        if(TextUtils.isEmpty(userName)) {
            edit.remove(userPpKey);
        } else {
            edit.putString(userPpKey, Base64.encodeToString(userName.getBytes(), Base64.DEFAULT));
        }
        edit.commit();
    }
    /**
     * Returns an empty string, not null, when nothing is stored.
     */
    public String getUserPp() {
        String up = prefs.getString(userPpKey, null);
        if(!TextUtils.isEmpty(up)) {
            return new String(Base64.decode(up, Base64.DEFAULT));
        }
        return "";
    }

    /**
     * @param type 第三方登录类型
     */
    public void setThirdLogin(String type){
        SharedPreferences.Editor edit = prefs.edit();
        if(type == null) {
            edit.remove(thirdLoginKey);
        } else {
            edit.putString(thirdLoginKey, type);
        }
        edit.commit();
    }

    public String getThirdLogin() {
        return prefs.getString(thirdLoginKey, null);
    }

    /**
     * Same null-removes rule as setThirdLogin, applied to the third-party login id.
     */
    public void setThirdLoginId(String thirdLoginId) {
        SharedPreferences.Editor edit = prefs.edit();
        if(thirdLoginId == null) {
            edit.remove(thirdLoginIdKey);
        } else {
            edit.putString(thirdLoginIdKey, thirdLoginId);
        }
        edit.commit();
    }

    public String getThirdLoginId() {
        return prefs.getString(thirdLoginIdKey, null);
    }

    /**
     * Same null-removes rule, applied to the union id.
     */
    public void setThirdLoginUnionId(String thirdLoginUnionId) {
        SharedPreferences.Editor edit = prefs.edit();
        if(thirdLoginUnionId == null) {
            edit.remove(thirdLoginUnionIdKey);
        } else {
            edit.putString(thirdLoginUnionIdKey, thirdLoginUnionId);
        }
        edit.commit();
    }

    public String getThirdLoginUnionId() {
        return prefs.getString(thirdLoginUnionIdKey, null);
    }

    /**
     * Stored with keys zoom, latitude and longitude; getMapPosition returns that JSON object as
     * is.
     */
    public void setMapPosition(double lati, double longi, double zoom) {
        try {
            JSONObject pos = new JSONObject();
            pos.put("zoom", zoom);
            pos.put("latitude", lati);
            pos.put("longitude", longi);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(mapPositionKey, pos.toString());
            edit.commit();
        } catch (JSONException e) {
            BoltLogger.error(logTag, e);
        }
    }

    /**
     * Returns null for a missing, empty or unparsable value; parse errors are logged through
     * BoltLogger.
     */
    public JSONObject getMapPosition() {
        String res = prefs.getString(mapPositionKey, null);
        if(!TextUtils.isEmpty(res)) {
            try {
                return new JSONObject(res);
            } catch (JSONException e) {
                BoltLogger.error(logTag, e);
                return null;
            }
        }
        return null;
    }


    /**
     * Uses the shorter keys lati and longi, which getNearby reads back into a PositionModel.
     */
    public void setNearby(double lati, double longi) {
        try {
            JSONObject pos = new JSONObject();
            pos.put("lati", lati);
            pos.put("longi", longi);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(nearbyKey, pos.toString());
            edit.commit();
        } catch (JSONException e) {
            BoltLogger.error(logTag, e);
        }
    }

    /**
     * getDouble throws if either key is missing or not numeric, and that case returns null after
     * logging.
     */
    public PositionModel getNearby() {
        String res = prefs.getString(nearbyKey, null);
        if(!TextUtils.isEmpty(res)) {
            try {
                JSONObject pos =new JSONObject(res);
                PositionModel model = new PositionModel();
                model.lati = pos.getDouble("lati");
                model.longi = pos.getDouble("longi");
                return model;
            } catch (JSONException e) {
                BoltLogger.error(logTag, e);
                return null;
            }
        }
        return null;
    }

    /**
     * The model is converted to JSON, then Base64-encoded before storage; getUserInfo reverses
     * both steps in the opposite order.
     */
    public void setUserInfo(UserInfoModel userInfoModel) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(userInfoKey, new String(Base64.encode(JsonUtils.toJsonString(userInfoModel).getBytes(), Base64.DEFAULT)));
        edit.commit();
    }
    public UserInfoModel getUserInfo() {
        String res = prefs.getString(userInfoKey, null);
        if(TextUtils.isEmpty(res)) {
            return null;
        }
        return JsonUtils.parseJsonObject(new String(Base64.decode(res, Base64.DEFAULT)), UserInfoModel.class);
    }

    /**
     * A null list leaves the stored bikes unchanged; this overload and the array one write the
     * same key, so either can be read back by getBikes.
     */
    public void setBikes(List<BikeInfoModel> bikes) {
        if(bikes != null) {
            String array = JsonUtils.toJsonString(bikes);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(bikesKey, array);
            edit.commit();
        }
    }
    public void setBikes(BikeInfoModel[] bikes) {
        if(bikes != null) {
            String array = JsonUtils.toJsonString(bikes);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(bikesKey, array);
            edit.commit();
        }
    }
    /**
     * Parses the stored array on every call, so each call returns new objects and changing them
     * does not change storage until setBikes is called.
     */
    public List<BikeInfoModel> getBikes() {
        String res = prefs.getString(bikesKey, null);
        if(TextUtils.isEmpty(res)) {
            return null;
        }
        return JsonUtils.parseJsonArray(res, BikeInfoModel.class);
    }
    /**
     * Compares by bike_id and returns the first match, or null when nothing is stored or no id
     * matches.
     */
    public BikeInfoModel getBikeById(int bikeId) {
        List<BikeInfoModel> bikes = getBikes();
        if(bikes != null) {
            for(BikeInfoModel bm : bikes) {
                if(bm.bike_id == bikeId) {
                    return bm;
                }
            }
        }
        return null;
    }
    /**
     * Only the first bike with the id is removed; the method returns right after changing the list
     * so the iterator is never advanced over a modified list.
     */
    public void removeBikeById(int id) {
        List<BikeInfoModel> bikes = getBikes();
        if(bikes != null) {
            for(Iterator<BikeInfoModel> iterator = bikes.iterator(); iterator.hasNext(); ) {
                BikeInfoModel temp = iterator.next();
                if(temp.bike_id == id) {
                    bikes.remove(temp);
                    setBikes(bikes);
                    return;
                }
            }
        }
    }

    /**
     * With no stored devices the new one also becomes the current device. An existing entry with
     * the same MAC address is updated field by field, keeping its address, otherwise the model is
     * appended; the result is always true.
     */
    public boolean saveBleDev(BleDevModel model) {
        List<BleDevModel> devs = getBleDevs();
        if(devs == null || devs.size() == 0) {
            devs = new ArrayList<>();
            setCurrBleDev(model.macAddress);
        }
        boolean exit = false;
        BleDevModel temp = null;
        // The loop does not stop at a match, so if the stored list held duplicates the last
        // matching entry is the one updated.
        for(BleDevModel md : devs) {
            if(md.macAddress.equals(model.macAddress)) {
                exit = true;
                temp = md;
            }
        }
        if(!exit) {
            devs.add(model);
        } else {
            temp.name = model.name;
            temp.password = model.password;
            temp.devBrand = model.devBrand;
            temp.devModel = model.devModel;
            temp.batteryType = model.batteryType;
            temp.batteryVoltage = model.batteryVoltage;
            temp.maxSpeed = model.maxSpeed;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(bleBindDevsKey, JsonUtils.toJsonString(devs));
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getBleDevs already sees the new list.
        edit.apply();
        return true;
    }

    /**
     * Removes the first device with the MAC address; when it was the current device, the first
     * remaining device becomes current, or the current device is cleared when none remain.
     */
    public void removeBleDev(String mac) {
        List<BleDevModel> devs = getBleDevs();
        if(devs == null) {
            return;
        }
        for(int i = 0; i < devs.size(); i++) {
            BleDevModel dev = devs.get(i);
            if(dev.macAddress.equals(mac)) {
                devs.remove(i);
                break;
            }
        }
        String currDev = getCurrBleDev();
        if(currDev != null && currDev.equals(mac)) {
            if(devs.size() > 0) {
                setCurrBleDev(devs.get(0).macAddress);

            } else {
                // Storing null for a string key removes it, so getCurrBleDev returns null
                // afterwards.
                setCurrBleDev(null);
            }
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(bleBindDevsKey, JsonUtils.toJsonString(devs));
        edit.apply();
    }

    /**
     * Returns null, not an empty list, when nothing is stored; callers and saveBleDev check for
     * both.
     */
    public List<BleDevModel> getBleDevs() {
        String res = prefs.getString(bleBindDevsKey, null);
        if(!TextUtils.isEmpty(res)) {
            return JsonUtils.parseJsonArray(res, BleDevModel.class);
        }
        return null;
    }

    /**
     * Returns the first device whose MAC address equals the argument, or null.
     */
    public BleDevModel getBleDevByMac(String mac) {
        List<BleDevModel> devs = getBleDevs();
        if(devs != null) {
            for (BleDevModel dev : devs) {
                if (dev.macAddress.equals(mac)) {
                    return dev;
                }
            }
        }
        return null;
    }

    public void setCurrBleDev(String mac) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(bleCurrDevKey, mac);
        edit.apply();
    }
    public String getCurrBleDev() {
        return prefs.getString(bleCurrDevKey, null);
    }

    /**
     * 保存当前蓝牙的感应区域范围参数
     */
    public void setInductionRange(int min,int max){
        try {
            JSONObject object = new JSONObject();
            object.put("MIN",min);
            object.put("MAX",max);


            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(bleInductionKey, object.toString());
            edit.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取当前蓝牙的感应区域范围参数
     * @return MIN 和 MAX,默认是 {-70,-60}
     */
    public int[] getInductionRange(){
        // Example: stored {"MIN":-80,"MAX":-65} gives [-80, -65]; a missing key in the stored JSON
        // throws and falls through to the default pair.
        String res = prefs.getString(bleInductionKey, null);
        JSONObject object = null;
        try {
            if(!TextUtils.isEmpty(res)) {
                object = new JSONObject(res);
                return new int[]{object.getInt("MIN"),object.getInt("MAX")};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new int[]{-70,-60};

    }


    /**
     * 保存蓝牙设置数据
     * @param bluetoothDefense
     */
    public void setBluetoothDefense(boolean bluetoothDefense) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(bluetoothDefenseKey, bluetoothDefense);
        edit.apply();
    }

    public boolean isBluetoothDefense(){
        // Defaults to true, so defense counts as on until false is saved.
        return prefs.getBoolean(bluetoothDefenseKey,true);
    }

    /**
     * 保存蓝牙设置数据
     * @param sensityVibration1
     */
    public void setSensityVibration1(int sensityVibration1) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(sensityVibration1Key, sensityVibration1);
        edit.apply();
    }

    public int getSensityVibration1(){
        // This and the other sensitivity and prompt getters return -1 when the setting was never
        // saved.
        return prefs.getInt(sensityVibration1Key,-1);
    }

    /**
     * 保存蓝牙设置数据
     * @param sensityVibration2
     */
    public void setSensityVibration2(int sensityVibration2) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(sensityVibration2Key, sensityVibration2);
        edit.apply();
    }

    public int getSensityVibration2(){
        return prefs.getInt(sensityVibration2Key,-1);
    }

    /**
     * 保存蓝牙设置数据
     * @param lowElePrompt
     */
    public void setLowElePrompt(int lowElePrompt) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(lowElePromptKey, lowElePrompt);
        edit.apply();
    }

    public int getLowElePrompt(){
        return prefs.getInt(lowElePromptKey,-1);
    }

    /**
     * 保存蓝牙设置数据
     * @param insertBatteryPrompt
     */
    public void setInsertBatteryPrompt(int insertBatteryPrompt) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(insertBatteryPromptKey, insertBatteryPrompt);
        edit.apply();
    }

    public int getInsertBatteryPrompt(){
        return prefs.getInt(insertBatteryPromptKey,-1);
    }


    /**
     * Serialized to JSON as one object; getInsurances returns null when nothing is stored.
     */
    public void setInsurances(InsuranceStatusModel model) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(insurancesKey, JsonUtils.toJsonString(model));
        edit.apply();
    }

    public InsuranceStatusModel getInsurances() {
        String res = prefs.getString(insurancesKey, null);
        if(!TextUtils.isEmpty(res)) {
            return JsonUtils.parseJsonObject(res, InsuranceStatusModel.class);
        }
        return null;
    }

    public void setSelectMap(String model) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(selectMapKey, model);
        edit.apply();
    }

    public String getSelectMap() {
        return prefs.getString(selectMapKey, null);
    }

    public void setSelectedCity(ServiceCityModel.CityModel model) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(selectedCityKey, JsonUtils.toJsonString(model));
        edit.apply();
    }
    /**
     * Returns null when no city was saved; otherwise parses the stored JSON back into a CityModel.
     */
    public ServiceCityModel.CityModel getSelectedCity() {
        String res = prefs.getString(selectedCityKey, null);
        if(TextUtils.isEmpty(res)) {
            return null;
        }
        return JsonUtils.parseJsonObject(res, ServiceCityModel.CityModel.class);
    }

    /**
     * Each message type has its own counter, starting at 0 when never set.
     */
    public int getNewMessages(int msgtype) {
        return prefs.getInt( newMessagesKey + msgtype, 0);
    }
    public void clearNewMessages(int msgtype) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt( newMessagesKey + msgtype, 0);
        edit.apply();
    }
    /**
     * Never goes below 0: a counter already at 0 is left unchanged.
     */
    public void decrementNewMessages(int msgtype) {
        int count = getNewMessages(msgtype);
        if(count > 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt( newMessagesKey + msgtype, count - 1);
            edit.apply();
        }
    }
    /**
     * Reads then writes without locking, so two calls racing on different threads can count one
     * increment.
     */
    public void incrementNewMessages(int msgtype) {
        int count = getNewMessages(msgtype);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt( newMessagesKey + msgtype, count + 1);
        edit.commit();
    }

    /**
     *
     * @return {testType:"",bikeid:5,startTime:1234,success:false}
     */
    public JSONObject getAppTest() {
        String res = prefs.getString(appTestKey, null);
        if(TextUtils.isEmpty(res)) {
            return null;
        }
        try {
            return new JSONObject(res);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }
    /**
     * Removing the record makes isAppTestStarted false and isAppTestSuccess true.
     */
    public void clearAppTest() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(appTestKey);
        edit.commit();
    }

    /**
     * Merges into any existing record, overwriting bike id, start time and type, and always resets
     * success to false so a new run counts as pending.
     */
    public void setAppTest(String type,int bikeid,long startTime) {
        JSONObject object = getAppTest();
        if(object == null){
            object = new JSONObject();
        }

        try {
            SharedPreferences.Editor edit = prefs.edit();
            object.put("bikeid",bikeid);
            object.put("startTime",startTime);
            object.put("testType",type);
            object.put("success",false);
            edit.putString(appTestKey, object.toString());
            edit.apply();

        } catch (JSONException e) {
            Log.e(logTag,"设置App test 时间出错！");
        }


    }

    /**
     * App test 是否执行成功，没有记录时视为成功
     * @return
     */
    public boolean isAppTestSuccess(){
        JSONObject object = getAppTest();
        return object==null||object.optBoolean("success",true);
    }

    /**
     * 标记 App test 命令执行成功
     */
    public void markAppTestSuccess() {
        JSONObject object = getAppTest();
        if (object != null) {
            try {
                object.put("success", true);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(appTestKey, object.toString());
                edit.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 获取 App test 启动时间，没有记录时为0
     * @return
     */
    public long getAppTestStartTime() {
        // Returns 0 when there is no record or no startTime field.
        JSONObject json = getAppTest();
        return  json != null?json.optLong("startTime",0):0;

    }

    //是否正在进行App test
    public boolean isAppTestStarted() {
        return getAppTestStartTime() > 0;
    }

    /**
     * Returns 0 when there is no record or no bikeid field.
     */
    public int getAppTestBikeId(){
        JSONObject json = getAppTest();
        return json != null?json.optInt("bikeid",0):0;
    }

    /**
     * Returns null when there is no record or no testType field.
     */
    public String getAppTestType(){
        JSONObject json = getAppTest();
        return json != null?json.optString("testType",null):null;
    }


    public void saveWarnRemindTime() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(warnRemindKey, System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Five days is 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms, within int range. With no saved time
     * the stored default is -1, so the difference is larger than five days and the result is true.
     */
    public boolean isWarnRemindExpired() {
        return System.currentTimeMillis() - prefs.getLong(warnRemindKey, -1l) > (5 * 24 * 60 * 60 * 1000);
    }
    /**
     * Saves the current time only when no time exists yet, so the first five-day period starts at
     * the first call.
     */
    public void initWarnRemindTime() {
        long lastWarn = prefs.getLong(warnRemindKey, -1l);
        if(lastWarn == -1l) {
            saveWarnRemindTime();
        }
    }

    //上次查看消息时间
    public void setLastedMsgTime(String extra){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(lastedMsgTimeKey, extra);
        edit.apply();
    }

    /**
     * Returns an empty string, not null, when no time was saved.
     */
    public String getLastedMsgTime(){
        return prefs.getString(lastedMsgTimeKey, "");
    }

    public void setRedPointShow(boolean isShow) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(redPointShowKey, isShow);
        edit.apply();
    }

    public boolean isRedPointShow(){
        // Defaults to true, so the red point is shown until false is saved.
        return prefs.getBoolean(redPointShowKey, true);
    }

}
