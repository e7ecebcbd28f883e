/*
 * Holds one line of an order, or one line being submitted from the cart, as a parcelable bean with
 * product, quantity, price, cost, margin, availability and line-type flags. Edits to an existing
 * line live apart in a nested LineOverrides, which getLineOverrides creates lazily and seeds from
 * the line's comment, leaving the line's own fields untouched. All other accessors only store and
 * return their fields, and no price or quantity is derived here.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.Date;

/**
 * One line of an order or of an order submittal. cartId is the local cart row of a line being submitted;
 * quantities may be fractional.
 */
@JsonModel
public class OrderLine extends JsonParcelable {
    /**
     * Android unparcels through this public static CREATOR field, so it must keep this name and
     * type.
     */
    public static final Parcelable.Creator<OrderLine> CREATOR = createCreator(OrderLine.class);

    private String lineItemId;
    private String parentLineItemId;
    /**
     * cartId is a primitive long, so a line whose cartId was never set reads 0.
     */
    private long cartId;
    private String productId;
    private String productDescription;
    private String thumbnailURL;
    /**
     * orderQuantity and shipQuantity are doubles so fractional quantities survive. orderUomQty and
     * sellPackQty are ints and read 0 when absent.
     */
    private double orderQuantity;
    private String orderUom;
    private int orderUomQty;
    private double shipQuantity;
    private String priceUom;
    private String defaultUom;
    /**
     * unitPrice and extendedPrice are stored independently, and nothing here multiplies quantity
     * by price, so changing orderQuantity leaves extendedPrice as it was.
     */
    private double unitPrice;
    private double extendedPrice;
    /**
     * priceOverride is only a flag that is read and written as is; setting it does not change
     * unitPrice or extendedPrice.
     */
    private boolean priceOverride;
    /**
     * Unlike CartItemPrice, the cost and margin fields here are primitive doubles, so an absent
     * value reads 0.0 and cannot be told from a real zero.
     */
    private double cogsCost;
    private double commCost;
    private double gpCogs;
    private double gpComm;
    private int availType;
    private double availQuantity;
    private String availUom;
    private Date availDate;
    private String availComment;
    private String availCustomMessage;
    private String productComment;
    private String serialNumbers;
    private int sellPackQty;
    /**
     * These are four independent type flags, and nothing here keeps them exclusive, so a line can
     * report more than one of them as true.
     */
    private boolean jobManagementLine;
    private boolean orderCommentLine;
    private boolean subtotalLine;
    private boolean nonstockLine;
    /**
     * Null until getLineOverrides first runs or setLineOverrides is called.
     */
    private LineOverrides lineOverrides;

    public String getLineItemId() {
        return lineItemId;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
    }

    public String getParentLineItemId() {
        return parentLineItemId;
    }

    public void setParentLineItemId(String parentLineItemId) {
        this.parentLineItemId = parentLineItemId;
    }

    public long getCartId() {
        return cartId;
    }

    public void setCartId(long cartId) {
        this.cartId = cartId;
    }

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

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public double getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(double orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public String getOrderUom() {
        return orderUom;
    }

    public void setOrderUom(String orderUom) {
        this.orderUom = orderUom;
    }

    public int getOrderUomQty() {
        return orderUomQty;
    }

    public void setOrderUomQty(int orderUomQty) {
        this.orderUomQty = orderUomQty;
    }

    public double getShipQuantity() {
        return shipQuantity;
    }

    public void setShipQuantity(double shipQuantity) {
        this.shipQuantity = shipQuantity;
    }

    public String getPriceUom() {
        return priceUom;
    }

    public void setPriceUom(String priceUom) {
        this.priceUom = priceUom;
    }

    public String getDefaultUom() {
        return defaultUom;
    }

    public void setDefaultUom(String defaultUom) {
        this.defaultUom = defaultUom;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getExtendedPrice() {
        return extendedPrice;
    }

    public void setExtendedPrice(double extendedPrice) {
        this.extendedPrice = extendedPrice;
    }

    public boolean isPriceOverride() {
        return priceOverride;
    }

    public void setPriceOverride(boolean priceOverride) {
        this.priceOverride = priceOverride;
    }

    public double getCogsCost() {
        return cogsCost;
    }

    public void setCogsCost(double cogsCost) {
        this.cogsCost = cogsCost;
    }

    public double getCommCost() {
        return commCost;
    }

    public void setCommCost(double commCost) {
        this.commCost = commCost;
    }

    public double getGpCogs() {
        return gpCogs;
    }

    public void setGpCogs(double gpCogs) {
        this.gpCogs = gpCogs;
    }

    public double getGpComm() {
        return gpComm;
    }

    public void setGpComm(double gpComm) {
        this.gpComm = gpComm;
    }

    public int getAvailType() {
        return availType;
    }

    public void setAvailType(int availType) {
        this.availType = availType;
    }

    public double getAvailQuantity() {
        return availQuantity;
    }

    public void setAvailQuantity(double availQuantity) {
        this.availQuantity = availQuantity;
    }

    public String getAvailUom() {
        return availUom;
    }

    public void setAvailUom(String availUom) {
        this.availUom = availUom;
    }

    public Date getAvailDate() {
        return availDate;
    }

    public void setAvailDate(Date availDate) {
        this.availDate = availDate;
    }

    public String getAvailComment() {
        return availComment;
    }

    public void setAvailComment(String availComment) {
        this.availComment = availComment;
    }

    public String getAvailCustomMessage() {
        return availCustomMessage;
    }

    public void setAvailCustomMessage(String availCustomMessage) {
        this.availCustomMessage = availCustomMessage;
    }

    public String getProductComment() {
        return productComment;
    }

    public void setProductComment(String productComment) {
        this.productComment = productComment;
    }

    public String getSerialNumbers() {
        return serialNumbers;
    }

    public void setSerialNumbers(String serialNumbers) {
        this.serialNumbers = serialNumbers;
    }

    public int getSellPackQty() {
        return sellPackQty;
    }

    public void setSellPackQty(int sellPackQty) {
        this.sellPackQty = sellPackQty;
    }

    public boolean isJobManagementLine() {
        return jobManagementLine;
    }

    public void setJobManagementLine(boolean jobManagementLine) {
        this.jobManagementLine = jobManagementLine;
    }

    public boolean isOrderCommentLine() {
        return orderCommentLine;
    }

    public void setOrderCommentLine(boolean orderCommentLine) {
        this.orderCommentLine = orderCommentLine;
    }

    public boolean isSubtotalLine() {
        return subtotalLine;
    }

    public void setSubtotalLine(boolean subtotalLine) {
        this.subtotalLine = subtotalLine;
    }

    public boolean isNonstockLine() {
        return nonstockLine;
    }

    public void setNonstockLine(boolean nonstockLine) {
        this.nonstockLine = nonstockLine;
    }

    /**
     * Setting null lets the next getLineOverrides call build fresh overrides from the current
     * productComment, which drops any earlier edits.
     */
    public void setLineOverrides(LineOverrides lineOverrides) {
        this.lineOverrides = lineOverrides;
    }

    /**
     * Never null: the first call starts the overrides from the line's own comment, so an edit
     * begins from what the order holds.
     */
    public LineOverrides getLineOverrides() {
        // The null check means the overrides are created once; later calls return the same object,
        // so edits made through it accumulate. Example: with productComment "Rush", the first call
        // returns overrides whose comment is "Rush" and whose orderQuantity is null. Setting
        // quantity 5 on it and calling again returns that same object holding 5.
        if (lineOverrides == null) {
            lineOverrides = new LineOverrides();
            // Only the comment is seeded, not the quantity, so orderQuantity starts null and an
            // untouched override keeps the line's own quantity.
            lineOverrides.setProductComment(productComment);
        }
        return lineOverrides;
    }

    /**
     * Changes to one line of an existing order.
     */
    @JsonModel
    public static class LineOverrides {
        /**
         * This comment is copied once from the line, so later calls to OrderLine.setProductComment
         * do not reach an override that already exists.
         */
        private String productComment;
        /**
         * Boxed rather than primitive, so an unset quantity can be told apart from an edit to 0.
         */
        private Double orderQuantity;

        public String getProductComment() {
            return productComment;
        }

        public void setProductComment(String productComment) {
            this.productComment = productComment;
        }

        /**
         * A changed quantity; null keeps the line's.
         */
        public Double getOrderQuantity() {
            return orderQuantity;
        }

        public void setOrderQuantity(Double orderQuantity) {
            this.orderQuantity = orderQuantity;
        }
    }
}
