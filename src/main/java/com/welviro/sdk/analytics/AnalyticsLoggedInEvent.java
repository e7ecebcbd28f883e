package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * The event recorded when a user logs in for a customer.
 */
@JsonModel
public class AnalyticsLoggedInEvent extends AnalyticsEvent {

    public AnalyticsLoggedInEvent(AnalyticsCustomer customer) {
        super("loggedIn", customer);
    }
}
