/*
 * Analytics event named "saveToGroup" that records the group name and the number of items saved to
 * it.
 */
package com.welviro.oetouch.analytics;

import com.welviro.sdk.analytics.AnalyticsCustomer;
import com.welviro.sdk.analytics.AnalyticsEvent;

public class SaveToGroupEvent extends AnalyticsEvent {

    public SaveToGroupEvent(String groupName, int numSKUs, AnalyticsCustomer customer) {
        super("saveToGroup", customer);

        addDimension("groupName", groupName);
        addDimension("numItems", numSKUs);
    }
}
