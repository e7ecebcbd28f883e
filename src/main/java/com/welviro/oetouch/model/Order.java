/*
 * Holds the header of an order, bid or invoice as a bean: ids, dates, money amounts, shipment
 * tracking, flags and an optional OrderOverrides, with OrderList grouping headers for ItemsWrapper
 * consumers. The class is not parcelable and computes nothing. total, subtotal, tax, freight,
 * handling, discount and balance are stored as received, so nothing here keeps total equal to the
 * sum of its parts. Each getter returns the stored reference, so lists, dates and overrides are
 * shared with the caller.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

/**
 * An order, bid or invoice header. The signature is a Base64 image; orderOverrides holds edits not yet
 * applied by the server.
 */
@JsonModel
public class Order {
    /**
     * The AR aging bucket of an invoice.
     */
    public enum ArAge {
        Current,
        Future,
        Thirty,
        Sixty,
        Ninety,
        OneTwenty
    }

    private String orderId;
    private String orderReleaseId;
    /**
     * The three dates are java.util.Date, which is mutable, and the getters return the stored
     * instance, so altering a returned date alters this order.
     */
    private Date orderDate;
    private Date shipDate;
    private Date requestedDate;
    private String customerPo;
    private String releaseNumber;
    private String orderStatus;
    private String shipVia;
    private String shippingInstructions;
    private String internalNotes;
    private String shipToCustomerName;
    /**
     * The seven money fields are primitive double, unlike the nullable Double prices in
     * CartItemPrice, so a header whose amounts were never set shows 0.0 rather than null.
     */
    private double total;
    private double subtotalAmount;
    private double taxAmount;
    private double freightAmount;
    private double handlingAmount;
    private double discountAmount;
    /**
     * balance is stored separately from total, and nothing here derives one from the other.
     */
    private double balance;
    private String signature;
    /**
     * shipments stays null until set and is shared by reference with whoever set it.
     */
    private List<ShipmentTrackingInfo> shipments;
    /**
     * The three flags default to false when absent, so an order that never sets editNotAllowed
     * reads as editable to any caller that checks only this flag.
     */
    private boolean expiredBid;
    private boolean editNotAllowed;
    private boolean allowQuoteApproval;
    /**
     * arAge stays null until set, and switching on it without a null check throws
     * NullPointerException.
     */
    private ArAge arAge;
    /**
     * orderOverrides stays null until set. Unlike OrderLine.getLineOverrides, getOrderOverrides
     * never creates one, so callers must check for null.
     */
    private OrderOverrides orderOverrides;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderReleaseId() {
        return orderReleaseId;
    }

    public void setOrderReleaseId(String orderReleaseId) {
        this.orderReleaseId = orderReleaseId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public Date getShipDate() {
        return shipDate;
    }

    public void setShipDate(Date shipDate) {
        this.shipDate = shipDate;
    }

    public Date getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    public String getCustomerPo() {
        return customerPo;
    }

    public void setCustomerPo(String customerPo) {
        this.customerPo = customerPo;
    }

    public String getReleaseNumber() {
        return releaseNumber;
    }

    public void setReleaseNumber(String releaseNumber) {
        this.releaseNumber = releaseNumber;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getShipVia() {
        return shipVia;
    }

    public void setShipVia(String shipVia) {
        this.shipVia = shipVia;
    }

    public String getShippingInstructions() {
        return shippingInstructions;
    }

    public void setShippingInstructions(String shippingInstructions) {
        this.shippingInstructions = shippingInstructions;
    }

    public String getInternalNotes() {
        return internalNotes;
    }

    public void setInternalNotes(String internalNotes) {
        this.internalNotes = internalNotes;
    }

    public String getShipToCustomerName() {
        return shipToCustomerName;
    }

    public void setShipToCustomerName(String shipToCustomerName) {
        this.shipToCustomerName = shipToCustomerName;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getSubtotalAmount() {
        return subtotalAmount;
    }

    public void setSubtotalAmount(double subtotalAmount) {
        this.subtotalAmount = subtotalAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getFreightAmount() {
        return freightAmount;
    }

    public void setFreightAmount(double freightAmount) {
        this.freightAmount = freightAmount;
    }

    public double getHandlingAmount() {
        return handlingAmount;
    }

    public void setHandlingAmount(double handlingAmount) {
        this.handlingAmount = handlingAmount;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public List<ShipmentTrackingInfo> getShipments() {
        return shipments;
    }

    public void setShipments(List<ShipmentTrackingInfo> shipments) {
        this.shipments = shipments;
    }

    public boolean isExpiredBid() {
        return expiredBid;
    }

    public void setExpiredBid(boolean expiredBid) {
        this.expiredBid = expiredBid;
    }

    public boolean isEditNotAllowed() {
        return editNotAllowed;
    }

    public void setEditNotAllowed(boolean editNotAllowed) {
        this.editNotAllowed = editNotAllowed;
    }

    public boolean isAllowQuoteApproval() {
        return allowQuoteApproval;
    }

    public void setAllowQuoteApproval(boolean allowQuoteApproval) {
        this.allowQuoteApproval = allowQuoteApproval;
    }

    public ArAge getArAge() {
        return arAge;
    }

    public void setArAge(ArAge arAge) {
        this.arAge = arAge;
    }

    public OrderOverrides getOrderOverrides() {
        return orderOverrides;
    }

    public void setOrderOverrides(OrderOverrides orderOverrides) {
        this.orderOverrides = orderOverrides;
    }

    @JsonModel
    public static class OrderList implements ItemsWrapper<Order> {
        /**
         * Null until set, so getItems can return null instead of an empty list.
         */
        private List<Order> items;

        @Override
        public List<Order> getItems() {
            return items;
        }

        public void setItems(List<Order> items) {
            this.items = items;
        }
    }
}
