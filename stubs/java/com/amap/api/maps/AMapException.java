// Stand-in for the AMap SDK's checked exception; not the real SDK.
package com.amap.api.maps;

public class AMapException extends Exception {
    private final String errorMessage;

    public AMapException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
