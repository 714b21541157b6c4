/*
 * Bike profile update body. The constructor sets only updatetype, and the caller fills the fields
 * that kind of update needs.
 */
package com.elmetra.qws.params;

/**
 * 修改车辆的各种信息
 */
public class UpdateBikeProfileParams {
	
	/**1: 车型, 2: 联系电话, 3:特征*/
	public final static int UPDATE_TYPE_BRAND = 1, UPDATE_TYPE_PHONE = 2, UPDATE_TYPE_FEATURE = 3;

	public int updatetype;
	public String platenumber, vin, motornumber,color;
	public int type;
	public String custbrand;
	public String custservicenum, otherfeature;
	public String name;
	public String[] pictureadd, picturedel;
	
	public UpdateBikeProfileParams(int updatetype){
		this.updatetype = updatetype;
	}
	
}
