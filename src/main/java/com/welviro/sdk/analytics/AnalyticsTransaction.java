/*
 * Describes a purchase: id, customer, branch, revenue, location, source, and a growing list of
 * line items. Revenue arrives as a Double and is stored as a whole number of hundredths, so 12.345
 * becomes 1235 (1234.5 rounded half up). AnalyticsTracker posts it directly to "transactions", or
 * wraps it in a pending approval for "orderapprovals".
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

@JsonModel
public class AnalyticsTransaction extends AnalyticsItem {

    private final String transactionId;
    private final String branch;
    private final Integer revenue;
    private final String city;
    private final String state;
    private final String country;
    private final String source;

    private final List<AnalyticsTransactionItem> items;

    public AnalyticsTransaction(String transactionId, AnalyticsCustomer customer, String branch, Double revenue, String city, String state, String country, String source){

        this.transactionId = transactionId;
        this.branch = branch;
        // Revenue must not be null. It is rounded to the nearest hundredth, so 0.29 becomes 29.
        this.revenue = (int) Math.round(revenue * 100.0);
        this.city = city;
        this.state = state;
        // A null or empty country is stored as "US".
        this.country = StringUtils.isNullOrEmpty(country) ? "US" : country;
        this.source = source;

        // getItems returns this same list, so callers can change it directly.
        this.items = new ArrayList<AnalyticsTransactionItem>();

        this.setCustomer(customer);
    }

    public String getTransactionId(){
        return transactionId;
    }

    public String getBranch(){
        return branch;
    }

    public Integer getRevenue(){
        return revenue;
    }

    public String getCity(){
        return city;
    }

    public String getState(){
        return state;
    }

    public String getCountry(){
        return country;
    }

    public String getSource(){
        return source;
    }

    public List<AnalyticsTransactionItem> getItems(){
        return items;
    }

    /**
     * Each call appends a new item, so adding the same product twice gives two entries; nothing is
     * merged.
     */
    public void addProduct(String productId, String description, String category, Integer quantity, Double subTotal){
        this.items.add(new AnalyticsTransactionItem(
                productId, description, category, quantity, subTotal
        ));
    }
}
