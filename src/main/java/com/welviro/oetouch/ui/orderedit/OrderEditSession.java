package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;

import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.util.StringUtils;

/**
 * The order release being edited in an OrderEditActivity. The pages change the working release in
 * memory; the original order is a separate copy kept as the baseline for change checks, and the
 * header overrides being edited stay pending until applyOverrides puts them on the working order.
 */
public class OrderEditSession {

    private OrderRelease orderRelease;
    private Order originalOrder;
    private OrderOverrides overrides;
    private boolean headerChanged;

    public OrderEditSession(OrderRelease release) {
        setOrderRelease(release);
    }

    public OrderRelease getOrderRelease() {
        return orderRelease;
    }

    /**
     * Starts over on this release: the baseline becomes a copy of its order and pending edits are
     * dropped.
     */
    public void setOrderRelease(OrderRelease release) {
        orderRelease = release;
        originalOrder = (release != null) ? copy(release.getOrder(), Order.class) : null;
        overrides = null;
        headerChanged = false;
    }

    public Order getOriginalOrder() {
        return originalOrder;
    }

    /**
     * New pending overrides holding the values in force: the order's own overrides where set,
     * otherwise the order's fields.
     */
    public OrderOverrides newOverrides() {
        Order order = orderRelease.getOrder();
        OrderOverrides current = order.getOrderOverrides();
        if (current == null) {
            current = new OrderOverrides();
        }
        overrides = new OrderOverrides();
        overrides.setCustomerPo(firstSet(current.getCustomerPo(), order.getCustomerPo()));
        overrides.setReleaseNumber(firstSet(current.getReleaseNumber(), order.getReleaseNumber()));
        overrides.setRequiredDate(current.getRequiredDate() != null ? current.getRequiredDate() : order.getRequestedDate());
        overrides.setOrderStatus(firstSet(current.getOrderStatus(), order.getOrderStatus()));
        overrides.setShipVia(firstSet(current.getShipVia(), order.getShipVia()));
        overrides.setShippingInstructions(firstSet(current.getShippingInstructions(), order.getShippingInstructions()));
        overrides.setInternalNotes(firstSet(current.getInternalNotes(), order.getInternalNotes()));
        return overrides;
    }

    /**
     * The pending overrides, made on first use.
     */
    public OrderOverrides getOverrides() {
        if (overrides == null) {
            newOverrides();
        }
        return overrides;
    }

    /**
     * The pending overrides become the working order's overrides.
     */
    public void applyOverrides() {
        if (overrides != null) {
            orderRelease.getOrder().setOrderOverrides(copy(overrides, OrderOverrides.class));
            headerChanged = true;
        }
    }

    public void discardChanges() {
        overrides = null;
    }

    /**
     * True once overrides were applied, so the header is to be saved.
     */
    public boolean isHeaderChanged() {
        return headerChanged;
    }

    public void saveState(Bundle state) {
        state.putParcelable("edit_release", orderRelease);
        state.putString("edit_original", toJson(originalOrder));
        state.putString("edit_overrides", toJson(overrides));
        state.putBoolean("edit_header_changed", headerChanged);
    }

    public static OrderEditSession restoreState(Bundle state) {
        OrderEditSession session = new OrderEditSession(state.<OrderRelease>getParcelable("edit_release"));
        session.originalOrder = fromJson(state.getString("edit_original"), Order.class);
        session.overrides = fromJson(state.getString("edit_overrides"), OrderOverrides.class);
        session.headerChanged = state.getBoolean("edit_header_changed");
        return session;
    }

    private static String firstSet(String override, String value) {
        return override != null ? override : value;
    }

    private static <T> T copy(T value, Class<T> type) {
        return fromJson(toJson(value), type);
    }

    private static String toJson(Object value) {
        try {
            return value != null ? NovoSdk.getObjectMapper().writeValueAsString(value) : null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Not JSON serializable", e);
        }
    }

    private static <T> T fromJson(String json, Class<T> type) {
        try {
            return !StringUtils.isNullOrEmpty(json) ? NovoSdk.getObjectMapper().readValue(json, type) : null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Not JSON deserializable", e);
        }
    }
}
