/*
 * Carries partner account data for a login and computes partner_account_token from the partner
 * name, the account and the current day when the constructor runs. The token is not recomputed
 * later: setPartner and setPartner_account leave it unchanged, so only setPartner_account_token or
 * a new instance refreshes it.
 */
package com.elmetra.qws.params.user;

import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DigestUtil;

import java.util.Date;

public class PartnerParams {
    private String partner;
    private String partner_account;
    private String partner_account_token;
    private String partner_user_uid;

    public PartnerParams(String partner, String partner_account, String partner_user_uid) {
        this.partner = partner;
        this.partner_account = partner_account;
        this.partner_account_token = getPartnerToken(partner, partner_account);
        this.partner_user_uid = partner_user_uid;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public void setPartner_account(String partner_account) {
        this.partner_account = partner_account;
    }

    public void setPartner_account_token(String partner_account_token) {
        this.partner_account_token = partner_account_token;
    }

    public void setPartner_user_uid(String partner_user_uid) {
        this.partner_user_uid = partner_user_uid;
    }

    public String getPartner() {
        return partner;
    }

    public String getPartner_account() {
        return partner_account;
    }

    public String getPartner_account_token() {
        return partner_account_token;
    }

    public String getPartner_user_uid() {
        return partner_user_uid;
    }

    private String getPartnerToken(String partner, String partner_account) {
        // The digest input is "360" + partner + account + "QWS" + today's date as eight yyyyMMdd
        // digits, so the same partner and account give a different token on each calendar day; a
        // null argument is appended as the text "null".
        return DigestUtil.md5(new StringBuffer("360").append(partner).append(partner_account).append("QWS").append(DateUtils.formatDate(new Date(), "yyyyMMdd")).toString());
    }

    @Override
    public String toString() {
        return "PartnerParams{" +
                "partner='" + partner + '\'' +
                ", partner_account='" + partner_account + '\'' +
                ", partner_account_token='" + partner_account_token + '\'' +
                ", partner_user_uid='" + partner_user_uid + '\'' +
                '}';
    }
}
