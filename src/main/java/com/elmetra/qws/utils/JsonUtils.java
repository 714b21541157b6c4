/*
 * Bridges fastjson and org.json. The parse helpers return null both for null or empty input and
 * for any parse exception, which is logged through BoltLogger and so is visible only while logging
 * is enabled. Conversion to org.json types goes through a fastjson JSON string. removeAt deletes
 * an element either in place or by copying, depending on DeviceUtils.supportsJsonArrayRemove().
 */
package com.elmetra.qws.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils {

    private static final String TAG = "JSONUtil";

    public static <T> List<T> parseJsonArray(String json, Class<T> clazz) {
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSONObject.parseArray(json, clazz);
        } catch (Exception e) {
            BoltLogger.e(TAG, e);
            return null;
        }
    }

    public static <T> T parseJsonObject(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        T t;
        try {
            t = JSONObject.parseObject(json, clazz);
        } catch (Exception e) {
            BoltLogger.e(TAG, e);
            return null;
        }
        return t;
    }

    public static <T> T parseJsonObject(String json, TypeReference<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSONObject.parseObject(json, clazz);
        } catch (Exception e) {
            BoltLogger.e(TAG, e);
            return null;
        }
    }

    public static <T> T fromJsonObject(org.json.JSONObject jo, Class<T> clazz) {
        // Turns the org.json object back into text and reparses it with fastjson.
        return jo == null ? null : parseJsonObject(jo.toString(), clazz);
    }

    public static String toJsonString(Object o) {
        return JSONObject.toJSONString(o);
    }

    public static JSONArray toJsonArray(Object o) throws JSONException {
        // Serializes with fastjson, then reparses with org.json; this throws JSONException when
        // the text is not an array, for example when o is a plain object.
        return new JSONArray(toJsonString(o));
    }

    public static org.json.JSONObject toJsonObject(Object o) throws JSONException {
        return new org.json.JSONObject(toJsonString(o));
    }


    /**
     * 删除JSONArray中指定位置的值
     *
     * @param jsonArray jsonArray
     * @param pos       要移除的位置
     * @return 返回删除值后的数组
     */
    public static JSONArray removeAt(JSONArray jsonArray, int pos) {
        // A null array or an out-of-range position returns the same reference untouched.
        if (jsonArray == null || pos < 0 || pos >= jsonArray.length()) {
            return jsonArray;
        }
        // The in-place path mutates the caller's array, while the fallback below leaves it
        // unchanged and returns a new one, so callers must use the return value; for example
        // [a,b,c] with pos 1 yields [a,c].
        if (DeviceUtils.supportsJsonArrayRemove()) {
            jsonArray.remove(pos);
            return jsonArray;
        }
        JSONArray outputJsonArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            if (pos != i) {
                outputJsonArray.put(jsonArray.opt(i));
            }
        }
        return outputJsonArray;
    }
}
