/*
 * Flat storage row for a device's feature data, built from a DevFeatureModel plus a device id and
 * turned back into one by getModel. Both conversions copy the same six scalar fields, and the
 * pictures array is stored as JSON text in picture.
 */
package com.elmetra.qws.db;

import com.b.a.c.a.e;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.utils.JsonUtils;

import java.util.List;

public class DevFeatureDBModel {
	public DevFeatureDBModel() {
	}
	
	public DevFeatureDBModel(String devid, DevFeatureModel model) {
		this.devid = devid;
		color = model.color;
		type = model.type;
		platenumber = model.plate_number;
		otherfeature = model.other_feature;
		
		vin = model.vin;
		motornumber = model.motor_number;
		// A null pictures array is stored as null rather than as JSON text.
		picture = model.pictures == null ? null : JsonUtils.toJsonString(model.pictures);
	}
	
	public DevFeatureModel getModel() {
		DevFeatureModel model = new DevFeatureModel();
		model.color = color;
		model.type = type;
		model.plate_number = platenumber;
		model.other_feature = otherfeature;
		model.vin = vin;
		model.motor_number = motornumber;
		// When the parse gives null, pictures stays null; otherwise the list is copied into a
		// String array.
		List<String> pics = JsonUtils.parseJsonArray(picture, String.class);
		model.pictures = pics == null ? null : pics.toArray(new String[0]);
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
    /**
     * Neither the constructor nor getModel touches brand or brandlogo, so these two columns are
     * not carried through the model.
     */
    public String brand;
    public String brandlogo;
    public String picture;
}
