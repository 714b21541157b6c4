/*
 * Wraps a single order model in its one public field, order.
 */
package com.elmetra.qws.model.pay;

import com.elmetra.qws.model.OrdersModel;

public class OrderDetailModel {
	public OrdersModel.OrderModel order;
}
