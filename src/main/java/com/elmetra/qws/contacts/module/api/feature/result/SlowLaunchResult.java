/*
 * Adds nothing to ResultCallback; implementers only need onResult(int).
 */
package com.elmetra.qws.contacts.module.api.feature.result;

public interface SlowLaunchResult extends com.elmetra.qws.contacts.module.api.callback.result.ResultCallback {
}
