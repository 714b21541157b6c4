/*
 * Holds the id and the preview share URL of a lost-bike report.
 */
package com.elmetra.qws.model;

import java.io.Serializable;

public class ReportBikeLostModel implements Serializable {

    public int lostid;
    public String previewshareurl;

    /**
     * For an http URL without "status", appends status=1, using & when a query already exists and
     * ? otherwise, and stores the result in the field, so repeat calls append nothing more.
     */
    public String getShareUrl() {
        if (previewshareurl != null && previewshareurl.startsWith("http")) {
            if (!previewshareurl.contains("status")) {
                if (previewshareurl.contains("?")) {
                    previewshareurl += "&status=1";
                } else {
                    previewshareurl += "?status=1";
                }
            }

        }
        return previewshareurl;
    }
}
