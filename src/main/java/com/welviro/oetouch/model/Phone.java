/*
 * Holds one phone number and an optional type label; the one-argument constructor sets only the
 * number, and the no-argument one leaves both fields null.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class Phone {
    private String number;
    private String type;

    public Phone() {
    }

    public Phone(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
