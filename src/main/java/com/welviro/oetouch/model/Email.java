/*
 * Holds one e-mail address with an optional type; the one-argument constructor sets only the
 * address and leaves type null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class Email {
    private String address;
    private String type;

    public Email() {
    }

    public Email(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
