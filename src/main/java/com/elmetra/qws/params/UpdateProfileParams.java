/*
 * Builds a profile update body from the user's info. updateType picks the single field to fill and
 * leaves the others null. UPDATE_ALL, or any value outside 1 to 7, fills all seven fields.
 */
package com.elmetra.qws.params;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.model.login.UserInfoModel;

public class UpdateProfileParams {
	
	public static final int UPDATE_ALL = 0,
			UPDATE_NICKNAME = 1,			//1 昵称
			UPDATE_GENDER = 2, 				//2 性别
			UPDATE_BIRTHDAY = 3,			//3 生日
			UPDATE_LOCATION = 4,			//4 地址
			UPDATE_ICON = 5,				//5 头像
			UPDATE_REALNAME = 6,			//6 真实姓名
			UPDATE_IDCARDNO = 7;			//7 身份证号
			
	/**
	 * transient keeps updateType out of Java serialization, and deserialize=false stops fastjson
	 * from setting it when parsing.
	 */
	@JSONField(deserialize=false)
	public transient int updateType;
	public String nickname;
	public String gender;
	public String birthday;
	public String location;
	public String icon;
	public String realname;
	public String idcardno;
	
	public UpdateProfileParams(int updateType, String iconName, UserInfoModel userInfo){
		this.updateType = updateType;
		switch(updateType){
			case UpdateProfileParams.UPDATE_NICKNAME:
				nickname = userInfo.getUser_info().getNick_name();
				break;
			case UpdateProfileParams.UPDATE_GENDER:
				// Gender is coded "1" for male and "2" otherwise, the same codes SubmitOrderParams
				// uses.
				gender = userInfo.isMan() ? "1" : "2";
				break;
			case UpdateProfileParams.UPDATE_BIRTHDAY:
				birthday = userInfo.getUser_info().getBirthday();
				break;
			case UpdateProfileParams.UPDATE_LOCATION:
				location = userInfo.getUser_info().getLocation();
				break;
			case UpdateProfileParams.UPDATE_ICON:
				// The icon comes from the iconName argument, not from userInfo.
				icon = iconName;
				break;
			case UpdateProfileParams.UPDATE_REALNAME:
				realname = userInfo.getUser_info().getReal_name();
				break;
			case UpdateProfileParams.UPDATE_IDCARDNO:
				idcardno = userInfo.getUser_info().getId_card_no();
				break;
			// Reached for UPDATE_ALL and for any unlisted type, filling every field at once.
			default:
				nickname = userInfo.getUser_info().getNick_name();
				gender = userInfo.isMan() ? "1" : "2";
				birthday = userInfo.getUser_info().getBirthday();
				location = userInfo.getUser_info().getLocation();
				icon = iconName;
				realname = userInfo.getUser_info().getReal_name();
				idcardno = userInfo.getUser_info().getId_card_no();
				break;
		}
	}
	
}
