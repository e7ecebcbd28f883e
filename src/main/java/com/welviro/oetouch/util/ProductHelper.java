package com.welviro.oetouch.util;

import android.content.Context;
import android.util.Pair;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.util.StringUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Date;

/**
 * Product display texts (price, availability, shipping) and the quantity arithmetic shared by the
 * cart, the search pages and the detail page.
 */
public final class ProductHelper {

    private ProductHelper() {
    }

    /**
     * The quantity and unit a product is ordered in by default: its sell pack in the sell pack's
     * unit when the product's unit table has that unit, otherwise one of the table's sales unit.
     */
    public static Pair<Integer, String> sellPackPair(int sellPackQty, String sellPackUOM, ProductUOMTable uomTable) {
        int qty = Math.max(1, sellPackQty);
        if (uomTable == null || uomTable.findUom(sellPackUOM) != null) {
            return Pair.create(qty, sellPackUOM);
        }
        return Pair.create(1, uomTable.getUomForType(ProductUOMTable.DefaultType.Sales).getUom());
    }

    /**
     * Line amount of quantity units of unitsPerCase base units each at the base-unit price,
     * rounded to cents: 3 × 12 × 1.2345 = 44.442 gives 44.44.
     */
    public static double extendedPrice(int quantity, int unitsPerCase, double price) {
        return Math.round(quantity * unitsPerCase * price * 100.0) / 100.0;
    }

    /**
     * A custom message is shown as it is. Otherwise a positive quantity gives "12 ea", no stock with
     * a date gives the expected date, and no stock without one "Out of stock". A negative quantity
     * (no stock information) gives an empty string.
     */
    public static String formatAvailability(int quantity, String uom, Date availDate, String customMessage, Context context) {
        if (!StringUtils.isNullOrEmpty(customMessage)) {
            return customMessage;
        }
        if (quantity > 0) {
            return context.getString(R.string.fmt_avail_qty, DateFormatter.formatInteger(quantity), StringUtils.emptyIfNull(uom));
        }
        if (availDate != null) {
            return context.getString(R.string.fmt_avail_expected, DateFormatter.formatDate(availDate));
        }
        return quantity == 0 ? context.getString(R.string.fmt_avail_none) : "";
    }

    /**
     * The availability text of a product: its nonstock message when it has one, otherwise its
     * quantity in its lowest unit. Empty when the product carries no availability.
     */
    public static String getAvailabilityText(Product product, Context context) {
        if (product == null) return "";
        if (hasCustomAvailability(product)) {
            return product.getNonstockMessage();
        }
        ProductAvailability availability = product.getAvailability();
        if (availability == null) return "";
        String uom = product.getUomTable() != null ? product.getUomTable().getLowestUom().getUom() : null;
        return formatAvailability(availability.getQuantity(), uom, null, null, context);
    }

    /**
     * Nonstock products show their own message instead of a stock quantity.
     */
    public static boolean hasCustomAvailability(Product product) {
        return product != null && !StringUtils.isNullOrEmpty(product.getNonstockMessage());
    }

    /**
     * A custom availability message that gives a phone number asks the user to call; without one,
     * the branch stock can be looked up instead.
     */
    public static boolean allowsBranchLookup(Product product) {
        return product != null && StringUtils.findPhoneNumber(product.getNonstockMessage()) == null;
    }

    public static boolean isAvailable(int quantity) {
        return quantity > 0;
    }

    public static boolean isAvailable(ProductAvailability availability) {
        return availability != null && isAvailable(availability.getQuantity());
    }

    /**
     * Quantities without stock are shown as plain text, not after the availability label.
     */
    public static boolean isPlainQuantity(int quantity) {
        return quantity <= 0;
    }

    public static String getPriceText(Product product, Context context, int labelRes, int hiddenRes) {
        ProductPrice price = product != null ? product.getPrice() : null;
        return price == null
                ? context.getString(hiddenRes)
                : formatUnitPrice(price.getPrice(), price.getUom(), context, labelRes, hiddenRes);
    }

    public static String getListPriceText(Product product, Context context, int labelRes, int hiddenRes) {
        ProductPrice price = product != null ? product.getPrice() : null;
        return price == null
                ? context.getString(hiddenRes)
                : formatUnitPrice(price.getListPrice(), price.getUom(), context, labelRes, hiddenRes);
    }

    /**
     * "$12.50 / cs", put into labelRes when it is not 0. A missing or zero price gives the
     * hiddenRes text.
     */
    public static String formatUnitPrice(Double price, String uom, Context context, int labelRes, int hiddenRes) {
        if (price == null || price == 0) {
            return context.getString(hiddenRes);
        }
        String value = StringUtils.isNullOrEmpty(uom)
                ? DateFormatter.formatUnitPrice(price)
                : context.getString(R.string.fmt_price_per_uom, DateFormatter.formatUnitPrice(price), uom);
        return labelRes != 0 ? context.getString(labelRes, value) : value;
    }

    /**
     * For a product in stock, the branch orders ship from (the user's default branch); empty
     * otherwise.
     */
    public static String getShippingText(Product product) {
        User user = UserSessionManager.getUser();
        AuthBranch branch = user != null ? user.getDefaultBranch() : null;
        if (product == null || !isAvailable(product.getAvailability()) || branch == null
                || StringUtils.isNullOrEmpty(branch.getName())) {
            return "";
        }
        return String.format("Ships from %s", branch.getName());
    }
}
