/*
 * Polls the server for one bike's location and runtime as a RepeatTask. Each run sends bikeId and
 * mode. A successful reply for a stored bike that has devices is parsed, its first runtime entry
 * is saved with the bike's device names, and runtime and alert events are broadcast. If
 * allDevicesPresent rejects the runtime's device count, the bike info is fetched again and the
 * runtime is saved and broadcast once more with the fresh device names. The next poll is scheduled
 * only through callback.run().
 */
package com.elmetra.qws.service.timer.poll;

import android.content.Context;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.BikeRuntimeSaver;
import com.elmetra.qws.event.AddDeviceEvent;
import com.elmetra.qws.event.AlertStatusEvent;
import com.elmetra.qws.event.BikeRuntimeEvent;
import com.elmetra.qws.litepal.BikeDetailHelper;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.location.CarLocalV2Model;
import com.elmetra.qws.service.timer.RepeatTask;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;

public class BoltTask extends RepeatTask {
    private static final String TAG = "a";
    private int mode;
    private int bikeId;

    /**
     * mode is passed to queryBikeLocationMode on every run. The two-argument constructor uses 0.
     */
    public BoltTask(long intervalMillis, int bikeId, int mode) {
        super(intervalMillis);
        this.bikeId = bikeId;
        this.mode = mode;
    }

    public BoltTask(long intervalMillis, int bikeId) {
        super(intervalMillis);
        this.bikeId = bikeId;
        this.mode = 0;
    }

    @Override
    protected void onExecute(final Context context, final Runnable callback) {
        BoltLogger.debug(TAG, "handler()");
        HttpMethods.getInstance(context).queryBikeLocationMode(new int[]{bikeId}, mode, new HttpListener() {
            @Override
            public void onResult(String result) {
                // Bike info is read from UserInfoStorage when the reply arrives, not when the
                // request was made. A null or device-less bike skips both the saving and
                // callback.run().
                final BikeInfoModel bi = UserInfoStorage.getInstance().getBikeInfo(bikeId);
                if (bi  != null && bi.hasDevices()) {
                    ResultV2 carLocalResultV2 = new ResultV2(result);

                    if (carLocalResultV2.isSuccess(context)) {
                        final CarLocalV2Model carLocalV2Model = JsonUtils.parseJsonObject(carLocalResultV2.getData(), CarLocalV2Model.class);
                        DeviceInfoModel[] deviceInfoModels = bi.devices;
                        String[] bikeDevices = new String[deviceInfoModels.length];

                        for (int i = 0; i < deviceInfoModels.length; ++i) {
                            bikeDevices[i] = deviceInfoModels[i].name;
                        }

                        // Compares the device_runtimes count of the first runtime entry with the
                        // stored device array. A mismatch starts a bike-info refresh.
                        if (!BikeDetailHelper.allDevicesPresent(carLocalV2Model.getRuntime().get(0).getDevice_runtimes().size(), deviceInfoModels)) {
                            // update the bike info, then save runtime
                            HttpMethods.getInstance(context).getBikeListForId(bi.bike_id, new HttpListener() {
                                @Override
                                public void onPrepare() {

                                }

                                @Override
                                public void onResult(String s) {
                                    // Storage is read again here so that bikeDevices reflects the
                                    // device list the refresh just fetched.
                                    DeviceInfoModel[] deviceInfoModels = UserInfoStorage.getInstance().getBikeInfo(bikeId).devices;
                                    String[] bikeDevices = new String[deviceInfoModels.length];
                                    for (int i = 0; i < deviceInfoModels.length; ++i) {
                                        bikeDevices[i] = deviceInfoModels[i].name;
                                    }
                                    BikeRuntimeSaver.saveBikeAndDevices(context, carLocalV2Model.getRuntime().get(0), bikeDevices);
                                    // Tells listeners the bike's device set changed. The alert
                                    // status is then broadcast again with the same first runtime
                                    // entry.
                                    LocalBroadcast.getInstance().sendWithParam("action_add_device", new AddDeviceEvent(bikeId));
                                    LocalBroadcast.getInstance().sendWithParam("ACTION_SHECHEFANG", new AlertStatusEvent(bikeId, carLocalV2Model.getRuntime().get(0).getAlertor_status()));
                                }
                            });
                        }

                        // Runs on every successful reply, whether or not a refresh was started
                        // above.
                        BikeRuntimeSaver.saveBikeAndDevices(context, carLocalV2Model.getRuntime().get(0), bikeDevices);
                        LocalBroadcast.getInstance().sendWithParam("BikeRuntimeEvent", new BikeRuntimeEvent(carLocalV2Model));
                        LocalBroadcast.getInstance().sendWithParam("ACTION_SHECHEFANG", new AlertStatusEvent(bikeId, carLocalV2Model.getRuntime().get(0).getAlertor_status()));
                    }
                    // Reached for both successful and failed replies as long as the bike has
                    // devices. This lets RepeatTask schedule the next poll.
                    callback.run();
                }
            }

            @Override
            public void onPrepare() {

            }
        });
    }
}
