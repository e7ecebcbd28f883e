/*
 * Holds the customer an analytics record concerns. The name and home branch are fixed by the
 * constructor, while the id stays mutable and can be replaced later through setCustomerId.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * The customer an analytics record concerns.
 */
@JsonModel
public class AnalyticsCustomer {

    private String customerId;
    private final String name;
    private final String homeBranch;

    public AnalyticsCustomer(String customerId, String name, String homeBranch) {
        this.customerId = customerId;
        this.name = name;
        this.homeBranch = homeBranch;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public String getHomeBranch() {
        return homeBranch;
    }
}
