/*
 * Holds a search-term record (term, source, result count) with its customer.
 * AnalyticsTracker.trackSearchTerm adds app, user and device data and posts it to "searchTerms".
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsSearchTerm extends AnalyticsItem {

    private String term;
    private String source;
    private Integer resultCount;

    public AnalyticsSearchTerm(String term, String source, Integer resultCount, AnalyticsCustomer customer){

        this.term = term;
        this.source = source;
        this.resultCount = resultCount;

        this.setCustomer(customer);
    }

    public String getTerm(){
        return term;
    }

    public String getSource(){
        return source;
    }

    public Integer getResultCount(){
        return resultCount;
    }
}
