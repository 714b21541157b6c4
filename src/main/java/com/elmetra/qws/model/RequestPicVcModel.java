/*
 * Carries a single picvcurl value and has no logic.
 */
package com.elmetra.qws.model;

public class RequestPicVcModel {

	public String picvcurl;
}
