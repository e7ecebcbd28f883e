/*
 * Builds a loader for the current customer's promotions, fetched as a list from GET
 * /commerce/promos.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Promo;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class PromoManager {

    /**
     * The promotions running for the current customer.
     */
    public static Loader<List<Promo>> createPromosLoader(Context context) {
        ObjectListRequest<Promo, Promo.PromoList> req = ObjectListRequest.GET("/commerce/promos", Promo.class, Promo.PromoList.class);
        // The customer id is read once, when the loader is made; a later change of customer needs
        // a new loader.
        req.addQueryParam("cn", UserSessionManager.getCustomerId());
        return NovoLoader.loaderFor(context, req);
    }
}
