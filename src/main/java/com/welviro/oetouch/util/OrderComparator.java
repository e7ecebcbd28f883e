/*
 * Orders Order objects by one field fixed at construction. Customer PO and release id compare as
 * text, ignoring case, in ascending order. Order and ship dates run newest first, and totals
 * ascend through Double.compare. Any null text or date sorts after the non-null values; the null
 * check runs before the date reversal, so nulls stay last in both directions.
 */
package com.welviro.oetouch.util;

import com.welviro.oetouch.model.Order;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts order search results by the field the user picked. Dates sort newest first, the other
 * fields ascending; missing values go last.
 */
public class OrderComparator implements Comparator<Order> {

    /**
     * index is the position of the field's label in the ord_search_sortbys array.
     */
    public enum OrderSortField {
        /**
         * The index values, not ordinal(), tie each constant to its label. Reordering constants
         * leaves the labels intact, but changing an index moves the label it points to.
         */
        OrderNumber(0),
        CustPO(1),
        OrderDate(2),
        ShipDate(3),
        Total(4);

        private final int index;

        OrderSortField(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Must not be null: switching on a null enum throws NullPointerException in compare.
     */
    private final OrderSortField field;

    public OrderComparator(OrderSortField field) {
        this.field = field;
    }

    @Override
    public int compare(Order a, Order b) {
        switch (field) {
            case CustPO:
                return compareText(a.getCustomerPo(), b.getCustomerPo());
            case OrderDate:
                return compareDatesNewestFirst(a.getOrderDate(), b.getOrderDate());
            case ShipDate:
                return compareDatesNewestFirst(a.getShipDate(), b.getShipDate());
            case Total:
                return Double.compare(a.getTotal(), b.getTotal());
            case OrderNumber:
            // OrderNumber shares the default branch, so a constant added without its own case
            // sorts by release id.
            default:
                return compareText(a.getOrderReleaseId(), b.getOrderReleaseId());
        }
    }

    private static int compareText(String a, String b) {
        // Worked cases: a=null, b="X" gives 1, so a goes after b. a="X", b=null gives -1. Both
        // null gives 0 and keeps the pair's order.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareToIgnoreCase(b);
    }

    private static int compareDatesNewestFirst(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        // The arguments are swapped so the later date comes first. Nulls were already placed last
        // above, so the reversal does not move them.
        return b.compareTo(a);
    }
}
