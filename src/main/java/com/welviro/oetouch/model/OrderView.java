package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

/**
 * A named way of showing cart prices. Two views are equal when name and type match, so a copy restored
 * from a Bundle still matches.
 */
@JsonModel
public class OrderView extends JsonParcelable {
    public static final Parcelable.Creator<OrderView> CREATOR = createCreator(OrderView.class);

    /**
     * The price columns a cart line shows: extended price, price with COGS margin, price with
     * commission margin, or price with formula.
     */
    public enum ViewType {
        ExtPrc,
        PrcCogsGp,
        PrcCommGp,
        PrcFormula
    }

    private String viewName;
    private ViewType viewType;

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderView)) {
            return false;
        }
        OrderView other = (OrderView) o;
        return viewType == other.viewType
                && (viewName == null ? other.viewName == null : viewName.equals(other.viewName));
    }

    @Override
    public int hashCode() {
        return (viewName == null ? 0 : viewName.hashCode()) * 31
                + (viewType == null ? 0 : viewType.hashCode());
    }
}
