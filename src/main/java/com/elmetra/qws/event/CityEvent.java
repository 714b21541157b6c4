/*
 * Carries one ServiceCityModel.CityModel through the local broadcast under the action string
 * LocalEvent. The value is fixed at construction.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.model.ServiceCityModel;
import com.elmetra.qws.utils.LocalBroadcast;

public class CityEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "LocalEvent";

    public CityEvent(ServiceCityModel.CityModel model) {
        this.city = model;
    }

    private ServiceCityModel.CityModel city;

    public ServiceCityModel.CityModel getCity() {
        return city;
    }

}
