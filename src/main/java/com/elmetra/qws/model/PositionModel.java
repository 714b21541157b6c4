/*
 * Holds a serializable longitude and latitude pair.
 */
package com.elmetra.qws.model;

import java.io.Serializable;

public class PositionModel implements Serializable {
    private static final long serialVersionUID = 203986458249604889L;
    public double longi;// 经度
    public double lati;// 纬度

    public PositionModel() {
    }

    /**
     * Takes latitude first and longitude second, the reverse of the field order.
     */
    public PositionModel(double lati, double longi) {
        this.longi = longi;
        this.lati = lati;
    }
}
