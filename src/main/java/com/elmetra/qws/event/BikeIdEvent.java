/*
 * Carries one bike id string, an array of bike ids and a name through the local broadcast, all as
 * public fields.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.LocalBroadcast;

public class BikeIdEvent extends LocalBroadcast.BroadcastParam {

    public String bikeId, name;
    public String[] bikeIds;

    public BikeIdEvent(String bikeId, String[] bikeIds, String name) {
        this.name = name;
        this.bikeId = bikeId;
        this.bikeIds = bikeIds;
    }

    /**
     * Returns 0 whenever BikeInfoModel.isBikeid rejects the string, so parseInt runs only on
     * accepted ids.
     */
    public int getIntBikeId() {
        return BikeInfoModel.isBikeid(bikeId) ? Integer.parseInt(bikeId) : 0;
    }

}
