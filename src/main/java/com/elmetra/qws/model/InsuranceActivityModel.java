package com.elmetra.qws.model;

import java.io.Serializable;
import java.util.List;

/**
 * insurance/getinsuranceactivity: the insurance banners, each a picture and the link it opens
 * (a web page or a qwsapp:// link).
 */
public class InsuranceActivityModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private String picture;
        private String url;

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
