package com.elmetra.qws.model;

/**
 * 设备类型
 */

public class DevTypeModel {
    //位置模式：1：前置，2：后置
    public final static String LOCMODELTYPE_FRONT = "1";
    /**
     * Location modes are strings, so compare them with equals, not ==.
     */
    public final static String LOCMODELTYPE_AFTER = "2";

    public String locclassid;//string 是 设备类型
    public String locmodeltype;//string 是 定位模式
}
