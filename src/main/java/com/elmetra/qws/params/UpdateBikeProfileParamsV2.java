/*
 * Editable copy of a bike's info for an update request. The constructor takes id, name, brand,
 * feature and type from a BikeInfoModel, and the update methods then change name, brand details or
 * feature.
 */
package com.elmetra.qws.params;

import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BrandInfoModel;

public class UpdateBikeProfileParamsV2 {
	
	public int bike_id, bike_type;
	public BrandInfoModel brand;
	public BikeFeatureModel feature;
	public String name;

	/**
	 * brand and feature are shared references, so changes made through the update methods below
	 * also show in the model's objects.
	 */
	public UpdateBikeProfileParamsV2(BikeInfoModel model){
		this.bike_id = model.bike_id;
		this.name = model.name;
		this.brand = model.brand;
		this.feature = model.feature;
		this.bike_type = model.bike_type;
	}
	
	public void updateBikeName(String bikeName){
		this.name = bikeName;
	}
	
	public void updateCustBrand(String custBrand){
		// A custom brand name is set only when there is no brand or its brand_id is 0 or less. A
		// brand with a positive id is left unchanged.
		if (brand == null || brand.brand_id <= 0) {
			if (brand == null) {
				brand = new BrandInfoModel();
			}
			brand.name = custBrand; //自定义品牌
		}
	}
	
	public void updateServiceNum(String serviceNum){
		// Creates an empty brand when none exists, so the service number is kept even without a
		// chosen brand.
		if (brand == null) {
			brand = new BrandInfoModel();
		}
		brand.service_num = serviceNum;
	}
	
	public void updateBikeFeature(BikeFeatureModel feature){
		this.feature = feature;
	}
	
}
