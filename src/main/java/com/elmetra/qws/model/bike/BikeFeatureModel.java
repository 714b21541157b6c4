/*
 * Holds descriptive features of a bike, such as pictures, color, plate, VIN, motor number and
 * battery class, and turns the numeric type code into a Chinese display name.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;
import java.util.Arrays;

public class BikeFeatureModel implements Serializable {
	
	/**滑板车*/
	public static final int TYPE_SKATEBOARD = 1;
	/**两轮电动车*/
	public static final int TYPE_TWO_WHEELED = 2;
	/**三轮电动车*/
	public static final int TYPE_THREE_WHEELED = 3;
	/**四轮电动车*/
	public static final int TYPE_FOUR_WHEELED = 4;
	/**电动自行车*/
	public static final int TYPE_ELECTRIC_BICYCLE = 5;
	/**摩托车*/
	public static final int TYPE_MOTORCYCLE = 6;
	/**其它*/
	public static final int TYPE_ELSE = 99;

	public String[] pictures;
	/** 颜色 */
	public String color;
	/** 车辆类型，见 TYPE_* 常量 */
	public int type;
	/** 车牌号 */
	public String plate_number;
	/** 车型 */
	public String other_feature;
	/** VIN号*/
	public String vin;
	/** 电机号 */
	public String motor_number;
	/** 是否有合格证书 */
	public int integrity;
	/** 电池级别 */
	public String name;
	/** 电池电压 */
	public int batt_vol;
	/** 电池级别id */
	public int batt_class_id;
	/** 封面 */
	public String cover_picture;
	
	/**
	 * Type codes are not contiguous: 1 to 6 map to specific vehicle kinds and 99 to '其它'.
	 */
	public String getDevType(){
		if(type == TYPE_SKATEBOARD){
			return "滑板车";
		}else if(type == TYPE_TWO_WHEELED){
			return"两轮电动车";
		}else if(type == TYPE_THREE_WHEELED){
			return "三轮电动车";
		}else if(type == TYPE_FOUR_WHEELED){
			return "四轮电动车";
		}else if(type == TYPE_ELECTRIC_BICYCLE){
			return "电动自行车";
		}else if(type == TYPE_MOTORCYCLE){
			return "摩托车";
		}else if(type == TYPE_ELSE){
			return "其它";
		}
		
		// Reached for any other code, including 7 to 98 and the default 0 of an unset field, so an
		// unknown type gives null rather than the '其它' label.
		return null;
	}

	@Override
	public String toString() {
		return "BikeFeatureModel{" +
				"pictures=" + Arrays.toString(pictures) +
				", color='" + color + '\'' +
				", type=" + type +
				", plate_number='" + plate_number + '\'' +
				", other_feature='" + other_feature + '\'' +
				", vin='" + vin + '\'' +
				", motor_number='" + motor_number + '\'' +
				", integrity=" + integrity +
				", batt_vol=" + batt_vol +
				", batt_class_id=" + batt_class_id +
				", cover_picture='" + cover_picture + '\'' +
				'}';
	}
}
