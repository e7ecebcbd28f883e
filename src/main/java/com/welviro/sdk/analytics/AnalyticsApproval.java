/*
 * A plain model that pairs an approval id with the transaction an order would become and that
 * order's approval status. Every field has a getter and setter, and none checks its value.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * An order waiting for approval: the transaction it would become and its approval status.
 */
@JsonModel
public class AnalyticsApproval {

    private String approvalId;
    private AnalyticsTransaction transaction;
    /**
     * A free-form string. This class defines no allowed set of values.
     */
    private String status;

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public AnalyticsTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(AnalyticsTransaction transaction) {
        this.transaction = transaction;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
