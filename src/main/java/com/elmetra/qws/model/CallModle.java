/*
 * Holds a caller's number and name with a list of typed phone books, and lets callers count the
 * books, remove them by type or find one by type. remove keeps list null rather than empty, so
 * size() reports 0 in both cases.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class CallModle {

    public String callernum;
    public String callername;

    public TelephoneBook[] list;

    public int size() {
        return list == null ? 0 : list.length;
    }

    public void remove(int type) {
        // TYPE_ALL clears every book; any other type drops books of that type along with null
        // entries, and an empty result becomes null.
        if (type == TelephoneBook.TYPE_ALL) {
            list = null;
        } else if (list != null) {
            List<TelephoneBook> o = new ArrayList<TelephoneBook>();
            for (TelephoneBook b : list) {
                if (b != null && b.type != type) {
                    o.add(b);
                }
            }
            if (o.size() == 0) {
                list = null;
            } else {
                list = o.toArray(new TelephoneBook[0]);
            }
        }
    }

    /**
     * Returns the first non-null book of the given type, or null.
     */
    public TelephoneBook getTelephoneBookNyType(int type) {
        if (list != null) {
            for (TelephoneBook b : list) {
                if (b != null && b.type == type) {
                    return b;
                }
            }
        }
        return null;
    }

    public static class TelephoneBook {

        public static final int TYPE_ALL = 0;
        public static final int TYPE_SERVICE = 1;
        public static final int TYPE_WARN = 2;

        public String name;
        public int type;
        public String[] phones;
        public String md5;

        public TelephoneBook() {

        }

        /**
         * Copies references, so the new book shares the same phones array as the source.
         */
        public TelephoneBook(TelephoneBook list) {
            this.name = list.name;
            this.type = list.type;
            this.phones = list.phones;
            this.md5 = list.md5;
        }

        public boolean contains(String phone) {
            if (phones != null && phones.length >= 0) {
                for (String p : phones) {
                    if (p.equals(phone)) {
                        return true;
                    }
                }
            }
            return false;
        }

        // getMd5方法 忽略序列化field
        @JSONField(serialize = false)
        public String getMd5() {
            return md5 == null ? "" : md5;
        }

        @Override
        public boolean equals(Object o) {
            // Books are equal only by md5, so two books with a null md5 are never equal, not even
            // a book compared with itself; hashCode agrees with this.
            return (o instanceof TelephoneBook && md5 != null && md5.equals(((TelephoneBook) o).md5));
        }

        @Override
        public int hashCode() {
            return md5 == null ? 0 : md5.hashCode();
        }

        // isTypeAll方法忽略序列化 field
        @JSONField(serialize = false)
        public static boolean isTypeAll(int type) {
            return type == TYPE_ALL;
        }
    }

}
