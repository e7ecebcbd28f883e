/*
 * Holds one product saved in a group, with its quantity, description, image link, sell-pack size
 * and default unit kept alongside it, as a plain bean with no checks.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A product saved in a product group; id is the product id.
 */
@JsonModel
public class ProductGroupItem {
    private String id;
    private String description;
    /**
     * A primitive int, so it is 0 when not given; nothing here requires it to be a multiple of
     * sellPackQty.
     */
    private int quantity;
    private String imageUrl;
    private int sellPackQty;
    /**
     * Stored as plain text, with no check against the product's units.
     */
    private String defaultUom;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(int sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getDefaultUom() {
        return defaultUom;
    }

    public void setDefaultUom(String defaultUom) {
        this.defaultUom = defaultUom;
    }
}
