package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Position of one page in a paged result. endIndex is the zero-based index of the last item in
 * the page; the next page starts at endIndex + 1.
 */
@JsonModel
public class PagingInfo {
    private int endIndex;
    private int maxResults;
    private int totalItems;

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    /**
     * True when items remain after this page.
     */
    public boolean areMoreResults() {
        return endIndex + 1 < totalItems;
    }
}
