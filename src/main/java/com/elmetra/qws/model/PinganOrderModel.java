/*
 * An order that adds pay_url to the fields inherited from OrderModel.
 */
package com.elmetra.qws.model;

public class PinganOrderModel extends OrdersModel.OrderModel {
    private static final long serialVersionUID = -4758357261160670810L;
    public String pay_url;

}
