package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Reply to an order submittal. An order type starting with B means the order became a bid.
 */
@JsonModel
public class OrderConfirmation {
    private String orderId;
    private String orderReleaseId;
    private String orderType;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderReleaseId() {
        return orderReleaseId;
    }

    public void setOrderReleaseId(String orderReleaseId) {
        this.orderReleaseId = orderReleaseId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
}
