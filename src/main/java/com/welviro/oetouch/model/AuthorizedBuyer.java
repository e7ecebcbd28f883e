/*
 * Stores one authorized buyer as four independent strings; each accessor only reads or writes its
 * field, so any of them may be null and callers picking between contactId and buyer must test for
 * null themselves.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A person the customer allows to place orders; orders name the contact id, else the buyer.
 */
@JsonModel
public class AuthorizedBuyer {
    private String buyer;
    private String contactId;
    private String phone;
    private String email;

    public String getBuyer() {
        return buyer;
    }

    public void setBuyer(String buyer) {
        this.buyer = buyer;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
