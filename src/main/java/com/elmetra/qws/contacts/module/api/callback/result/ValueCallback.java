package com.elmetra.qws.contacts.module.api.callback.result;

/**
 * 一个resultCODE和一个value组成数据
 * @param <R> value type.
 */

public interface ValueCallback<R> {
    /**
     * Code and value arrive together in one call, and R is unconstrained.
     */
    void onValue(int code, R value);
}
