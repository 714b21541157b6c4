/*
 * Carries a WeatherInfoModel through the local broadcast under ACTION_WEATHER.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.model.app.WeatherInfoModel;
import com.elmetra.qws.utils.LocalBroadcast;

public class WeatherEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "ACTION_WEATHER";

    /**
     * Leaves weather null, so getWeather returns null for this form.
     */
    public WeatherEvent() {
    }

    public WeatherEvent(WeatherInfoModel model) {
        weather = model;
    }

    private WeatherInfoModel weather;

    public WeatherInfoModel getWeather() {
        return weather;
    }


}
