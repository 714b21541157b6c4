package com.elmetra.qws.contacts.module.api.callback.result;

public interface CodeCallback {
    /**
     * Takes one int code per call.
     */
    void onCode(int code);
}
