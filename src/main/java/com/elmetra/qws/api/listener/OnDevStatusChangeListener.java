package com.elmetra.qws.api.listener;

/**
 * Told when the state of a device (bike id as text) changed.
 */
public interface OnDevStatusChangeListener {
    void onDevStatusChanged(String devid);
}
