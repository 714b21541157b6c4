package com.elmetra.qws.contacts.module.api.callback.result;

public interface CodeCallback {
    /**
     * Takes one int per call; the parameter is named count, not code.
     */
    void onCode(int count);
}
