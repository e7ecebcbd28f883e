/*
 * Gathers what checkout submits as a new order: the customer and home branch, who placed it,
 * shipping address and branch, header fields, optional bid follow-up, and the lines with their
 * total. Every field is a private property with a plain getter and setter, and none of them is
 * checked or derived. The only logic is isBid, which reads orderStatus, and copy(), which gives
 * checkout a separate submittal to edit.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An order as checkout builds it and submits it. shipVia is a ShipVia id and orderStatus a full status
 * such as "O-Open".
 */
@JsonModel
public class OrderSubmittal {
    private String customerId;
    private String homeBranch;
    private String orderByFirstName;
    private String orderByLastName;
    private String orderByPhone;
    private String orderByEmail;
    private String orderByOverride;
    private Address shippingAddress;
    private String customerPo;
    private String releaseNumber;
    private Date requiredDate;
    private String shipVia;
    /**
     * isBid reads this field, so a value whose first character is B marks the submittal as a bid.
     */
    private String orderStatus;
    private String shipBranch;
    /**
     * Counterpart of OrderOverrides.shippingInstructions under a shorter property name.
     */
    private String shipInstr;
    private String internalNotes;
    /**
     * Nothing in this class ties the two bid follow-up fields to isBid, so they are kept whatever
     * orderStatus says.
     */
    private Date bidFollowupDate;
    private String bidFollowupNotes;
    private List<OrderLine> orderLines;
    /**
     * This is a primitive, so it is 0.0 until set. It is a stored value, and nothing here
     * recomputes it when orderLines changes.
     */
    private double orderTotal;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getHomeBranch() {
        return homeBranch;
    }

    public void setHomeBranch(String homeBranch) {
        this.homeBranch = homeBranch;
    }

    public String getOrderByFirstName() {
        return orderByFirstName;
    }

    public void setOrderByFirstName(String orderByFirstName) {
        this.orderByFirstName = orderByFirstName;
    }

    public String getOrderByLastName() {
        return orderByLastName;
    }

    public void setOrderByLastName(String orderByLastName) {
        this.orderByLastName = orderByLastName;
    }

    public String getOrderByPhone() {
        return orderByPhone;
    }

    public void setOrderByPhone(String orderByPhone) {
        this.orderByPhone = orderByPhone;
    }

    public String getOrderByEmail() {
        return orderByEmail;
    }

    public void setOrderByEmail(String orderByEmail) {
        this.orderByEmail = orderByEmail;
    }

    public String getOrderByOverride() {
        return orderByOverride;
    }

    public void setOrderByOverride(String orderByOverride) {
        this.orderByOverride = orderByOverride;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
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

    public Date getRequiredDate() {
        return requiredDate;
    }

    public void setRequiredDate(Date requiredDate) {
        this.requiredDate = requiredDate;
    }

    public String getShipVia() {
        return shipVia;
    }

    public void setShipVia(String shipVia) {
        this.shipVia = shipVia;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getShipBranch() {
        return shipBranch;
    }

    public void setShipBranch(String shipBranch) {
        this.shipBranch = shipBranch;
    }

    public String getShipInstr() {
        return shipInstr;
    }

    public void setShipInstr(String shipInstr) {
        this.shipInstr = shipInstr;
    }

    public String getInternalNotes() {
        return internalNotes;
    }

    public void setInternalNotes(String internalNotes) {
        this.internalNotes = internalNotes;
    }

    public Date getBidFollowupDate() {
        return bidFollowupDate;
    }

    public void setBidFollowupDate(Date bidFollowupDate) {
        this.bidFollowupDate = bidFollowupDate;
    }

    public String getBidFollowupNotes() {
        return bidFollowupNotes;
    }

    public void setBidFollowupNotes(String bidFollowupNotes) {
        this.bidFollowupNotes = bidFollowupNotes;
    }

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here; use copy() for
     * an independent snapshot.
     */
    public void setOrderLines(List<OrderLine> orderLines) {
        this.orderLines = orderLines;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    /**
     * A deep copy, so changes to the copy or its lines leave this submittal alone.
     */
    public OrderSubmittal copy() {
        // convertValue writes this object out through the SDK's Jackson mapper and reads the
        // result back as a new OrderSubmittal, so the copy holds only the properties that mapper
        // both writes and reads.
        return NovoSdk.getObjectMapper().convertValue(this, OrderSubmittal.class);
    }

    /**
     * Bid statuses start with B, as in "B-Bid".
     */
    @JsonIgnore
    public boolean isBid() {
        // A case-sensitive prefix test: "B-Bid" gives true, "O-Open" and a lowercase "b-bid" give
        // false, and null gives false instead of throwing. @JsonIgnore keeps Jackson from treating
        // isBid as a boolean property named bid, which would otherwise be written out on submit
        // and in copy().
        return orderStatus != null && orderStatus.startsWith("B");
    }
}
