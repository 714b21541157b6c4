/*
 * Holds a list of banners and compares two such lists item by item.
 */
package com.elmetra.qws.model;

public class InsuranceBanner {
    public Banner[] list;

    public int size() {
        return list == null ? 0 : list.length;
    }

    public boolean equals(InsuranceBanner banner) {
        // A null argument counts as an empty list. Items are matched pairwise by toString, so
        // every printed field must agree, button included as it prints itself.
        int size = banner == null ? 0 : banner.size();
        if (size() != size) return false;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (!list[i].toString().equals(banner.list[i].toString())) return false;
            }
        }
        return true;
    }

    public static class Banner {
        public int banner_id;
        public int type;
        public int number;
        public String title;
        public String brief;
        public Button button;

        @Override
        public String toString() {
            return "Banner{" +
                    "banner_id=" + banner_id +
                    ", type=" + type +
                    ", number=" + number +
                    ", title='" + title + '\'' +
                    ", brief='" + brief + '\'' +
                    ", button=" + button +
                    '}';
        }
    }

}
