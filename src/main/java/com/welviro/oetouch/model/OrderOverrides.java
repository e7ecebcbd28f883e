/*
 * Holds the header fields that may be changed on an existing order as private fields, each with a
 * plain getter and setter and no checks, so any of them can be left null. Shipping text is named
 * shippingInstructions here, while OrderSubmittal calls its counterpart shipInstr, so mapping
 * between the two must pair them by hand.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.Date;

/**
 * Header changes made to an existing order. orderStatus is the one-letter status code.
 */
@JsonModel
public class OrderOverrides {
    private String customerPo;
    private String releaseNumber;
    /**
     * The setter keeps the caller's Date object itself, so changing that Date afterwards changes
     * this value too.
     */
    private Date requiredDate;
    /**
     * Holds only the letter, unlike OrderSubmittal's orderStatus, which holds the full text such
     * as "O-Open".
     */
    private String orderStatus;
    private String shipVia;
    private String shippingInstructions;
    private String internalNotes;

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
}
