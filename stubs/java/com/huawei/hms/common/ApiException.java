// Stand-in for the Huawei Mobile Services checked exception; not the real SDK.
package com.huawei.hms.common;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "ApiException{statusCode=" + statusCode + ", message=" + getMessage() + "}";
    }
}
