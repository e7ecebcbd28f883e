package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A subscriber of the platform, as /subscribers returns it for a domain.
 */
@JsonModel
public class Subscriber {
    private String subscriberId;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }
}
