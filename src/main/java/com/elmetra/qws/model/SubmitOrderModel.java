/*
 * Carries the id of a newly submitted order from the response.
 */
package com.elmetra.qws.model;

public class SubmitOrderModel {
	public int order_id;
}
