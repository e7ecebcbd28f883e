/*
 * Carries one price change for a cart line and the server's reply in the same object, with no
 * logic of its own. Boxed Double fields let a value be absent, which is how a request with no
 * price, margin, basis or formula is told apart from one that sets zero. The two primitive fields,
 * cartItemId and changeAllowed, can never be absent.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A price change for one cart line and the server's answer. A request with no price, margin, basis or
 * formula clears the override.
 */
@JsonModel
public class PriceOverride {
    /**
     * A long primitive, so an unset id reads as 0 rather than null.
     */
    private long cartItemId;
    private String productId;
    /**
     * null means no price was given, while 0.0 would be a real price of zero.
     */
    private Double priceOverride;
    private Double gpOverride;
    private String basis;
    private String formula;
    /**
     * Defaults to false when the value is never set, so a reply that omits it reads as not
     * allowed.
     */
    private boolean changeAllowed;
    private String message;
    /**
     * The four updated values are boxed too, so each stays null when the reply does not carry it.
     */
    private Double updatedPrice;
    private Double updatedUnitPrice;
    private Double updatedGPCogsCost;
    private Double updatedGPCommCost;

    public long getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(long cartItemId) {
        this.cartItemId = cartItemId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Double getPriceOverride() {
        return priceOverride;
    }

    public void setPriceOverride(Double priceOverride) {
        this.priceOverride = priceOverride;
    }

    public Double getGpOverride() {
        return gpOverride;
    }

    public void setGpOverride(Double gpOverride) {
        this.gpOverride = gpOverride;
    }

    public String getBasis() {
        return basis;
    }

    public void setBasis(String basis) {
        this.basis = basis;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Double getUpdatedPrice() {
        return updatedPrice;
    }

    public void setUpdatedPrice(Double updatedPrice) {
        this.updatedPrice = updatedPrice;
    }

    public Double getUpdatedUnitPrice() {
        return updatedUnitPrice;
    }

    public void setUpdatedUnitPrice(Double updatedUnitPrice) {
        this.updatedUnitPrice = updatedUnitPrice;
    }

    public Double getUpdatedGPCogsCost() {
        return updatedGPCogsCost;
    }

    public void setUpdatedGPCogsCost(Double updatedGPCogsCost) {
        this.updatedGPCogsCost = updatedGPCogsCost;
    }

    public Double getUpdatedGPCommCost() {
        return updatedGPCommCost;
    }

    public void setUpdatedGPCommCost(Double updatedGPCommCost) {
        this.updatedGPCommCost = updatedGPCommCost;
    }
}
