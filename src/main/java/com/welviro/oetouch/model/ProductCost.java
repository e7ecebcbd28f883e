/*
 * Groups a product's cost of goods sold and commission cost with the margin on each, as four boxed
 * values. Any of them may be null when not supplied, and none is computed from the others here.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Cost of goods sold and commission cost, each with its gross-profit margin.
 */
@JsonModel
public class ProductCost {
    private Double cogs;
    private Double comm;
    private Double cogsGP;
    private Double commGP;

    public Double getCogs() {
        return cogs;
    }

    public void setCogs(Double cogs) {
        this.cogs = cogs;
    }

    public Double getComm() {
        return comm;
    }

    public void setComm(Double comm) {
        this.comm = comm;
    }

    public Double getCogsGP() {
        return cogsGP;
    }

    public void setCogsGP(Double cogsGP) {
        this.cogsGP = cogsGP;
    }

    public Double getCommGP() {
        return commGP;
    }

    public void setCommGP(Double commGP) {
        this.commGP = commGP;
    }
}
