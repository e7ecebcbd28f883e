/*
 * Loads drill entries from /commerce/drills. When a parent drill is given, its id is appended as a
 * path segment; without one, the base path is requested. The session's customer id is always sent
 * as the "cn" query parameter.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Drill;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class DrillManager {

    public static Loader<List<Drill>> getDrillsLoader(Context context, Drill parentDrill) {
        ObjectListRequest<Drill, Drill.DrillList> req = ObjectListRequest.GET("/commerce/drills", Drill.class, Drill.DrillList.class);
        if (parentDrill != null) {
            req.appendPathComponent(parentDrill.getId());
        }
        req.addQueryParam("cn", UserSessionManager.getCustomerId());
        return NovoLoader.loaderFor(context, req);
    }

}
