/*
 * Holds updated bike profile pictures and an integrity value; getDefalutDevImg returns the first
 * picture, or null when there are none.
 */
package com.elmetra.qws.model;

import java.io.Serializable;

public class UpdateBikeProfileModel implements Serializable {
    public String[] picture;
    public int featureintegrity;

    public String getDefalutDevImg() {
        return picture != null && picture.length != 0 ? picture[0] : null;
    }
}
