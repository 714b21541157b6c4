/*
 * Describes a vehicle's features and turns its numeric codes into display text. Type codes map to
 * names in getDevType and back again in getTypeByTypeName. Battery class and plate fall back to a
 * not-filled-in label, and check decides whether the record is complete enough.
 */
package com.elmetra.qws.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 车辆特征model
 */
public class DevFeatureModel implements Serializable{
    //车辆类型
    public int type;
    //车架号
    public String vin;
    //整备完整度
    public int integrity;

    //车牌号
    public String plate_number;
    //颜色
    public String color;
    //封面
    public String cover_picture;
    //电机号
    public String motor_number;
    //电池信息（整车）
    public int batt_class_id;
    //平台电压
    public int batt_vol;
    //其他特征
    public String other_feature;
    //图片列表
    public String[] pictures;

    //滑板车
    public final static int TYPE_SKATEBOARD = 1;
    //两轮电动车
    public final static int TYPE_TWO_WHEELED = 2;
    //三轮电动车
    public final static int TYPE_THREE_WHEELED = 3;
    //四轮电动车
    public final static int TYPE_FOUR_WHEELED = 4;
    //电动自行车
    public final static int TYPE_ELECTRIC_BICYCLE = 5;
    //摩托车
    public final static int TYPE_MOTORCYCLE = 6;
    //其他
    public final static int TYPE_ELSE = 99;

    //完整性check
    public String check() {
        // Only an unset type (0, the int default) blocks completion. A null return means the
        // record passes.
        if (type == 0) return "请完善车辆特征信息！";
        return null;
    }

    //照片数量
    public int pictureSize() {
        // A null pictures array counts as zero pictures, as it does in hasPicture.
        return pictures == null ? 0 : pictures.length;
    }

    //是否有照片
    public boolean hasPicture(String img) {
        // Looks for an exact string match against each stored file name.
        if (pictures == null) return false;
        for (String picture : pictures) {
            if (picture.equals(img)) return true;
        }
        return false;
    }

    //获取车辆类型的名称
    public String getDevType() {
        if (type == TYPE_SKATEBOARD) {
            return "滑板车";
        } else if (type == TYPE_TWO_WHEELED) {
            return "两轮电动车";
        } else if (type == TYPE_THREE_WHEELED) {
            return "三轮电动车";
        } else if (type == TYPE_FOUR_WHEELED) {
            return "四轮电动车";
        } else if (type == TYPE_ELECTRIC_BICYCLE) {
            return "电动自行车";
        } else if (type == TYPE_MOTORCYCLE) {
            return "摩托车";
        } else if (type == TYPE_ELSE) {
            return "其它";
        }
        // Codes outside the seven constants, including the unset 0, have no name and yield null.
        return null;
    }

    //车牌号
    public String getPlateNumber() {
        if (!TextUtils.isEmpty(plate_number)) {
            return plate_number;
        }
        // Null and empty plates both show the placeholder.
        return "未填写";
    }

    //获取电池类型，其他值视为未填写
    public String getBattType() {
        if (batt_class_id == 1) {
            return "铅酸电池";
        } else if (batt_class_id == 2) {
            return "锂电池";
        }
        // Only 1 and 2 are known battery classes. Zero and every other value show as not filled
        // in.
        return "未填写";
    }

    //根据类型名称获取车辆类型
    public static int getTypeByTypeName(String newTitle) {
        if ("滑板车".equals(newTitle)) {
            return TYPE_SKATEBOARD;
        } else if ("两轮电动车".equals(newTitle)) {
            return TYPE_TWO_WHEELED;
        } else if ("三轮电动车".equals(newTitle)) {
            return TYPE_THREE_WHEELED;
        } else if ("四轮电动车".equals(newTitle)) {
            return TYPE_FOUR_WHEELED;
        } else if ("电动自行车".equals(newTitle)) {
            return TYPE_ELECTRIC_BICYCLE;
        } else if ("摩托车".equals(newTitle)) {
            return TYPE_MOTORCYCLE;
        }
        // Any unmatched name, null included, falls through to 99, the TYPE_ELSE code. A name
        // produced by getDevType therefore maps back to the same code for all seven types.
        return 99;
    }
}
