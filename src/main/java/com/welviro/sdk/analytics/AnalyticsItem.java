package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * Fields shared by every analytics record: the app, the user and device it comes from, and the
 * customer it concerns. AnalyticsTracker fills in the app, user and device before sending.
 */
@JsonModel
public abstract class AnalyticsItem {

    private String appId;
    private AnalyticsUser user;
    private AnalyticsDevice device;
    private AnalyticsCustomer customer;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public AnalyticsUser getUser() {
        return user;
    }

    public void setUser(AnalyticsUser user) {
        this.user = user;
    }

    public AnalyticsDevice getDevice() {
        return device;
    }

    public void setDevice(AnalyticsDevice device) {
        this.device = device;
    }

    public AnalyticsCustomer getCustomer() {
        return customer;
    }

    public void setCustomer(AnalyticsCustomer customer) {
        this.customer = customer;
    }
}
