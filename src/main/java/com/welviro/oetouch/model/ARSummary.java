/*
 * Holds one customer's accounts receivable figures as the server sends them: six aging amounts,
 * totals, recent sale and payment, credit limit and availability, and a credit message. It is a
 * plain bean with a getter and setter per field and no logic, so no value here is computed from
 * another; total and creditAvail are whatever the server supplied.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

/**
 * Accounts receivable summary of one customer. The bucket names are in the order future, current,
 * 30, 60, 90, 120.
 */
@JsonModel
public class ARSummary {
    /**
     * Index 0 names future, 1 current, 2 thirty, 3 sixty, 4 ninety and 5 onetwenty.
     */
    private List<String> arBucketNames;
    /**
     * Amounts are primitive doubles: one the server leaves out stays 0.0, so a missing amount
     * reads the same as a zero one, and sums of them can carry small binary rounding differences.
     */
    private double future;
    private double current;
    private double thirty;
    private double sixty;
    private double ninety;
    private double onetwenty;
    private double total;
    private double deposits;
    private double openOrdersAmount;
    private double mtdAmount;
    private double ytdAmount;
    /**
     * Held as a double, so it can carry a fraction of a day.
     */
    private double daysToPay;
    private double creditLimit;
    private double creditAvail;
    /**
     * The two dates stay null when not sent, unlike the amounts, so check them before formatting.
     */
    private Date lastSale;
    private double lastSaleAmount;
    private Date lastPayment;
    private double lastPaymentAmount;
    /**
     * Null when the server sends no message.
     */
    private String creditMessage;

    /**
     * Returns the stored list itself, so a caller's changes to it show here.
     */
    public List<String> getArBucketNames() {
        return arBucketNames;
    }

    /**
     * Keeps the caller's list as given; later changes to it show here too.
     */
    public void setArBucketNames(List<String> arBucketNames) {
        this.arBucketNames = arBucketNames;
    }

    public double getFuture() {
        return future;
    }

    public void setFuture(double future) {
        this.future = future;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public double getThirty() {
        return thirty;
    }

    public void setThirty(double thirty) {
        this.thirty = thirty;
    }

    public double getSixty() {
        return sixty;
    }

    public void setSixty(double sixty) {
        this.sixty = sixty;
    }

    public double getNinety() {
        return ninety;
    }

    public void setNinety(double ninety) {
        this.ninety = ninety;
    }

    public double getOnetwenty() {
        return onetwenty;
    }

    public void setOnetwenty(double onetwenty) {
        this.onetwenty = onetwenty;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDeposits() {
        return deposits;
    }

    public void setDeposits(double deposits) {
        this.deposits = deposits;
    }

    public double getOpenOrdersAmount() {
        return openOrdersAmount;
    }

    public void setOpenOrdersAmount(double openOrdersAmount) {
        this.openOrdersAmount = openOrdersAmount;
    }

    public double getMtdAmount() {
        return mtdAmount;
    }

    public void setMtdAmount(double mtdAmount) {
        this.mtdAmount = mtdAmount;
    }

    public double getYtdAmount() {
        return ytdAmount;
    }

    public void setYtdAmount(double ytdAmount) {
        this.ytdAmount = ytdAmount;
    }

    public double getDaysToPay() {
        return daysToPay;
    }

    public void setDaysToPay(double daysToPay) {
        this.daysToPay = daysToPay;
    }

    public double getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public double getCreditAvail() {
        return creditAvail;
    }

    public void setCreditAvail(double creditAvail) {
        this.creditAvail = creditAvail;
    }

    public Date getLastSale() {
        return lastSale;
    }

    public void setLastSale(Date lastSale) {
        this.lastSale = lastSale;
    }

    public double getLastSaleAmount() {
        return lastSaleAmount;
    }

    public void setLastSaleAmount(double lastSaleAmount) {
        this.lastSaleAmount = lastSaleAmount;
    }

    public Date getLastPayment() {
        return lastPayment;
    }

    public void setLastPayment(Date lastPayment) {
        this.lastPayment = lastPayment;
    }

    public double getLastPaymentAmount() {
        return lastPaymentAmount;
    }

    public void setLastPaymentAmount(double lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    public String getCreditMessage() {
        return creditMessage;
    }

    public void setCreditMessage(String creditMessage) {
        this.creditMessage = creditMessage;
    }
}
