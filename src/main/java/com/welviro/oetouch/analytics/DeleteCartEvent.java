/*
 * Analytics event named "deleteCart" that records cart value in cents and line count; for example,
 * 12.345 becomes a revenue of 1234, with the fraction of a cent dropped.
 */
package com.welviro.oetouch.analytics;

import com.welviro.sdk.analytics.AnalyticsCustomer;
import com.welviro.sdk.analytics.AnalyticsEvent;

public class DeleteCartEvent extends AnalyticsEvent {

    public DeleteCartEvent(int numLines, double Value, AnalyticsCustomer customer) {
        super("deleteCart", customer);

        addDimension("revenue", (int)(Value * 100));
        addDimension("numItems", numLines);
    }
}
