/*
 * Extends ResultCallback without additions; implementers supply only onResult(int).
 */
package com.elmetra.qws.contacts.module.api.callback.result;

public interface PreferenceModule extends ResultCallback {
}
