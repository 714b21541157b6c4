/*
 * Holds partner bindings as an array, with lookups that scan it in order by exact partner match. A
 * null array gives false or null. An entry with a null partner throws on equals.
 */
package com.elmetra.qws.model.login;

import com.alibaba.fastjson.annotation.JSONField;

public class PartnerRelationsModel {
    public PartnerRelationModel prlist[];

    public static class PartnerRelationModel {
        public String partner;// 第三方账号 新浪账号：sina 微信：wx QQ：qq
        public String partnerAccount; // 第三方已绑定账号
    }

    @JSONField(serialize = false)
    public boolean hasBind(String partner) {
        if (prlist != null) {
            for (int i = 0; i < prlist.length; i++) {
                if (prlist[i].partner.equals(partner)) {
                    return true;
                }
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public String getPartnerAccount(String partner) {
        if (prlist != null) {
            for (int i = 0; i < prlist.length; i++) {
                PartnerRelationModel model = prlist[i];
                if (model.partner.equals(partner)) {
                    return model.partnerAccount;
                }
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public boolean getPartner(String partner) {
        if (prlist != null) {
            for (int i = 0; i < prlist.length; i++) {
                if (prlist[i].partner.equals(partner)) {
                    return true;
                }
            }
        }
        return false;
    }
}
