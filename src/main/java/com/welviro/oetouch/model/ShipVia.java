/*
 * Models a shipping method as an id, a description and a branch-override flag, read from JSON. The
 * flag is a primitive, so it reads false until something sets it.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A shipping method. Some let the order pick its own ship branch.
 */
@JsonModel
public class ShipVia {
    private String id;
    private String description;
    private boolean canOverrideShipBranch;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getCanOverrideShipBranch() {
        return canOverrideShipBranch;
    }

    public void setCanOverrideShipBranch(boolean canOverrideShipBranch) {
        this.canOverrideShipBranch = canOverrideShipBranch;
    }
}
