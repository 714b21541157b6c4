// Stand-in for Huawei Mobile Services' push token source (no HMS here): hands out a token settable
// by a test or the start command; null or empty makes getToken throw ApiException, as HMS does when
// it cannot register; not the real SDK.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private static final String DEFAULT_TOKEN = "hms-stand-in-token-0001";
    private static String token = DEFAULT_TOKEN;

    private HmsInstanceId() {
    }

    public static synchronized void setTestToken(String value) {
        token = value;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        String current;
        synchronized (HmsInstanceId.class) {
            current = token;
        }
        if (current == null || current.isEmpty()) {
            throw new ApiException(907135000, "push token not available");
        }
        return current;
    }
}
