/*
 * Holds a list of districts, each with its name, adcode, latitude and longitude.
 */
package com.elmetra.qws.model;

/**
 * 城区信息
 */

public class CityDistrictModel {
    public DistrictModel[] districts;

    public static class DistrictModel {
        public String district;
        public String adcode;
        public double lati;
        public double longi;
    }
}
