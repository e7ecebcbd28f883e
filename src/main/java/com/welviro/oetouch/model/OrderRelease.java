/*
 * Pairs one order header with its lines. Extending JsonParcelable and exposing CREATOR lets the
 * pair be written to and read from a Parcel.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

@JsonModel
public class OrderRelease extends JsonParcelable {
    /**
     * Android finds a Parcelable's creator through a public static field with exactly this name.
     */
    public static final Parcelable.Creator<OrderRelease> CREATOR = createCreator(OrderRelease.class);

    private Order order;
    private List<OrderLine> orderLines;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public void setOrderLines(List<OrderLine> orderLines) {
        this.orderLines = orderLines;
    }
}
