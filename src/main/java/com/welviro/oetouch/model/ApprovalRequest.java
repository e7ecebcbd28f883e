/*
 * Holds an approval request as an id plus a list of product lines, each line being the nested Item
 * bean. Nothing here checks or derives a value: each getter returns the stored field, so products
 * stays null until set. setProducts keeps the same list reference it is given, so later changes to
 * that list show through getProducts.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.List;

@JsonModel
public class ApprovalRequest {
    private String approvalId;
    private List<Item> products;

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public List<Item> getProducts() {
        return products;
    }

    public void setProducts(List<Item> products) {
        this.products = products;
    }

    /**
     * One product line of the request: url is its image, price the extended price.
     */
    @JsonModel
    public static class Item {
        private String productId;
        private String description;
        private String url;
        /**
         * quantity and uomQty are primitive ints, so a line that never receives them reads 0
         * rather than null.
         */
        private int quantity;
        private String uom;
        private int uomQty;
        /**
         * price is a boxed Double, unlike the int quantities, so a missing price stays null.
         * Unboxing it into a double without a check throws NullPointerException.
         */
        private Double price;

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

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getUom() {
            return uom;
        }

        public void setUom(String uom) {
            this.uom = uom;
        }

        public int getUomQty() {
            return uomQty;
        }

        public void setUomQty(int uomQty) {
            this.uomQty = uomQty;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }
    }
}
