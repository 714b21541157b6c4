/*
 * Describes one app feature switch: a function key and whether it is enabled. The constants are
 * the known keys to compare against func. Keys built with underscores sit under a shorter key that
 * they start with. For example, mybikes_bikedetail_unbind starts with mybikes_bikedetail, which
 * starts with mybikes.
 */
package com.elmetra.qws.model.login;

import com.alibaba.fastjson.annotation.JSONField;

public class AppfuncModel {

    /**
     * Top-level feature keys that have no sub-keys in this list.
     */
    public static final String FUNC_OFFLINEMAP = "offlinemap";
    public static final String FUNC_USERFEEDBACK = "userfeedback";
    public static final String FUNC_ABOUT = "about";
    public static final String FUNC_MYORDERS = "myorders";
    public static final String FUNC_LOGOUT = "logout";
    public static final String FUNC_BIKETRACE = "biketrace";
    public static final String FUNC_BIKEUSAGEREPORT = "bikeusagereport";

    /**
     * Top-level keys that also have no sub-keys in this list.
     */
    public static final String FUNC_SECURITYSCORE = "securityscore";
    public static final String FUNC_SWITCHBIKE = "switchbike";
    public static final String FUNC_SECURITYSETTING = "securitysetting";

    /**
     * Insurance key followed by its three sub-keys.
     */
    public static final String FUNC_INSURANCE = "insurance";
    public static final String FUNC_INSURANCE_BUY = "insurance_buy";
    public static final String FUNC_INSURANCE_APPLY = "insurance_apply";
    public static final String FUNC_INSURANCE_PAY = "insurance_pay";

    /**
     * Service-status key with its call and buy sub-keys.
     */
    public static final String FUNC_SERVICESTATUS = "servicestatus";
    public static final String FUNC_SERVICESTATUS_CALL = "servicestatus_call";
    public static final String FUNC_SERVICESTATUS_BUY = "servicestatus_buy";

    /**
     * Bike-list keys, where the detail key has its own unbind, rebind, rename and qr sub-keys.
     */
    public static final String FUNC_MYBIKES = "mybikes";
    public static final String FUNC_MYBIKES_BIKEDETAIL = "mybikes_bikedetail";
    public static final String FUNC_MYBIKES_BIKEDETAIL_UNBIND = "mybikes_bikedetail_unbind";
    public static final String FUNC_MYBIKES_BIKEDETAIL_REBIND = "mybikes_bikedetail_rebind";
    public static final String FUNC_MYBIKES_BIKEDETAIL_RENAME = "mybikes_bikedetail_rename";
    public static final String FUNC_MYBIKES_BIKEDETAIL_QR = "mybikes_bikedetail_qr";
    public static final String FUNC_MYBIKES_ADD = "mybikes_add";

    /**
     * Profile key followed by one sub-key per editable profile item.
     */
    public static final String FUNC_PROFILE = "profile";
    public static final String FUNC_PROFILE_OTHERACCOUNT = "profile_otheraccount";
    public static final String FUNC_PROFILE_ICON = "profile_icon";
    public static final String FUNC_PROFILE_NICKNAME = "profile_nickname";
    public static final String FUNC_PROFILE_GENDER = "profile_gender";
    public static final String FUNC_PROFILE_BIRTHDAY = "profile_birthday";
    public static final String FUNC_PROFILE_LOCATION = "profile_location";
    public static final String FUNC_PROFILE_MODIFYPHONENUM = "profile_modifyphonenum";
    public static final String FUNC_PROFILE_MODIFYPASSWORD = "profile_modifypassword";
    /**
     * Holds one of the key strings above, compared by exact string match.
     */
    public String func;
    public boolean enable;

    @JSONField(serialize = false)
    public boolean funcEnable() {
        return enable;
    }
}
