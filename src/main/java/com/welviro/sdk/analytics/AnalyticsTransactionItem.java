/*
 * An immutable value for one product line. The constructor sets all five fields once, and the
 * getters only read them back.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * One product line of an analytics transaction.
 */
@JsonModel
public class AnalyticsTransactionItem {

    private final String productId;
    private final String description;
    private final String category;
    /**
     * The quantity and subtotal are boxed and may be null. Unboxing a null value in arithmetic
     * throws NullPointerException, so check for null first.
     */
    private final Integer quantity;
    private final Double subTotal;

    public AnalyticsTransactionItem(String productId, String description, String category, Integer quantity, Double subTotal) {
        this.productId = productId;
        this.description = description;
        this.category = category;
        this.quantity = quantity;
        this.subTotal = subTotal;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Double getSubTotal() {
        return subTotal;
    }
}
