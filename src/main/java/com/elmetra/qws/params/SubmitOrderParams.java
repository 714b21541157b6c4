/*
 * Order submission body with personal fields. Its helpers convert gender between the codes "1"/"2"
 * and 男/女, and fill gender and birthday from an 18-character ID number. All helpers are kept out
 * of fastjson serialization.
 */
package com.elmetra.qws.params;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 提交订单到服务器
 */
public class SubmitOrderParams {

	public static final String PINGAN = "pingan", IDTYPE_IDNO="01";
	
	public String name, id_no, id_type, gender, birthday, pn, channel;

	@JSONField(serialize=false)
	public boolean isMan(){
		// Any gender other than "1", including null, counts as not male, so showSex then gives 女.
		return "1".equals(gender);
	}
	
	@JSONField(serialize=false)
	public String showSex(){
		return isMan() ? "男" : "女";
	}

	@JSONField(serialize=false)
	public void setSex(String sex){
		// Input other than 男 or 女 leaves gender unchanged.
		if("男".equals(sex)){
			gender = "1";
		}else if("女".equals(sex)){
			gender = "2";
		}
	}
	
	@JSONField(serialize=false)
	public void getInfoByIdno(){		
		// Null or other lengths leave both fields unchanged. The character at index 16 sets
		// gender, odd to "1" and even to "2", and throws NumberFormatException if it is not a
		// digit. Characters 6 to 13 become the birthday: "19900115" gives 1990-01-15.
		if(id_no!=null && id_no.length()==18){
			if(Integer.parseInt(id_no.substring(16, 17))%2 == 1){
				gender = "1";
			}else{
				gender = "2";
			}
			birthday = id_no.substring(6, 10) + "-" + id_no.substring(10, 12) + "-" + id_no.substring(12, 14);
		}
	}
	
}
