/*
 * Holds a product-view record (product id, description, source) with its customer.
 * AnalyticsTracker.trackProductViewed adds app, user and device data and posts it to
 * "productViews".
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsProductViewed extends AnalyticsItem {

    private String productId;
    private String description;
    private String source;

    public AnalyticsProductViewed(String productId, String description, String source, AnalyticsCustomer customer){

        this.productId = productId;
        this.description = description;
        this.source = source;

        this.setCustomer(customer);
    }

    public String getProductId(){
        return productId;
    }

    public String getDescription(){
        return description;
    }

    public String getSource(){
        return source;
    }
}
