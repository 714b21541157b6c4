/*
 * Holds the three headers that doRequest adds to every request. configure must run before
 * applyHeaders, because a null User-Agent value makes OkHttp's addHeader throw.
 */
package com.elmetra.qws.net;

import android.content.Context;

import com.elmetra.qws.utils.AppUtil;

import okhttp3.Request;

public class RequestHeaders {
    private String userAgent;
    private String envHeader;
    /**
     * gzip is decompressed manually in HttpTask. No decoder for deflate appears there.
     */
    private String acceptEncoding = "gzip, deflate";

    public void configure(Context context, boolean isRelease) {
        if (isRelease) {
            userAgent = String.format("QWS/%s", AppUtil.getVersionName(context));
            // Release builds send TY-Env as an empty string rather than omitting it.
            envHeader = "";
        } else {
            userAgent = String.format("QWSDEV/%s", AppUtil.getVersionName(context));
            envHeader = "betateam";
        }
    }

    /**
     * 为请求添加HTTP Header
     *
     * @param builder {@link Request.Builder}
     * @return {@link Request.Builder}
     */
    public Request.Builder applyHeaders(Request.Builder builder) {
        // addHeader appends, so applying it twice to the same builder sends each header twice.
        return builder.addHeader("Accept-Encoding", acceptEncoding)
                .addHeader("TY-Env", envHeader)
                .addHeader("User-Agent", userAgent);
    }

    public String getUserAgent() {
        return userAgent;
    }
}
