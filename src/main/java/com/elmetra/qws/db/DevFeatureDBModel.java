package com.elmetra.qws.db;

import com.b.a.c.a.e;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.utils.JsonUtils;

import java.util.List;

/**
 * Flat copy of DevFeatureModel with devid; all fields are plain values, and the picture array is
 * held as a JSON string.
 */
public class DevFeatureDBModel {
	public DevFeatureDBModel() {
	}
	
	public DevFeatureDBModel(String devid, DevFeatureModel model) {
		this.devid = devid;
		color = model.color;
		type = model.type;
		platenumber = model.platenumber;
		otherfeature = model.otherfeature;
		
		vin = model.vin;
		motornumber = model.motornumber;
		brand =model.brand;
		brandlogo = model.brandlogo;
		// A null picture array stays null, not "[]", so getModel gives back null rather than an
		// empty array.
		picture = model.picture == null ? null : JsonUtils.toJson(model.picture);
	}
	
	public DevFeatureModel getModel() {
		DevFeatureModel model = new DevFeatureModel();
		model.color = color;
		model.type = type;
		model.platenumber = platenumber;
		model.otherfeature = otherfeature;
		model.vin = vin;
		model.motornumber = motornumber;
		model.brand = brand;
		model.brandlogo = brandlogo;
		// When parsing yields null, model.picture stays null instead of becoming an empty array.
		List<String> pics = JsonUtils.parseArray(picture, String.class);
		model.picture = pics == null ? null : pics.toArray(new String[0]);
		return model;
	}
	
	@e
	public String devid;
	public String color;
	public int type;
	public String platenumber;
	public String otherfeature;
    public String vin;
    public String motornumber;
    public String brand;
    public String brandlogo;
    public String picture;
}
