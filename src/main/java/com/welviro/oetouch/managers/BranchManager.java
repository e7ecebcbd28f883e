/*
 * Builds REST requests for the customer's branches and for one product's availability at each
 * branch. The availability request comes from one private builder, which both a loader and a
 * standalone task use, so both hit the same path.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.tasks.NovoTask;

import java.util.List;

/**
 * Branch lookups, always scoped to the customer returned by getCustomerId.
 */
public class BranchManager {

    public static Loader<List<Branch>> getBranchesLoader(Context context) {
        ObjectListRequest<Branch, Branch.BranchList> req =
                ObjectListRequest.GET("/sales/customers", Branch.class, Branch.BranchList.class)
                .appendPathComponent(UserSessionManager.getCustomerId())
                .appendPathComponent("branches");

        return NovoLoader.loaderFor(context, req);
    }

    public static Loader<List<BranchAvail>> getBranchAvailLoader(Context context, String productCode) {
        return NovoLoader.loaderFor(context, buildBranchAvailRequest(context, productCode));
    }

    /**
     * Use this for callers that run a one-off task outside a loader's lifecycle. The task is typed
     * on the BranchAvailList wrapper, not on a List, because it is the wrapper that the request
     * deserializes.
     */
    public static NovoTask getBranchAvailTask(Context context, String productCode) {
        return new NovoRestTask<BranchAvail.BranchAvailList>(buildBranchAvailRequest(context, productCode));
    }

    /**
     * The path is built segment by segment, so productCode "ABC" yields
     * /sales/customers/{customerId}/products/ABC/branchavail. The context parameter is not read
     * here.
     */
    private static ObjectListRequest<BranchAvail, BranchAvail.BranchAvailList> buildBranchAvailRequest(Context context, String productCode) {
        return ObjectListRequest.GET("/sales/customers", BranchAvail.class, BranchAvail.BranchAvailList.class)
                .appendPathComponent(UserSessionManager.getCustomerId())
                .appendPathComponent("products")
                .appendPathComponent(productCode)
                .appendPathComponent("branchavail");
    }

}
