/*
 * Holds the list of service cities with its list timestamp and version flag, and builds a single
 * city either from a location fix or from a fixed default.
 */
package com.elmetra.qws.model;

import com.amap.api.location.AMapLocation;

import java.io.Serializable;

public class ServiceCityModel {

    public String listts;
    public int versionflag;
    public CityModel[] cities;

    public int size() {
        return cities == null ? 0 : cities.length;
    }

    public static class CityModel implements Serializable {

        private static final long serialVersionUID = -3664828866919986655L;

        public CityModel() {
        }

        /**
         * Copies the adcode, city name and coordinates from the location fix; pinyin stays null,
         * and serviceflag is set to -1, unlike the 1 that setDefalutCity uses.
         */
        public CityModel(AMapLocation aMapLocation) {
            adcode = aMapLocation.getAdCode();
            city = aMapLocation.getCity();
            serviceflag = -1;
            longi = aMapLocation.getLongitude();
            lati = aMapLocation.getLatitude();
        }

        public void setDefalutCity() {
            adcode = "310000";
            city = "上海市";
            serviceflag = 1;
            longi = 121.23421;
            lati = 30.23482;
        }

        public String adcode;
        public String city;
        public String pinyin;
        public int serviceflag;
        public double longi;
        public double lati;
    }

    /**
     * Returns the first listed city, or null when the list is null or empty.
     */
    public CityModel getDefalutCity() {
        return cities != null && cities.length > 0 ? cities[0] : null;
    }
}
