/*
 * Wraps a CarLocalV2Model for the local broadcast under BikeRuntimeEvent. Its helpers read the
 * first runtime entry and that entry's bike id.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.model.location.CarLocalV2Model;
import com.elmetra.qws.utils.LocalBroadcast;

public class BikeRuntimeEvent extends LocalBroadcast.BroadcastParam {
    public static final String ACTION = "BikeRuntimeEvent";
    private CarLocalV2Model model;

    public BikeRuntimeEvent(CarLocalV2Model model) {
        this.model = model;
    }

    public CarLocalV2Model getModel() {
        return model;
    }

    /**
     * Returns null for a null model or a model whose size() is 0, so get(0) is never reached in
     * those cases.
     */
    public CarLocalV2Model.RuntimeBean getFirstRuntime() {
        if (model == null || model.size() == 0)
            return null;
        return model.getRuntime().get(0);
    }

    /**
     * Gives 0 whenever there is no first runtime entry.
     */
    public int getBikeId() {
        CarLocalV2Model.RuntimeBean first = getFirstRuntime();
        return first == null ? 0 : first.getBike_id();
    }

}
