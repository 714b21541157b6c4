package com.elmetra.qws.model;

/**
 * One filter or sort option of the places list: the label shown, the value sent (type or
 * sortby) and, for sort options, the sort direction.
 */
public class Condition {
    public String name;
    public String value;
    public String value1;

    public Condition(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Condition(String name, String value, String value1) {
        this(name, value);
        this.value1 = value1;
    }
}
