/*
 * Builds a price request. CartItemPriceIdList holds the lines plus one shipBranch that applies to
 * the whole request, and each CartItemPriceId names a cart row, an optional parent row and a
 * product with its quantity. Accessors only store and return fields.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * One line of a price request; quantity is in base units.
 */
@JsonModel
public class CartItemPriceId {
    private String cartId;
    /**
     * parentCartId links a line to another line's cartId in the same request; nothing here checks
     * that the parent exists.
     */
    private String parentCartId;
    private String productId;
    private int quantity;

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    public String getParentCartId() {
        return parentCartId;
    }

    public void setParentCartId(String parentCartId) {
        this.parentCartId = parentCartId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @JsonModel
    public static class CartItemPriceIdList {
        private List<CartItemPriceId> items;
        private String shipBranch;

        public List<CartItemPriceId> getItems() {
            return items;
        }

        public void setItems(List<CartItemPriceId> items) {
            this.items = items;
        }

        public String getShipBranch() {
            return shipBranch;
        }

        public void setShipBranch(String shipBranch) {
            this.shipBranch = shipBranch;
        }
    }
}
