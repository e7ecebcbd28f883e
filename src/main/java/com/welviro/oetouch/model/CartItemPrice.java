/*
 * Holds one priced line returned by the server, and CartItemPriceList groups such lines. Each
 * accessor only stores or returns a field, so the class does no arithmetic: prices, costs and
 * margins arrive already computed and are only carried. Integer and Double fields can be null,
 * while int fields read 0 when absent, and that difference decides how callers must read each
 * value.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * Server price for one cart line (reprice) or one required product. cartId echoes the request and is
 * null for required products. The cost and margin values may be null.
 */
@JsonModel
public class CartItemPrice {
    private String cartId;
    private String productId;
    private String description;
    private String imageUrl;
    /**
     * quantity, defaultQty and sellPackQty are Integer, so each may be null, and auto-unboxing any
     * of them into an int throws NullPointerException.
     */
    private Integer quantity;
    /**
     * price and unitPrice are separate fields and nothing here keeps them consistent with
     * quantity, so changing one does not update the others.
     */
    private Double price;
    private Double unitPrice;
    private String priceUom;
    /**
     * pricePerQty is a primitive int that reads 0 when absent, so a caller dividing by it must
     * guard against zero.
     */
    private int pricePerQty;
    /**
     * Costs come as totals (cogsCost, commCost) and per-unit values (unitCogsCost, unitCommCost),
     * plus the two GP figures; none of them is derived from another here.
     */
    private Double cogsCost;
    private Double commCost;
    private Double cogsGP;
    private Double commGP;
    private Double unitCogsCost;
    private Double unitCommCost;
    /**
     * currentBasis and currentFormula are plain strings stored as received, and nothing checks
     * that currentBasis appears in basisNames.
     */
    private String currentBasis;
    private String currentFormula;
    /**
     * basisNames may be null, and the getter returns the same list reference, so edits to the
     * returned list change this object.
     */
    private List<String> basisNames;
    /**
     * availType is a primitive int, so a missing value reads 0 rather than null.
     */
    private int availType;
    private String availComment;
    private String defaultUom;
    private String lowestUom;
    private Integer defaultQty;
    private Integer sellPackQty;

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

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

    public String getPriceUom() {
        return priceUom;
    }

    public void setPriceUom(String priceUom) {
        this.priceUom = priceUom;
    }

    public int getPricePerQty() {
        return pricePerQty;
    }

    public void setPricePerQty(int pricePerQty) {
        this.pricePerQty = pricePerQty;
    }

    public Double getCogsCost() {
        return cogsCost;
    }

    public void setCogsCost(Double cogsCost) {
        this.cogsCost = cogsCost;
    }

    public Double getCommCost() {
        return commCost;
    }

    public void setCommCost(Double commCost) {
        this.commCost = commCost;
    }

    public Double getCogsGP() {
        return cogsGP;
    }

    public void setCogsGP(Double cogsGP) {
        this.cogsGP = cogsGP;
    }

    public Double getCommGP() {
        return commGP;
    }

    public void setCommGP(Double commGP) {
        this.commGP = commGP;
    }

    public Double getUnitCogsCost() {
        return unitCogsCost;
    }

    public void setUnitCogsCost(Double unitCogsCost) {
        this.unitCogsCost = unitCogsCost;
    }

    public Double getUnitCommCost() {
        return unitCommCost;
    }

    public void setUnitCommCost(Double unitCommCost) {
        this.unitCommCost = unitCommCost;
    }

    public String getCurrentBasis() {
        return currentBasis;
    }

    public void setCurrentBasis(String currentBasis) {
        this.currentBasis = currentBasis;
    }

    public String getCurrentFormula() {
        return currentFormula;
    }

    public void setCurrentFormula(String currentFormula) {
        this.currentFormula = currentFormula;
    }

    public List<String> getBasisNames() {
        return basisNames;
    }

    public void setBasisNames(List<String> basisNames) {
        this.basisNames = basisNames;
    }

    public int getAvailType() {
        return availType;
    }

    public void setAvailType(int availType) {
        this.availType = availType;
    }

    public String getAvailComment() {
        return availComment;
    }

    public void setAvailComment(String availComment) {
        this.availComment = availComment;
    }

    public String getDefaultUom() {
        return defaultUom;
    }

    public void setDefaultUom(String defaultUom) {
        this.defaultUom = defaultUom;
    }

    public String getLowestUom() {
        return lowestUom;
    }

    public void setLowestUom(String lowestUom) {
        this.lowestUom = lowestUom;
    }

    public Integer getDefaultQty() {
        return defaultQty;
    }

    public void setDefaultQty(Integer defaultQty) {
        this.defaultQty = defaultQty;
    }

    public Integer getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(Integer sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    @JsonModel
    public static class CartItemPriceList {
        /**
         * CartItemPriceList does not implement ItemsWrapper, unlike BranchList or CustomerList, so
         * code that takes an ItemsWrapper cannot receive it. items may be null when never set.
         */
        private List<CartItemPrice> items;

        public List<CartItemPrice> getItems() {
            return items;
        }

        public void setItems(List<CartItemPrice> items) {
            this.items = items;
        }
    }
}
