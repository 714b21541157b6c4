/*
 * Holds one insurance policy's details for display. The theft check is delegated to
 * ProductsModel.ProductModel using insurancetype.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class InsuranceDetailModel implements Serializable {
	private static final long serialVersionUID = 173084289514972632L;
	public String applicantname;
	public String begindate;
	public String enddate;
	public String insurer;
	public String insurancetype;
	public String insuredname;
	public String policyno;
	public float price;
	public String prodname;
	public String servicenum;
	@JSONField(serialize=false)
    public boolean isTheftInsurance(){
    	return ProductsModel.ProductModel.isTheftInsurance(insurancetype);
    }
	@JSONField(serialize=false)
	public boolean isInvestReview(){
		// Only a begindate exactly equal to this fixed string returns true; null or any other
		// value gives false.
		return "2000-01-01".equals(begindate);
	}
}
