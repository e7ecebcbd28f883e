/*
 * Represents one line of a saved cart: the product, its quantity and unit of measure, prices, pack
 * size, comment, image, owning cart id, and a link to a parent line with a multiplier. A nested
 * SavedCart wraps the list of lines. Every number is boxed, so a value absent from the data stays
 * null, and callers must check before unboxing.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

@JsonModel
public class SavedCartItem {
    private String productId;
    private String productDescription;
    /**
     * The line number is an Integer while parentLineItem is a String, so matching a child line to
     * its parent needs a conversion on one side.
     */
    private Integer lineItemNumber;
    private Integer quantity;
    private String uom;
    private Integer uomQty;
    /**
     * unitPrice and price are stored independently; nothing in this class derives one from the
     * other or keeps them in step.
     */
    private Double unitPrice;
    private Double price;
    private Integer pricePerQty;
    private String priceUom;
    private Integer sellPackQty;
    private String comment;
    private String imageUrl;
    private String cartId;
    private String parentLineItem;
    /**
     * Kept as text, so it has to be parsed before it can be used in arithmetic.
     */
    private String childMultiplier;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public Integer getLineItemNumber() {
        return lineItemNumber;
    }

    public void setLineItemNumber(Integer lineItemNumber) {
        this.lineItemNumber = lineItemNumber;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public Integer getUomQty() {
        return uomQty;
    }

    public void setUomQty(Integer uomQty) {
        this.uomQty = uomQty;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getPricePerQty() {
        return pricePerQty;
    }

    public void setPricePerQty(Integer pricePerQty) {
        this.pricePerQty = pricePerQty;
    }

    public String getPriceUom() {
        return priceUom;
    }

    public void setPriceUom(String priceUom) {
        this.priceUom = priceUom;
    }

    public Integer getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(Integer sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getParentLineItem() {
        return parentLineItem;
    }

    public void setParentLineItem(String parentLineItem) {
        this.parentLineItem = parentLineItem;
    }

    public String getChildMultiplier() {
        return childMultiplier;
    }

    public void setChildMultiplier(String childMultiplier) {
        this.childMultiplier = childMultiplier;
    }

    /**
     * Holds the list itself. The getter returns that same reference, so changes made through it
     * change the cart.
     */
    public static class SavedCart {
        private List<SavedCartItem> savedCartItems;

        public List<SavedCartItem> getSavedCartItems() {
            return savedCartItems;
        }

        public void setSavedCartItems(final List<SavedCartItem> savedCartItems) {
            this.savedCartItems = savedCartItems;
        }
    }
}
