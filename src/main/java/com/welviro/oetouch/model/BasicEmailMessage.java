package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Request body that e-mails an order to an address with a message.
 */
@JsonModel
public class BasicEmailMessage {
    private String emailAddress;
    private String message;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
