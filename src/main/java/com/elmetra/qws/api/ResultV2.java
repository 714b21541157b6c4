package com.elmetra.qws.api;

import android.content.Context;
import android.text.TextUtils;

import com.elmetra.qws.utils.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Envelope of every server response:
 * {"code":"00","message":"..","custdesc":"..","data":{..},"total":N}.
 * "00" is success, other two-digit codes are server failures. Codes from 100001 up are made by
 * the app itself and never come from the server:
 * 100001 HTTP or I/O failure (see {@link #isHttpError()}), 100003 network check, 100005 response
 * is not JSON, 100007 bad input, 100008 not logged in, 100009 exception while handling a response.
 */
public class ResultV2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String CODE_SUCCESS = "00";

    private String code;
    private String message;
    private String custDesc;
    private String data;
    private int total;

    public ResultV2(String json) {
        try {
            parse(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            code = "100005";
            message = getMessageFor(code);
        }
    }

    public ResultV2(JSONObject json) {
        if (json == null) {
            code = "100005";
            message = getMessageFor(code);
        } else {
            parse(json);
        }
    }

    private void parse(JSONObject json) {
        code = json.optString("code");
        message = json.isNull("message") ? null : json.optString("message");
        custDesc = json.isNull("custdesc") ? null : json.optString("custdesc");
        data = json.isNull("data") ? null : String.valueOf(json.opt("data"));
        total = json.optInt("total");
        if (TextUtils.isEmpty(message) && !CODE_SUCCESS.equals(code)) {
            message = getMessageFor(code);
        }
    }

    /**
     * Silent test: callers that need to tell the user do it themselves.
     */
    public boolean isSuccess(Context context) {
        return CODE_SUCCESS.equals(code);
    }

    /**
     * The same test as {@link #isSuccess(Context)}, but a failure's message is shown to the user.
     */
    public boolean checkSuccess(Context context) {
        if (isSuccess(context)) {
            return true;
        }
        if (context != null && !TextUtils.isEmpty(message)) {
            AppUtil.makeGeneralToast(context, message);
        }
        return false;
    }

    /**
     * True when no answer came from the server (HTTP status other than 200 or I/O error).
     */
    public boolean isHttpError() {
        return "100001".equals(code);
    }

    public String getCode() {
        return code;
    }

    public int getCodeAsInt() {
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Text for the user, "title|message" for a kick-out (code 64).
     */
    public String getCustDesc() {
        return custDesc;
    }

    /**
     * JSON text of the data object, or null when the response has none.
     */
    public String getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public static String toErrorJson(String code) {
        return toErrorJson(code, getMessageFor(code));
    }

    public static String toErrorJson(String code, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("message", TextUtils.isEmpty(message) ? getMessageFor(code) : message);
            return json.toString();
        } catch (JSONException e) {
            return "{\"code\":\"" + code + "\"}";
        }
    }

    /**
     * Error JSON of a failed HTTP exchange; httpStatus is -1 when no status came back.
     */
    public static String toErrorJson(String code, int httpStatus) {
        String message = getMessageFor(code);
        if (httpStatus > 0) {
            message = String.format("%s（%d）", message, httpStatus);
        }
        try {
            JSONObject json = new JSONObject(toErrorJson(code, message));
            json.put("status", httpStatus);
            return json.toString();
        } catch (JSONException e) {
            return toErrorJson(code, message);
        }
    }

    public static String getMessageFor(String code) {
        if ("100001".equals(code)) {
            return "网络连接失败，请检查网络后重试！";
        } else if ("100003".equals(code)) {
            return "网络不给力，请稍后重试！";
        } else if ("100005".equals(code)) {
            return "数据解析出错！";
        } else if ("100007".equals(code)) {
            return "参数出错！";
        } else if ("100008".equals(code)) {
            return "您尚未登录，请登录后再试！";
        } else if ("100009".equals(code)) {
            return "数据处理出错！";
        }
        return "操作失败，请稍后重试！";
    }
}
