/*
 * Builds OkHttp requests: GET requests whose query string comes from a map or a JSON object, POST
 * requests with a JSON body, and multipart form posts that carry files. The POST builders store
 * their source data as the request tag: the params map or JSONObject for JSON posts, and the
 * MultipartBody.Builder itself for multipart posts. HttpTask.retryWithToken reads that tag back,
 * adds a token field and rebuilds the request, so the tag must stay the same mutable object that
 * produced the body. Values are URL-encoded as UTF-8, while keys are appended exactly as given.
 */
package com.elmetra.qws.net;

import com.elmetra.qws.api.ResultException;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.JsonUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestFactory {

    private static final String TAG = "HttpUtil";

    /**
     * Appends each entry as key=encodedValue& after a "?" and then trims the trailing '&'. For
     * example, url "/list" with {page=2, q=null} gives "/list?page=2&q=", in the map's iteration
     * order. A null or empty map yields a plain GET of the url.
     */
    public static Request getWithParams(String url, Map<String, Object> params) throws UnsupportedEncodingException {
        if (null != params && params.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(url);
            stringBuffer.append("?");
            String key;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object object = entry.getValue();
                key = entry.getKey();
                stringBuffer.append(key);
                stringBuffer.append("=");
                if (null == object) {
                    // A null value still emits its key, with an empty value, rather than dropping
                    // the parameter.
                    object = "";
                }
                stringBuffer.append(URLEncoder.encode(object.toString(), "utf-8"));
                stringBuffer.append("&");
            }
            // The map is known to be non-empty here, so at least one '&' was appended and this
            // removes exactly the last one.
            stringBuffer.setLength(stringBuffer.length() - 1);
            return new Request.Builder().get().url(stringBuffer.toString()).build();
        }
        return new Request.Builder().get().url(url).build();
    }

    /**
     * Works the same way as getWithParams, but reads keys from a JSONObject and renders each value
     * with String.valueOf. A failure of the UTF-8 encoder is reported as a ResultException with
     * code 100007.
     */
    public static Request getWithJson(String url, JSONObject params) throws ResultException {
        StringBuffer stringBuffer = new StringBuffer(url);
        if (null != params) {
            BoltLogger.debug(TAG, "http参数：" + params.toString());
            try {
                Iterator<String> iterator = params.keys();
                // The "?" is added only when there is at least one key, so an empty JSONObject
                // produces the bare url.
                if (null != iterator && iterator.hasNext()) {
                    stringBuffer.append("?");
                    String key;
                    Object value;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        value = params.opt(key);
                        stringBuffer.append(key);
                        stringBuffer.append("=");
                        stringBuffer.append(URLEncoder.encode(String.valueOf(value), "utf-8"));
                        stringBuffer.append("&");
                    }
                    stringBuffer.setLength(stringBuffer.length() - 1);
                }
            } catch (UnsupportedEncodingException e) {
                throw new ResultException("100007", ResultV2.getMessageFor("100007"));
            }
        }
        return new Request.Builder().get().url(stringBuffer.toString()).build();
    }

    /**
     * The map is serialized through JsonUtils and posted as application/json. With null params no
     * body is set, so the builder keeps OkHttp's default GET method and the tag is null.
     */
    public static Request postJson(String url, Map<String, Object> params) {
        Request.Builder builder = new Request.Builder().url(url);
        if (null != params) {
            MediaType mediaType = MediaType.parse("application/json");
            String json = JsonUtils.toJsonString(params);
            builder.post(RequestBody.create(mediaType, json));
        }
        // The tag holds the original map so that a retry can put a token into it and post it
        // again.
        return builder.tag(params).build();
    }

    /**
     * Posts the JSONObject's own string form and tags the request with that same object, so a
     * later retry can add a token to it in place.
     */
    public static Request postJson(String url, JSONObject params) {
        Request.Builder builder = new Request.Builder().url(url);
        if (null != params) {
            BoltLogger.debug(TAG, "http参数：" + params.toString());
            MediaType mediaType = MediaType.parse("application/json");
            builder.post(RequestBody.create(mediaType, params.toString()));
        }
        return builder.tag(params).build();
    }


    /**
     * Each JSON key becomes a string form field read through getString. A key whose read throws is
     * printed and skipped, and the remaining keys are still added. Files follow in array order.
     */
    public static Request postMultipartFiles(String url, JSONObject data, File[] files) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (null != data) {
            BoltLogger.debug(TAG, "http参数：" + data.toString());
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    builder.addFormDataPart(key, data.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null != files) {
            for (int ii = 0; ii < files.length; ii++) {
                // The part name and the file name are both "files" plus the array index, so the
                // third file is sent as "files2". Each part's content type is the multipart form
                // type.
                builder.addPart(MultipartBody.Part.createFormData("files" + ii, "files" + ii,
                        MultipartBody.create(MultipartBody.FORM, files[ii])));
            }
        }
        // The tag is the MultipartBody.Builder itself, so a retry can append a token part and
        // build a fresh body from it.
        return new Request.Builder().url(url).post(builder.build()).tag(builder).build();
    }

    /**
     * Works the same way as postMultipartFiles, except that each path string is wrapped in a File
     * before it is attached.
     */
    public static Request postMultipartPaths(String url, JSONObject data, String[] files) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (null != data) {
            BoltLogger.debug(TAG, "http参数：" + data.toString());
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    builder.addFormDataPart(key, data.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (null != files) {
            for (int ii = 0; ii < files.length; ii++) {
                builder.addPart(MultipartBody.Part.createFormData("files" + ii, "files" + ii,
                        MultipartBody.create(MultipartBody.FORM, new File(files[ii]))));
            }
        }
        // As in postMultipartFiles, the builder is tagged so that a token retry can append to it.
        return new Request.Builder().url(url).post(builder.build()).tag(builder).build();
    }
}
