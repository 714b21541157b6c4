package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

/**
 * Sent as "action_bike_un_bind" when a bike's binding changed. type: 1 bound again (capture or
 * feature save), 2 unbound (bike deleted or device manager), 3 unbind confirmed by the owner.
 * unbindType holds the same value as type.
 */
public class BikeUnbindEvent extends LocalBroadcast.BroadcastParam {

    public int type;
    public int unbindType;
    public int bikeId;

    public BikeUnbindEvent(int type, int bikeId) {
        this.type = type;
        this.unbindType = type;
        this.bikeId = bikeId;
    }
}
