/*
 * Builds the query parameters for a nearby-place search: the PositionModel location, a radius, a
 * place type, and a sort field with its direction. setType stores the type and also picks that
 * type's default sort from getSortby, so type, sortby and sorttype stay consistent. getTypeName
 * and getTypeNames give display labels for the four type codes. getSortby lists the sort choices
 * allowed for the current type.
 */
package com.elmetra.qws.model.location;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.Condition;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.submarine.R;

/**
 * 附近地点查询请求参数
 */
public class PlaceNearbyParams extends PositionModel {

    /**
     * 维修服务
     */
    public static final String TYPE_REPAIR_STATION = "1";
    /**
     * 电动车门店
     */
    public static final String TYPE_ELECTROCAR_STORE = "2";
    /**
     * 充电站
     */
    public static final String TYPE_CHARGING_PILE = "3";
    /**
     * 停车场
     */
    public static final String TYPE_PARKING = "4";

    /**
     * 附近
     */
    public static final String SORTBY_DISTANCE = "1";
    /**
     * 口碑
     */
    public static final String SORTBY_EVALUATION = "2";
    /**
     * 人均消费
     */
    public static final String SORTBY_CONSUMPTION = "3";
    /**
     * 降序
     */
    public static final String SORTTYPE_DESC = "2";
    /**
     * 升序
     */
    public static final String SORTTYPE_ASC = "1";

    private static final long serialVersionUID = 5358357568566724647L;
    public String sortby;// 排序方式：1=距离，2=评价，3=人均消费
    public String sorttype;// 排序类型：1=升序，2=降序
    /**
     * The search radius defaults to 5000 unless a caller overwrites it.
     */
    public int radius = 5000;// 半径
    /**
     * Private, with no plain setter, so the only way to change it is setType, which also resets
     * the sort fields.
     */
    private String type;// 类型：1 维修服务，2电动车门店，3充电站，4停车场

    /**
     * @param context
     * @param type    1 维修服务，2电动车门店，3充电站，4停车场
     */
    @JSONField(serialize = false)
    public void setType(Context context, String type) {
        // The first condition for every known type is 附近 (distance, ascending), so that becomes
        // the default sort. An unknown or null type makes getSortby return null, and the index
        // below then throws NullPointerException.
        this.type = type;
        Condition conditions[] = getSortby(context);
        // Each Condition's value is copied into sortby, and its value1 into sorttype.
        this.sortby = conditions[0].value;
        this.sorttype = conditions[0].value1;
    }

    @JSONField(serialize = false)
    public String getType() {
        return type;
    }

    @JSONField(serialize = false)
    public String getTypeName(Context context) {
        if (TYPE_REPAIR_STATION.equals(type)) {
            return context.getString(R.string.title_repair_station);
        } else if (TYPE_ELECTROCAR_STORE.equals(type)) {
            return context.getString(R.string.title_electrocar_store);
        } else if (TYPE_CHARGING_PILE.equals(type)) {
            return context.getString(R.string.title_charging_station);
        } else if (TYPE_PARKING.equals(type)) {
            return context.getString(R.string.title_parking);
        }
        // Null for any type outside the four constants, so callers showing this label must handle
        // a missing title.
        return null;
    }

    @JSONField(serialize = false)
    public Condition[] getTypeNames(Context context) {
        // The order here, types 1 to 4, is the order in which a chooser built from this array
        // lists them.
        return new Condition[]{new Condition(context.getString(R.string.title_repair_station), TYPE_REPAIR_STATION),
                new Condition(context.getString(R.string.title_electrocar_store), TYPE_ELECTROCAR_STORE),
                new Condition(context.getString(R.string.title_charging_station), TYPE_CHARGING_PILE),
                new Condition(context.getString(R.string.title_parking), TYPE_PARKING)};
    }

    @JSONField(serialize = false)
    public Condition[] getSortby(Context context) {
        // Options differ by type. The score-based options sort descending, and distance and price
        // sort ascending. Parking labels its score option 安全 but sends the same evaluation code,
        // 2.
        if (TYPE_REPAIR_STATION.equals(type)) {
            return new Condition[]{new Condition("附近", SORTBY_DISTANCE, SORTTYPE_ASC),
                    new Condition("口碑", SORTBY_EVALUATION, SORTTYPE_DESC)};
        } else if (TYPE_ELECTROCAR_STORE.equals(type)) {
            return new Condition[]{new Condition("附近", SORTBY_DISTANCE, SORTTYPE_ASC),
                    new Condition("口碑", SORTBY_EVALUATION, SORTTYPE_DESC),
                    new Condition("价格", SORTBY_CONSUMPTION, SORTTYPE_ASC)};
        } else if (TYPE_CHARGING_PILE.equals(type)) {
            return new Condition[]{new Condition("附近", SORTBY_DISTANCE, SORTTYPE_ASC),
                    new Condition("价格", SORTBY_CONSUMPTION, SORTTYPE_ASC)};
        } else if (TYPE_PARKING.equals(type)) {
            return new Condition[]{new Condition("附近", SORTBY_DISTANCE, SORTTYPE_ASC),
                    new Condition("安全", SORTBY_EVALUATION, SORTTYPE_DESC)};
        }
        // Null for an unknown or unset type, which setType does not guard against.
        return null;
    }
}
