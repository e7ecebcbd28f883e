/*
 * Builds a loader that fetches an accounts-receivable summary for the session's customer. The
 * request goes to /ar/customers/{customerId}/summary and carries the account type's numeric code
 * and the formatted as-of date as query parameters. NovoLoader then wraps the request for the
 * support loader framework.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectRequest;

import java.util.Date;

public class ArInquiryLoaders {

    public enum ArAccountType {

        ShipTo(1),
        BillTo(2);
        private int code;

        ArAccountType(int code) {
            this.code = code;
        }

        /**
         * Returns the code as a decimal string, so BillTo gives "2". This is the value sent as
         * customerType here and as arCustType by OrderManager.
         */
        public String getCode() {
            return Integer.toString(code);
        }
    }

    public static Loader<ARSummary> getSummaryLoader(Context context, ArAccountType accountType, Date asOfDate) {
        ObjectRequest<ARSummary> req = ObjectRequest.GET("/ar/customers", ARSummary.class)
                .appendPathComponent(UserSessionManager.getCustomerId())
                .appendPathComponent("summary")
                .addQueryParam("customerType", accountType.getCode())
                .addQueryParam("asOfDate", DateFormatter.format(asOfDate));

        return NovoLoader.loaderFor(context, req);
    }

}
