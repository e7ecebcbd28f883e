/*
 * Static helpers that turn app actions into SDK analytics events, each tagged with the current
 * customer. Every method first builds an AnalyticsCustomer from UserSessionManager's user and
 * selected customer. If either is missing, nothing is sent. Order submittals become
 * AnalyticsTransaction objects with one product per line that has a quantity and a product id. The
 * class shares its simple name with the SDK tracker, so SDK calls are fully qualified.
 */
package com.welviro.oetouch.analytics;

import android.content.Context;
import android.support.annotation.Nullable;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.analytics.AnalyticsCustomer;
import com.welviro.sdk.analytics.AnalyticsEvent;
import com.welviro.sdk.analytics.AnalyticsLoggedInEvent;
import com.welviro.sdk.analytics.AnalyticsProductViewed;
import com.welviro.sdk.analytics.AnalyticsSearchTerm;
import com.welviro.sdk.analytics.AnalyticsTransaction;
import com.welviro.sdk.util.StringUtils;

public abstract class AnalyticsTracker {

    public static void trackLogin(Context context) {
        AnalyticsCustomer customer = getAnalyticsCustomer();
        if(customer != null) {
            AnalyticsEvent event = new AnalyticsLoggedInEvent(customer);
            com.welviro.sdk.analytics.AnalyticsTracker.trackEvent(context, event);
        }
    }


    public static void trackSearch(String term, String searchType, int numResults, Context context) {
        AnalyticsCustomer customer = getAnalyticsCustomer();
        if(customer != null) {
            com.welviro.sdk.analytics.AnalyticsTracker.trackSearchTerm(context, new AnalyticsSearchTerm(term, searchType, numResults, customer));
        }
    }

    public static void trackTransaction(String orderId, OrderSubmittal submittal, Context context) {
        // A completed order is credited to the submittal's own customer id, while the branch stays
        // the submittal's home branch.
        AnalyticsTransaction transaction = buildTransaction(orderId, submittal, submittal.getCustomerId(), null);
        if(transaction != null) {
            com.welviro.sdk.analytics.AnalyticsTracker.trackTransaction(context, transaction);
        }
    }

    public static void trackTransactionForBranch(String orderId, OrderSubmittal submittal, String homeBranch, Context context) {
        // A pending order keeps the session customer's id but swaps in the given branch, and goes
        // to trackPendingOrder instead of trackTransaction.
        AnalyticsTransaction transaction = buildTransaction(orderId, submittal, null, homeBranch);
        if(transaction != null) {
            com.welviro.sdk.analytics.AnalyticsTracker.trackPendingOrder(context, transaction);
        }
    }

    @Nullable
    private static AnalyticsTransaction buildTransaction(String orderId, OrderSubmittal submittal, String customerId, String homeBranch) {
        AnalyticsCustomer customer = getAnalyticsCustomer();
        AnalyticsTransaction transaction = null;
        if(customer != null) {
            // The customer object is freshly built per call, so overriding its id affects only
            // this transaction. A null or empty id keeps the selected customer's id.
            if(!StringUtils.isNullOrEmpty(customerId)) {
                customer.setCustomerId(customerId);
            }
            String branch = submittal.getHomeBranch();
            if(!StringUtils.isNullOrEmpty(homeBranch))
                branch = homeBranch;
            // Assumes the submittal has a shipping address. Country and channel are fixed to "US"
            // and "mobile".
            transaction = new AnalyticsTransaction(orderId, customer, branch, submittal.getOrderTotal(), submittal.getShippingAddress().getLocality(), submittal.getShippingAddress().getRegion(), "US", "mobile");
            for(OrderLine line : submittal.getOrderLines()) {
                // Lines with zero quantity or no product id are skipped. The quantity is cast to
                // int before being added.
                if(line.getOrderQuantity() != 0 && !StringUtils.isNullOrEmpty(line.getProductId())) {
                    transaction.addProduct(line.getProductId(), line.getProductDescription(), "", (int)line.getOrderQuantity(), line.getUnitPrice());
                }
            }
        }

        return transaction;
    }

    public static void trackProductViewed(Product product, String viewSource, Context context) {
        AnalyticsCustomer customer = getAnalyticsCustomer();
        if(customer != null) {
            com.welviro.sdk.analytics.AnalyticsTracker.trackProductViewed(context, new AnalyticsProductViewed(product.getProductId(), product.getDescription(), viewSource, customer));
        }
    }

    public static void trackSaveToGroup(String groupName, int numSKUs, Context context) {
        AnalyticsCustomer customer = getAnalyticsCustomer();
        if(customer != null) {
            AnalyticsEvent event = new SaveToGroupEvent(groupName, numSKUs, customer);
            com.welviro.sdk.analytics.AnalyticsTracker.trackEvent(context, event);
        }
    }

    public static void trackDeleteCart(int numLines, double value, Context context) {
        AnalyticsCustomer customer = getAnalyticsCustomer();
        if(customer != null) {
            AnalyticsEvent event = new DeleteCartEvent(numLines,value,customer);
            com.welviro.sdk.analytics.AnalyticsTracker.trackEvent(context, event);
        }
    }

    @Nullable
    private static AnalyticsCustomer getAnalyticsCustomer() {
        // Both objects must be present: the id and name come from the selected customer, and the
        // branch comes from the user.
        User user = UserSessionManager.getUser();
        Customer selectedCustomer = UserSessionManager.getSelectedCustomer();
        if(user != null && selectedCustomer != null)
            return new AnalyticsCustomer(selectedCustomer.getCustomerId(), selectedCustomer.getName(), user.getHomeBranch());
        return null;
    }
}
