/*
 * Holds a model id, its name and two picture addresses, used to show a vehicle's picture by its
 * model. toString lists all four fields.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;

//车辆图片来自，通过型号取到，
public class ModelInfoModel implements Serializable{
    public int model_id; //型号
    public String name;	//型号名称
    public String pic_big;//型号图片
    public String pig_small;//-型号图片

    @Override
    public String toString() {
        return "ModelInfoModel{" +
                "model_id=" + model_id +
                ", name='" + name + '\'' +
                ", pic_big='" + pic_big + '\'' +
                ", pig_small='" + pig_small + '\'' +
                '}';
    }
}
