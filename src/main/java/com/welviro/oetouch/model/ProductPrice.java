/*
 * Holds a product's price for the customer along with the unit price, list price, unit of measure
 * and price-per quantity. All amounts are boxed and may be null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * The customer's price of a product, per pricePerQty of uom.
 */
@JsonModel
public class ProductPrice {
    private Double price;
    private Double unitPrice;
    private String uom;
    /**
     * An int, so it is 0 rather than null when absent. For example, price 25.0 with pricePerQty
     * 100 and uom FT reads as 25.0 per 100 FT.
     */
    private int pricePerQty;
    private Double listPrice;

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public int getPricePerQty() {
        return pricePerQty;
    }

    public void setPricePerQty(int pricePerQty) {
        this.pricePerQty = pricePerQty;
    }

    public Double getListPrice() {
        return listPrice;
    }

    public void setListPrice(Double listPrice) {
        this.listPrice = listPrice;
    }
}
