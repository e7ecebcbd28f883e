/*
 * Holds one approval record and, in ApprovalList, the wrapper a list response maps into; generic
 * list code reads the approvals through getItems.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One order approval. The time is shown as the server sends it.
 */
@JsonModel
public class Approval {
    private String approvalId;
    /**
     * The day is kept as a Date and the time apart as text; nothing here joins the two.
     */
    private Date date;
    private String time;
    private String denyReason;

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDenyReason() {
        return denyReason;
    }

    public void setDenyReason(String denyReason) {
        this.denyReason = denyReason;
    }

    @JsonModel
    public static class ApprovalList implements ItemsWrapper<Approval> {
        private List<Approval> approvals;

        public List<Approval> getApprovals() {
            return approvals;
        }

        public void setApprovals(List<Approval> approvals) {
            this.approvals = approvals;
        }

        @Override
        @JsonIgnore
        public List<Approval> getItems() {
            return approvals;
        }
    }
}
