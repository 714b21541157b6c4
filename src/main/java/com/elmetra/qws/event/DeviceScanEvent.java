/*
 * Snapshot of a device scan, sent through the local broadcast as public fields. It can be built
 * from a DeviceScanModel or from the five values directly.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.dao.db.DeviceScanModel;
import com.elmetra.qws.utils.LocalBroadcast;

public class DeviceScanEvent extends LocalBroadcast.BroadcastParam {

    public String date;

    public String devId;

    public int score;

    public int stayOptimize;

    public String scanResult;

    /**
     * Copies the five fields one by one, so a later change to the model's score or other fields
     * does not reach the event. showType is not carried over.
     */
    public DeviceScanEvent(DeviceScanModel model) {
        date = model.date;
        devId = model.devid;
        score = model.score;
        stayOptimize = model.stayOptimize;
        scanResult = model.scanResult;
    }

    public DeviceScanEvent(String date, String devId, int score, int stayOptimize, String scanResult) {
        this.date = date;
        this.devId = devId;
        this.score = score;
        this.stayOptimize = stayOptimize;
        this.scanResult = scanResult;
    }

}
