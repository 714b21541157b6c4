/*
 * Holds a bike's lost reports and formats how long a report has been open, looked up by lost id.
 */
package com.elmetra.qws.model;

import java.io.Serializable;

public class BikeLostRecordModel {

    public BikeLostRecord[] lost;

    public String getLostTime(int lostId) {
        if (lost != null) {
            for (BikeLostRecord item : lost) {
                if (item.lostid == lostId) {
                    // Splits reportminute into days, hours and minutes: 1565 gives 1 day
                    // (1565/1440), 2 hours (125/60) and 5 minutes.
                    int day = item.reportminute / 60 / 24;
                    int hour = item.reportminute % (60 * 24) / 60;
                    int minute = item.reportminute % (60 * 24) % 60;
                    return String.format("%d天%d小时%d分钟", day, hour, minute);
                }
            }
        }
        // Returns null when lost is null or no record has the given id.
        return null;
    }

    public BikeLostRecord getNewestBikeLostRecord(){
        // Takes the first element as the newest, so this depends on the array's order as received.
        if(lost != null && lost.length > 0)
            return lost[0];
        return null;
    }


    public static class BikeLostRecord implements Serializable {
        public static final int SHARE_LOST_CAR = 1;
        public static final int SHARE_FINDED_CAR = 2;
        public static final int SHARE_CLAIMS = 3;

        public int lostid;
        public int lostminute;
        public int reportminute;
        public String reporttime;
        public String foundtime;
        public String losttime;
        public String contact;
        public String phonenum;
        public String lostdesc;
        public String foundlocdesc;
        public String lostlocdesc;
        public double lostlongi;
        public double lostlati;
        public double foundlongi;
        public double foundlati;
        public int status;
        public String shareurl;
        public int[] shareids;

        public int getShareId(int shareType) {
            // shareType is 1-based, matching the SHARE_ constants: SHARE_CLAIMS (3) reads
            // shareids[2], and with only two ids the method returns -1.
            if (shareids != null && shareType <= shareids.length) {
                return shareids[shareType - 1];
            }
            return -1;
        }
    }
}
