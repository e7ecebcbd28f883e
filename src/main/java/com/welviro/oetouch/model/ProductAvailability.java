package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Stock of a product; quantity is what is available.
 */
@JsonModel
public class ProductAvailability {
    private int quantity;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
