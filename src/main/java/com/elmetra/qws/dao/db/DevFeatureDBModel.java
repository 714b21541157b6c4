/*
 * Flat storage form of DevFeatureModel, tied to a device id. It renames the model's underscored
 * fields to lowercase column-style names and stores the pictures array as one JSON string. The
 * two-argument constructor converts a model into this form, and getModel converts back. Both
 * mappings must change together when a field is added.
 */
package com.elmetra.qws.dao.db;

import com.b.a.c.a.e;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.utils.JsonUtils;

import java.util.List;

public class DevFeatureDBModel {

    /**
     * devid is the only annotated field. It is the value DevFeatureDao passes to its find and
     * delete calls.
     */
    @e
    public String devid;

    public String color;
    public int type;
    public String platenumber;
    public String otherfeature;
    public String vin;
    public String motornumber;
    public String picture;

    public DevFeatureDBModel() {
    }

    /**
     * A null model leaves every field except devid at its default: null strings and type 0. A null
     * pictures array also stays null instead of becoming JSON. For example, {"a.jpg", "b.jpg"} is
     * stored as a JSON array string.
     */
    public DevFeatureDBModel(String devId, DevFeatureModel model) {
        this.devid = devId;
        if (model != null) {
            this.color = model.color;
            this.type = model.type;
            this.platenumber = model.plate_number;
            this.otherfeature = model.other_feature;
            this.vin = model.vin;
            this.motornumber = model.motor_number;
            this.picture = model.pictures == null ? null : JsonUtils.toJsonString(model.pictures);
        }
    }

    /**
     * Always returns a new DevFeatureModel. The picture string is parsed back as a list of Strings
     * and copied into a String[], and a null list gives null pictures. This reverses the
     * conversion the constructor performs.
     */
    public DevFeatureModel getModel() {
        DevFeatureModel model = new DevFeatureModel();
        model.color = this.color;
        model.type = this.type;
        model.plate_number = this.platenumber;
        model.other_feature = this.otherfeature;
        model.vin = this.vin;
        model.motor_number = this.motornumber;
        List picture = JsonUtils.parseJsonArray(this.picture, String.class);
        model.pictures = picture == null ? null : (String[]) picture.toArray(new String[0]);
        return model;
    }

}
