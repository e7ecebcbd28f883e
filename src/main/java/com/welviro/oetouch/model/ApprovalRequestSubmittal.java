package com.welviro.oetouch.model;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.util.JsonModel;

/**
 * An order sent for approval instead of being placed. It carries the same fields as the order.
 */
@JsonModel
public class ApprovalRequestSubmittal extends OrderSubmittal {

    public static ApprovalRequestSubmittal fromSubmittal(OrderSubmittal submittal) {
        return NovoSdk.getObjectMapper().convertValue(submittal, ApprovalRequestSubmittal.class);
    }
}
