/*
 * Bike request body built in one of three ways: from name, feature and brand; from an id alone; or
 * from a name and an explicit bike_type.
 */
package com.elmetra.qws.params;

import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BrandInfoModel;

public class BikeInfoParams {
	
	public int bike_id, bike_type;
	public String name;
	public BikeFeatureModel feature;
	public BrandInfoModel brand;
	
	public BikeInfoParams(String name, BikeFeatureModel feature, BrandInfoModel brand){
		this.name = name;
		this.feature = feature;
		this.brand = brand;
		// feature must be non-null. Feature type 6 gives bike_type 1, and any other type gives 0.
		this.bike_type = feature.type == 6 ? 1 : 0;
	}
	
	public BikeInfoParams(int bike_id){
		this.bike_id = bike_id;
	}

    public BikeInfoParams(String name, int bike_type){
        this.name = name;
        this.bike_type = bike_type;
    }
}
