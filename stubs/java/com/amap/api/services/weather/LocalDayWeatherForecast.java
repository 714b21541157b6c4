// Stand-in for the AMap search SDK's one-day weather forecast: a plain value; not the real SDK.
package com.amap.api.services.weather;

public class LocalDayWeatherForecast {
    private String dayWeather;
    private String dayTemp;
    private String nightTemp;
    private String dayWindPower;

    public LocalDayWeatherForecast() {
    }

    public String getDayWeather() {
        return dayWeather;
    }

    public void setDayWeather(String dayWeather) {
        this.dayWeather = dayWeather;
    }

    /** Whole degrees as text, e.g. "25". */
    public String getDayTemp() {
        return dayTemp;
    }

    public void setDayTemp(String dayTemp) {
        this.dayTemp = dayTemp;
    }

    public String getNightTemp() {
        return nightTemp;
    }

    public void setNightTemp(String nightTemp) {
        this.nightTemp = nightTemp;
    }

    public String getDayWindPower() {
        return dayWindPower;
    }

    public void setDayWindPower(String dayWindPower) {
        this.dayWindPower = dayWindPower;
    }
}
