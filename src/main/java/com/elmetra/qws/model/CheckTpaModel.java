/*
 * Holds one phone number string as its only field.
 */
package com.elmetra.qws.model;

public class CheckTpaModel {
    public String phonenum;//电话
}
