/*
 * Holds the list of partner account bindings, with bean getters and setters for each entry. The
 * three lookup methods scan the list in order and compare the partner field by exact,
 * case-sensitive equals. A null list gives false or null. An entry whose partner field is null
 * throws NullPointerException, because equals is called on that field.
 */
package com.elmetra.qws.model.login;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class PartnerModel {


    /**
     * Private with a getter and setter, so JSON binding goes through these accessors rather than
     * field access.
     */
    private List<PartnersBean> partners;

    public List<PartnersBean> getPartners() {
        return partners;
    }

    public void setPartners(List<PartnersBean> partners) {
        this.partners = partners;
    }

    public static class PartnersBean {
        private String partner;
        private String partner_account;
        private String partner_account_token;
        private String partner_user_uid;

        public String getPartner() {
            return partner;
        }

        public void setPartner(String partner) {
            this.partner = partner;
        }

        public String getPartner_account() {
            return partner_account;
        }

        public void setPartner_account(String partner_account) {
            this.partner_account = partner_account;
        }

        public String getPartner_account_token() {
            return partner_account_token;
        }

        public void setPartner_account_token(String partner_account_token) {
            this.partner_account_token = partner_account_token;
        }

        public String getPartner_user_uid() {
            return partner_user_uid;
        }

        public void setPartner_user_uid(String partner_user_uid) {
            this.partner_user_uid = partner_user_uid;
        }
    }

    @JSONField(serialize = false)
    public boolean getPartner(String partner) {
        if (partners != null) {
            for (int i = 0; i < partners.size(); i++) {
                if (partners.get(i).partner.equals(partner)) {
                    return true;
                }
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public String getPartnerAccount(String partner) {
        if (partners != null) {
            for (int i = 0; i < partners.size(); i++) {
                PartnersBean model = partners.get(i);
                if (model.partner.equals(partner)) {
                    return model.getPartner_account();
                }
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    public boolean hasBind(String partner) {
        if (partners != null) {
            for (int i = 0; i < partners.size(); i++) {
                if (partners.get(i).partner.equals(partner)) {
                    return true;
                }
            }
        }
        return false;
    }

}
