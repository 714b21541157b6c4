/*
 * LitePal row keyed by bike_id that holds two int states, security and acc;
 * BikeDetailModel.getAlertor_status fetches the first row whose bike_id matches its own.
 */
package com.elmetra.qws.litepal.Model;

import org.litepal.crud.DataSupport;

public class AlertStatusDbModel extends DataSupport {

    private int bike_id;
    private int security;
    private int acc;

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public int getAcc() {
        return acc;
    }

    public void setAcc(int acc) {
        this.acc = acc;
    }

}
