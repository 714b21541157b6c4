/*
 * Wraps a single BikeInfoModel under the bike_info field.
 */
package com.elmetra.qws.model.bike;

public class AddBikeModel {
    public BikeInfoModel bike_info;

}
