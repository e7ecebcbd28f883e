/*
 * Builds an order submittal in the background from the session's customer and user, a stored order
 * read by OrderManager, and the cart rows, then caches it for the loader's callbacks.
 * buildSubmittal fills the header first and then the lines, and the lines share one OrderTally
 * that numbers them and sums their rounded amounts. A failed order load or cart read is kept in
 * loadError rather than thrown, so a submittal is still returned and callers check getError. Two
 * content observers, on the cart items URI and the OrderAddl URI, force a reload when either
 * changes.
 */
package com.welviro.oetouch.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.AuthorizedBuyer;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.oetouch.util.CartResultHelper;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoaderExtensions;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderSubmittalLoader extends android.support.v4.content.AsyncTaskLoader<OrderSubmittal> implements NovoLoaderExtensions {

    /**
     * The last submittal handed to deliverSubmittal, kept so that a restarted loader can show it
     * at once.
     */
    private OrderSubmittal submittal;
    /**
     * Set when the order load or the cart read fails, and cleared only in onReset.
     */
    private Exception loadError;
    /**
     * Created together in onStartLoading and unregistered together in onReset, so a null
     * primaryObserver means that neither observer is registered.
     */
    private Loader<OrderSubmittal>.ForceLoadContentObserver primaryObserver;
    private Loader<OrderSubmittal>.ForceLoadContentObserver secondaryObserver;

    public OrderSubmittalLoader(Context context) {
        super(context);
    }

    @Override
    public OrderSubmittal loadInBackground() {
        return buildSubmittal();
    }

    /**
     * Always returns a new submittal, even when a step failed.
     */
    public OrderSubmittal buildSubmittal() {
        OrderSubmittal orderSubmittal = new OrderSubmittal();

        fillHeader(orderSubmittal);
        fillOrderLines(orderSubmittal);

        return orderSubmittal;
    }

    @Override
    public void deliverResult(OrderSubmittal submittal) {
        deliverSubmittal(submittal);
    }

    /**
     * A result that arrives after a reset is dropped. While the loader is stopped, the result is
     * cached but not delivered, so onStartLoading can hand it over later.
     */
    public void deliverSubmittal(OrderSubmittal submittal) {
        if (isReset()) {
            return;
        }

        this.submittal = submittal;
        if (isStarted()) {
            super.deliverResult(submittal);
        }
    }

    @Override
    protected void onStartLoading() {
        if (submittal != null) {
            deliverSubmittal(submittal);
        }

        // Registers the observers only once in the loader's life. onStopLoading leaves them
        // registered, and without this check every restart would add another pair.
        if (primaryObserver == null) {
            primaryObserver = new ForceLoadContentObserver();
            secondaryObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(OetouchContract.CartItems.CONTENT_URI, false, primaryObserver);
            getContext().getContentResolver().registerContentObserver(OetouchContract.OrderAddl.contentUri, false, secondaryObserver);
        }

        // Reloads when an observed URI changed while the loader was stopped, or when nothing is
        // cached yet.
        if (takeContentChanged() || submittal == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels only the running task. The observers stay registered until reset.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops any pending load before the cache is dropped and the observers are removed.
        onStopLoading();

        submittal = null;
        loadError = null;

        if (primaryObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(primaryObserver);
            getContext().getContentResolver().unregisterContentObserver(secondaryObserver);
            primaryObserver = null;
            secondaryObserver = null;
        }
    }

    @Override
    public Exception getError() {
        return loadError;
    }

    /**
     * Sets defaults from the customer and the user, then lets OrderManager overlay the stored
     * order, then fills ship instructions and the buyer override only where the order left them
     * unset. It needs a selected customer and a user, since both are used directly. The first
     * valid ship via and the first valid status become the defaults.
     */
    private void fillHeader(OrderSubmittal submittal) {
        Customer customer = UserSessionManager.getSelectedCustomer();
        User user = UserSessionManager.getUser();

        submittal.setCustomerId(customer.getCustomerId());
        submittal.setHomeBranch(user.getHomeBranch());

        if (UserSessionManager.isCustomerLogin()) {
            submittal.setOrderByFirstName(user.getContactFirstName());
            submittal.setOrderByLastName(user.getContactLastName());
            submittal.setOrderByPhone(user.getPhone());
            submittal.setOrderByEmail(user.getEmail());
        }

        submittal.setShippingAddress(Address.parse(customer.getAddress()));
        submittal.setCustomerPo(user.getDefaultPO());
        submittal.setReleaseNumber(user.getDefaultRelease());
        submittal.setRequiredDate(defaultRequiredDate());

        List<ShipVia> shipVias = user.getValidShipVias();
        if (CollectionUtils.hasItems(shipVias)) {
            submittal.setShipVia(shipVias.get(0).getId());
        }

        List<String> validStatuses = user.getValidStatuses();
        if (CollectionUtils.hasItems(validStatuses)) {
            submittal.setOrderStatus(validStatuses.get(0));
        }

        // If this fails, the error is recorded and the defaults set above are kept.
        try {
            OrderManager.loadOrderIntoSubmittal(getContext(), submittal);
        }
        catch (Exception e) {
            loadError = e;
        }

        // Only a null value is replaced, so an empty string from the stored order is kept.
        if (submittal.getShipInstr() == null) {
            submittal.setShipInstr(user.getDefaultShipInstructions());
        }

        // The first authorized buyer becomes the override, using its contact id or else its buyer
        // name. Its phone and email replace any set earlier, such as those from a customer login.
        if (UserSessionManager.hasAuthorizedBuyers() && StringUtils.isNullOrEmpty(submittal.getOrderByOverride())) {
            List<AuthorizedBuyer> buyers = UserSessionManager.getUser().getAuthorizedBuyers();
            if (CollectionUtils.hasItems(buyers)) {
                AuthorizedBuyer buyer = buyers.get(0);
                submittal.setOrderByOverride(StringUtils.firstNonEmpty(buyer.getContactId(), buyer.getBuyer()));
                submittal.setOrderByPhone(buyer.getPhone());
                submittal.setOrderByEmail(buyer.getEmail());
            }
        }
    }

    /**
     * Each cart row becomes a line, followed directly by its children, which carry the parent's
     * line item id. For example, parent A with children A1 and A2, then parent B, give ids 1, 2, 3
     * and 4, with A1 and A2 pointing at "1". If the read fails partway, the lines built so far and
     * their total are still set.
     */
    private void fillOrderLines(OrderSubmittal submittal) {
        ContentResolver resolver = getContext().getContentResolver();

        OrderTally tally = new OrderTally();
        List<OrderLine> orderLines = new ArrayList<OrderLine>();

        try {
            List<CartManager.CartRow> cartRows = CartManager.readCartRows(resolver);
            if (CollectionUtils.hasItems(cartRows)) {
                // Add parent items
                for (CartManager.CartRow parent : cartRows) {
                    OrderLine parentOrderLine = toOrderLine(parent, null, tally);
                    orderLines.add(parentOrderLine);

                    if (CollectionUtils.hasItems(parent.children)) {
                        // Add parent's children
                        for (CartManager.CartRow child : parent.children) {
                            OrderLine childOrderLine = toOrderLine(child, parentOrderLine.getLineItemId(), tally);
                            orderLines.add(childOrderLine);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            loadError = e;
        }

        submittal.setOrderLines(orderLines);
        submittal.setOrderTotal(tally.getTotal());
    }

    private OrderLine toOrderLine(CartManager.CartRow cartRow, String parentLineItemId, OrderTally tally) {
        // Base units times the price of one (unitPrice is per pricePerQty), rounded to cents, half
        // up. Example: 2 × 6 × 1.2345 = 14.814, which becomes 14.81. The order total is the sum of
        // these rounded amounts.
        double rawAmount = cartRow.quantity * cartRow.uomQty * cartRow.price;
        double amount = (double) Math.round(rawAmount * 100.0) / 100.0;
        tally.addAmount(amount);

        OrderLine orderLine = new OrderLine();
        orderLine.setCartId(cartRow.cartItemId);
        // Ids come from the shared tally in call order, so a child always gets a higher id than
        // its parent.
        orderLine.setLineItemId(tally.nextLineItemId());
        orderLine.setThumbnailURL(cartRow.imageUrl);
        orderLine.setProductId(cartRow.productId);
        orderLine.setProductDescription(cartRow.productDescription);
        orderLine.setExtendedPrice(amount);
        orderLine.setOrderQuantity(cartRow.quantity);
        orderLine.setOrderUom(cartRow.uom);
        orderLine.setOrderUomQty(cartRow.uomQty);
        orderLine.setProductComment(cartRow.comment);
        orderLine.setAvailType(cartRow.availType);
        orderLine.setAvailComment(cartRow.availComment);
        orderLine.setCogsCost(cartRow.cogsCost);
        orderLine.setCommCost(cartRow.commCost);
        orderLine.setGpCogs(cartRow.cogsGp);
        orderLine.setGpComm(cartRow.commGp);
        orderLine.setParentLineItemId(parentLineItemId);

        // The override flag and unit price are set only for overridden rows. Other rows keep
        // OrderLine's own defaults for both.
        if (cartRow.priceOverridden) {
            orderLine.setPriceOverride(true);
            orderLine.setUnitPrice(cartRow.unitPrice);
        }

        return orderLine;
    }

    private static Date defaultRequiredDate() {
        User user = UserSessionManager.getUser();
        // Adds the user's required days to the current time, so the time of day is kept. One day
        // is used when there is no user, and it is also the fallback passed to toInt.
        int requiredDays = (user != null) ? CartResultHelper.toInt(user.getRequiredDays(), 1) : 1;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, requiredDays);
        return cal.getTime();
    }

    /**
     * There is no paging. The whole submittal comes from one load.
     */
    @Override
    public PagingInfo getPagingInfo() {
        return null;
    }

    @Override
    public boolean loadMoreResults() {
        return false;
    }

    /**
     * A new tally is made for each fillOrderLines call, so every load starts numbering at 1 and
     * the total at 0.
     */
    private static class OrderTally {
        private double total = 0;
        private int lineCounter = 1;

        public void addAmount(double amount) {
            total += amount;
        }

        public double getTotal() {
            return total;
        }

        public String nextLineItemId() {
            // Post-increment returns the current number and then advances it, giving "1", "2", "3"
            // and so on.
            return Integer.toString(lineCounter++);
        }
    };
}
