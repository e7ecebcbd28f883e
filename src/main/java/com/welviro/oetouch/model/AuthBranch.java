package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A branch the user may ship from. User.getDefaultBranch picks the first one flagged as default.
 */
@JsonModel
public class AuthBranch {
    private String id;
    private String name;
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
