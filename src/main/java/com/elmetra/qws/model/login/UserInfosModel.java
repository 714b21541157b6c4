/*
 * Holds an array of UserInfoModel entries in its public userinfo field.
 */
package com.elmetra.qws.model.login;

public class UserInfosModel {

    public UserInfoModel userinfo[];
}
