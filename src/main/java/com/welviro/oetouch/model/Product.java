/*
 * Describes one catalogue product: its identifying numbers and texts, image links, and optional
 * sections for price, cost, packing, units of measure, stock, quantity breaks, related and
 * required products, specifications and reorder information. It is a bean of private fields, each
 * with a plain getter and setter, and no method fills in or checks anything. The nested QtyBreak
 * holds one quantity and price step. ProductList carries one page of products with its paging
 * details and exposes the same list twice: as products for JSON and as items for
 * PagedItemsWrapper.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.PagedItemsWrapper;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.JsonModel;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A catalogue product. The parts a request did not include (price, availability, specs, ...) are null.
 */
@JsonModel
public class Product {
    /**
     * ProductGroupItem.id holds this value for a saved product.
     */
    private String productId;
    private String description;
    /**
     * partNumber, catalogNumber, customerPartNumber and upc are separate strings, and nothing here
     * links them to each other or to productId.
     */
    private String partNumber;
    private String catalogNumber;
    private String customerPartNumber;
    private String upc;
    private String nonstockMessage;
    private String reminderMessage;
    /**
     * Both image links are stored as plain text, and nothing here checks that they are valid.
     */
    private String imageURL;
    private String thumbnailURL;
    /**
     * Each section object from here down may be null, so callers must test it before reading its
     * fields.
     */
    private ProductPrice price;
    private ProductCost cost;
    private ProductPackInfo packInfo;
    private ProductUOMTable uomTable;
    private ProductAvailability availability;
    /**
     * The breaks are kept in the order received; nothing here sorts them by quantity or removes
     * duplicates.
     */
    private List<QtyBreak> qtyBreaks;
    /**
     * Related and required products share one type, and only the property name tells the two lists
     * apart.
     */
    private List<RelatedProduct> relatedProducts;
    private List<RelatedProduct> requiredProducts;
    /**
     * ProductSpecifications can go into a Parcel on its own, though this class does not extend
     * JsonParcelable.
     */
    private ProductSpecifications specifications;
    private ReorderPadInfo reorderPadInfo;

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

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public String getCatalogNumber() {
        return catalogNumber;
    }

    public void setCatalogNumber(String catalogNumber) {
        this.catalogNumber = catalogNumber;
    }

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getNonstockMessage() {
        return nonstockMessage;
    }

    public void setNonstockMessage(String nonstockMessage) {
        this.nonstockMessage = nonstockMessage;
    }

    public String getReminderMessage() {
        return reminderMessage;
    }

    public void setReminderMessage(String reminderMessage) {
        this.reminderMessage = reminderMessage;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public ProductPrice getPrice() {
        return price;
    }

    public void setPrice(ProductPrice price) {
        this.price = price;
    }

    public ProductCost getCost() {
        return cost;
    }

    public void setCost(ProductCost cost) {
        this.cost = cost;
    }

    public ProductPackInfo getPackInfo() {
        return packInfo;
    }

    public void setPackInfo(ProductPackInfo packInfo) {
        this.packInfo = packInfo;
    }

    public ProductUOMTable getUomTable() {
        return uomTable;
    }

    public void setUomTable(ProductUOMTable uomTable) {
        this.uomTable = uomTable;
    }

    public ProductAvailability getAvailability() {
        return availability;
    }

    public void setAvailability(ProductAvailability availability) {
        this.availability = availability;
    }

    public List<QtyBreak> getQtyBreaks() {
        return qtyBreaks;
    }

    public void setQtyBreaks(List<QtyBreak> qtyBreaks) {
        this.qtyBreaks = qtyBreaks;
    }

    public List<RelatedProduct> getRelatedProducts() {
        return relatedProducts;
    }

    public void setRelatedProducts(List<RelatedProduct> relatedProducts) {
        this.relatedProducts = relatedProducts;
    }

    public List<RelatedProduct> getRequiredProducts() {
        return requiredProducts;
    }

    public void setRequiredProducts(List<RelatedProduct> requiredProducts) {
        this.requiredProducts = requiredProducts;
    }

    public ProductSpecifications getSpecifications() {
        return specifications;
    }

    public void setSpecifications(ProductSpecifications specifications) {
        this.specifications = specifications;
    }

    public ReorderPadInfo getReorderPadInfo() {
        return reorderPadInfo;
    }

    public void setReorderPadInfo(ReorderPadInfo reorderPadInfo) {
        this.reorderPadInfo = reorderPadInfo;
    }

    /**
     * A price that applies from a quantity on.
     */
    @JsonModel
    public static class QtyBreak {
        /**
         * A primitive, so it reads 0 when absent, while price is boxed and can be null.
         */
        private int quantity;
        private Double price;

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }
    }

    /**
     * One page of products; earlier pages are not included.
     */
    @JsonModel
    public static class ProductList implements PagedItemsWrapper<Product> {
        /**
         * The same list object that getItems returns, so a change made through one is seen through
         * the other.
         */
        private List<Product> products;
        /**
         * Paging details for this page; the field stays null if it is never set.
         */
        private PagingInfo pagingInfo;

        public List<Product> getProducts() {
            return products;
        }

        public void setProducts(List<Product> products) {
            this.products = products;
        }

        @Override
        public PagingInfo getPagingInfo() {
            return pagingInfo;
        }

        public void setPagingInfo(PagingInfo pagingInfo) {
            this.pagingInfo = pagingInfo;
        }

        @Override
        @JsonIgnore
        public List<Product> getItems() {
            // Satisfies PagedItemsWrapper without a copy, and @JsonIgnore stops the list from
            // being written a second time under the name items.
            return products;
        }
    }
}
