/*
 * Builds fresh DevDetailModel views of the bikes in UserInfoStorage on every call, so they reflect
 * storage at that moment and edits to them are not written back. Alarm status comes separately
 * from local broadcasts. The receiver is registered only while at least one listener exists. It
 * stores each non-null status by bike id and then tells every listener that bike's id as text.
 * Those statuses live only in this object's memory and are merged into each model as it is built.
 */
package com.elmetra.qws.api;

import android.content.Context;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.api.listener.OnDevStatusChangeListener;
import com.elmetra.qws.event.AlertStatusEvent;
import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.model.DevDetailModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.LocalBroadcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The older screens' view of the stored bikes: each bike as one {@link DevDetailModel} whose id is
 * the bike id as text (as {@link ApiService} takes it), its remote-control functions from the bike's
 * alarm unit, and its alarm-unit status as the runtime poll last broadcast it. Listeners hear of
 * each new status.
 */
public class DataManager {
    private static DataManager instance;

    /**
     * Keyed by the event type, which toDevDetail looks up as the bike id.
     */
    private final Map<Integer, AlertStatusModel> statuses = new HashMap<>();
    private final List<OnDevStatusChangeListener> listeners = new ArrayList<>();
    /**
     * May name a bike that is no longer stored; getCurrentDev then falls back instead of returning
     * null.
     */
    private String currentDevId;

    private final LocalBroadcast.OnEvent statusReceiver = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam params) {
            // Assumes this action always carries an AlertStatusEvent; anything else throws
            // ClassCastException.
            AlertStatusEvent event = (AlertStatusEvent) params;
            if (event.getStatus() == null) {
                return;
            }
            statuses.put(event.getType(), event.getStatus());
            // Iterates over a copy so a listener can remove itself during the callback without a
            // ConcurrentModificationException.
            for (OnDevStatusChangeListener l : new ArrayList<>(listeners)) {
                l.onDevStatusChanged(String.valueOf(event.getType()));
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"ACTION_SHECHEFANG"};
        }
    };

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public UserInfoModel getUserInfo() {
        return UserInfoStorage.getInstance().getUserInfo();
    }

    public int getUserId() {
        UserInfoModel user = getUserInfo();
        // 0 stands for no logged-in user or no user info.
        return user == null || user.getUser_info() == null ? 0 : user.getUser_info().getUser_id();
    }

    public DevDetailModel[] getDevices() {
        List<BikeInfoModel> bikes = UserInfoStorage.getInstance().getBikeList();
        List<DevDetailModel> devs = new ArrayList<>();
        if (bikes != null) {
            for (BikeInfoModel bike : bikes) {
                devs.add(toDevDetail(bike));
            }
        }
        // Returns an empty array, never null, when nothing is stored.
        return devs.toArray(new DevDetailModel[0]);
    }

    /** The chosen device, else the first stored one; null without bikes. */
    public DevDetailModel getCurrentDev() {
        DevDetailModel dev = currentDevId == null ? null : getDev(currentDevId);
        if (dev == null) {
            DevDetailModel[] devs = getDevices();
            dev = devs.length > 0 ? devs[0] : null;
        }
        return dev;
    }

    public void setCurrentDev(String devid) {
        this.currentDevId = devid;
    }

    public DevDetailModel getDev(String devid) {
        // Ids that fail isBikeid return null before parseInt could throw.
        if (!BikeInfoModel.isBikeid(devid)) {
            return null;
        }
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(Integer.parseInt(devid));
        return bike == null ? null : toDevDetail(bike);
    }

    public void addDevStatusListener(OnDevStatusChangeListener listener) {
        // Checked before adding, so only the first listener registers the receiver; a duplicate
        // listener is neither added twice nor triggers a second registration.
        if (listeners.isEmpty()) {
            LocalBroadcast.getInstance().register(statusReceiver);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDevStatusListener(OnDevStatusChangeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            LocalBroadcast.getInstance().unregister(statusReceiver);
        }
    }

    private DevDetailModel toDevDetail(BikeInfoModel bike) {
        DevDetailModel dev = new DevDetailModel();
        dev.id = String.valueOf(bike.bike_id);
        dev.name = bike.name;
        // A lost bike reports the lost-car status in place of its numeric state.
        dev.status = bike.isLostCar() ? DevDetailModel.STATUS_LOSS_CAR : String.valueOf(bike.state);
        dev.isMaster = bike.is_master;
        dev.lostid = bike.lost_id;
        dev.remotepower = bike.isRemotePower() ? 1 : 0;
        DeviceInfoModel main = bike.getMainDevice();
        if (main != null) {
            dev.sn = main.sn;
            dev.qr = main.qr;
        }
        DeviceInfoModel remote = bike.getRemoteControlDevice();
        // Only a remote-control device with alarm functions counts; otherwise the alertor remote
        // fields keep their defaults.
        if (remote != null && remote.func != null && remote.func.alertor != null) {
            int[] funcs = remote.func.alertor.remote_ctrl_func;
            dev.alertor = DevDetailModel.ALERTOR_HAS;
            dev.alertorremotectrl = remote.func.alertor.remote_ctrl;
            dev.alertorremotectrlfunc = funcs;
            // The default order is identity: three functions give {0, 1, 2}, and a null function
            // array gives an empty order while alertorremotectrlfunc stays null. The function
            // array itself is shared with storage, not copied.
            dev.alertorremotectrlfuncseq = new int[funcs == null ? 0 : funcs.length];
            for (int i = 0; i < dev.alertorremotectrlfuncseq.length; i++) {
                dev.alertorremotectrlfuncseq[i] = i;
            }
        } else {
            dev.alertor = DevDetailModel.ALERTOR_NO;
        }
        AlertStatusModel status = statuses.get(bike.bike_id);
        // With no broadcast yet for this bike, a new placeholder has security and acc at -1; a
        // stored status is handed out as the same object, not a copy.
        if (status == null) {
            status = new AlertStatusModel();
            status.security = -1;
            status.acc = -1;
        }
        dev.alertstatus = status;
        return dev;
    }
}
