/*
 * Carries a shipment's description and tracking URL as a JSON model that can also be passed as a
 * Parcelable.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

/**
 * One shipment of an order and the carrier page that tracks it.
 */
@JsonModel
public class ShipmentTrackingInfo extends JsonParcelable {
    /**
     * Android looks up this static CREATOR field to rebuild the object from a Parcel;
     * createCreator builds it for this class.
     */
    public static final Parcelable.Creator<ShipmentTrackingInfo> CREATOR =
            createCreator(ShipmentTrackingInfo.class);

    private String description;
    private String url;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
