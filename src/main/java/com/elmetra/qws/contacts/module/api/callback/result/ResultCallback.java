/*
 * Implementers get each result as a bare int; no codes are defined.
 */
package com.elmetra.qws.contacts.module.api.callback.result;

/**
 * 结果代码回调
 */

public interface ResultCallback {
    void onResult(int result);
}
