/*
 * Declares no members, so implementing it requires no methods.
 */
package com.elmetra.qws.contacts.module.api.callback;

public interface PermissionModule {
}
