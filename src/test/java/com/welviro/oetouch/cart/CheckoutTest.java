/*
 * Walks checkout from the cart through ship info and review to submission against the stub, in
 * four scenarios. A buyer places an order and then finds it through the account search by its PO.
 * An approval user's submit becomes a PUT to the approval endpoint, with no order POST. A
 * salesperson's chosen authorized buyer is still selected after going back from review. An emptied
 * required address field keeps the user on the address page until it is filled again. Each test
 * presses next on ship info only after the order status spinner has an adapter.
 */
package com.welviro.oetouch.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.AuthorizedBuyer;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.ui.CartPage;
import com.welviro.oetouch.ui.CheckoutAddressFragment;
import com.welviro.oetouch.ui.CheckoutReviewFragment;
import com.welviro.oetouch.ui.CheckoutShipInfoFragment;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout from the cart through ship info and review to the stub's order. */
public class CheckoutTest extends CartFlowTest {

    @Test
    public void submittedOrderIsConfirmedAndFoundBySearch() throws Exception {
        start("buyer", "buyer123");
        addToCart("P4302", 3, "EA");
        CartPage cart = open(PageId.Cart, CartPage.class);
        // $108.60 is 3 × $36.20.
        waitUntil("priced cart", () -> ((TextView) cart.getView().findViewById(R.id.cart_total_view)).getText().toString().contains("$108.60"));

        click(cart.getView().findViewById(R.id.checkout_btn));
        CheckoutShipInfoFragment shipInfo = showing(CheckoutShipInfoFragment.class);
        EditText po = shipInfo.getView().findViewById(R.id.po_input);
        // The order status spinner getting an adapter is the sign the pending order has loaded, so
        // the PO is typed only after that.
        waitUntil("order loaded", () -> shipInfo.getView().findViewById(R.id.order_stat_picker) != null
                && ((android.widget.Spinner) shipInfo.getView().findViewById(R.id.order_stat_picker)).getAdapter() != null);
        po.setText("PO-T9-1");
        click(shipInfo.getView().findViewById(R.id.next_btn));

        CheckoutReviewFragment review = showing(CheckoutReviewFragment.class);
        ListView lines = review.getView().findViewById(R.id.list_view);
        waitUntil("review lines", () -> texts(lines).toString().contains("Copper Tube"));
        click(review.getView().findViewById(R.id.submit_btn));

        OrderDetailFragment confirmation = showing(OrderDetailFragment.class);
        TextView oid = confirmation.getView().findViewById(R.id.oid_view);
        // The wait ends when the id field holds a value beginning with S, the form of the stub's
        // order ids.
        waitUntil("confirmed order", () -> oid.getText().toString().startsWith("S"));
        String orderId = oid.getText().toString();
        // The request line is method, path, then body. The space after "orders" rules out longer
        // paths under orders, and the body must hold the PO, the product and the quantity.
        assertTrue(stub.requests().toString(), stub.requests().stream().anyMatch(r ->
                r.startsWith("POST /innovo/api/sales/customers/C1000-01/orders ") && r.contains("\"customerPo\":\"PO-T9-1\"")
                        && r.contains("\"productId\":\"P4302\"") && r.contains("\"orderQuantity\":3")));
        assertEquals("PO-T9-1", ((TextView) confirmation.getView().findViewById(R.id.cust_po_view)).getText().toString());
        // Placing the order leaves the cart empty.
        assertEquals(0, com.welviro.oetouch.managers.CartManager.getCartItemCount());

        // The account page's search finds the new order by its PO.
        NavigationView drawer = main.findViewById(R.id.drawer_view);
        // Opens the account page through the drawer menu item, as a tap on it would.
        drawer.getMenu().performIdentifierAction(R.id.drawer_account, 0);
        idle();
        // On the account page a submitted search is handled and returns true.
        assertTrue(main.onSearchSubmitted("PO-T9-1"));
        waitUntil("order found", () -> orderIds().contains(orderId));
        // The PO is new, so the new order is the only match.
        assertEquals(List.of(orderId), orderIds());
    }

    /** A user under order approval sends the cart as an approval request instead of an order. */
    @Test
    public void approvalUserSubmitsAnApprovalRequest() throws Exception {
        start("chris", "chris123");
        addToCart("P4302", 2, "EA");
        CartPage cart = open(PageId.Cart, CartPage.class);
        // The checkout button being enabled is taken as the sign the cart is priced.
        waitUntil("priced cart", () -> cart.getView().findViewById(R.id.checkout_btn).isEnabled());
        click(cart.getView().findViewById(R.id.checkout_btn));
        CheckoutShipInfoFragment shipInfo = showing(CheckoutShipInfoFragment.class);
        waitUntil("order loaded", () -> ((android.widget.Spinner) shipInfo.getView().findViewById(R.id.order_stat_picker)).getAdapter() != null);
        click(shipInfo.getView().findViewById(R.id.next_btn));
        CheckoutReviewFragment review = showing(CheckoutReviewFragment.class);
        waitUntil("review lines", () -> texts(review.getView().findViewById(R.id.list_view)).toString().contains("Copper Tube"));
        click(review.getView().findViewById(R.id.submit_btn));

        // The toast is the only visible sign of an approval request, so the wait is on its exact
        // text.
        waitUntil("sent for approval", () -> "The order was sent for approval.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("PUT /innovo/api/approvals/orderapproval ") && r.contains("P4302")));
        // No order POST for the customer shows that the cart went only to approval.
        assertTrue(stub.requests().stream().noneMatch(r -> r.startsWith("POST /innovo/api/sales/customers/C1000-01/orders")));
        assertEquals(0, com.welviro.oetouch.managers.CartManager.getCartItemCount());
        // After the approval request the app returns to the home page.
        assertTrue(page() instanceof com.welviro.oetouch.ui.HomeFragment);
    }

    /** A salesperson's pick of an authorized buyer is still the one shown on coming back to ship info. */
    @Test
    public void pickedBuyerStaysOnReturn() throws Exception {
        // This test signs in with recallSession and startMain rather than start(), whose wait
        // needs a customer id before it returns; here the id comes from pickCustomer.
        recallSession("sales", "sales123");
        main = startMain();
        pickCustomer("C1000-01");
        addToCart("P4302", 1, "EA");
        CartPage cart = open(PageId.Cart, CartPage.class);
        waitUntil("priced cart", () -> cart.getView().findViewById(R.id.checkout_btn).isEnabled());
        click(cart.getView().findViewById(R.id.checkout_btn));
        CheckoutShipInfoFragment shipInfo = showing(CheckoutShipInfoFragment.class);
        Spinner buyers = shipInfo.getView().findViewById(R.id.cnt_name_spinner);
        // The stub offers two authorized buyers for this ship-to.
        waitUntil("buyers", () -> buyers.getAdapter() != null && buyers.getCount() == 2);
        buyers.setSelection(1);
        // setSelection only moves the position, so the listener is called directly to record the
        // pick as a user's choice would.
        buyers.getOnItemSelectedListener().onItemSelected(buyers, null, 1, 1);
        click(shipInfo.getView().findViewById(R.id.next_btn));
        showing(CheckoutReviewFragment.class);

        // Going back from review rebuilds ship info, and the pick has to survive that rebuild.
        main.onBackPressed();
        CheckoutShipInfoFragment again = showing(CheckoutShipInfoFragment.class);
        Spinner shown = again.getView().findViewById(R.id.cnt_name_spinner);
        waitUntil("buyers again", () -> shown.getAdapter() != null);
        // Position 1 is Chris Green.
        assertEquals("Chris Green", ((AuthorizedBuyer) shown.getSelectedItem()).getBuyer());
    }

    @Test
    public void emptiedRequiredAddressFieldStopsAtItsMessage() throws Exception {
        start("buyer", "buyer123");
        addToCart("P4302", 1, "EA");
        CartPage cart = open(PageId.Cart, CartPage.class);
        waitUntil("priced cart", () -> cart.getView().findViewById(R.id.checkout_btn).isEnabled());
        click(cart.getView().findViewById(R.id.checkout_btn));
        CheckoutShipInfoFragment shipInfo = showing(CheckoutShipInfoFragment.class);
        waitUntil("order loaded", () -> ((android.widget.Spinner) shipInfo.getView().findViewById(R.id.order_stat_picker)).getAdapter() != null);
        click(shipInfo.getView().findViewById(R.id.next_btn));
        CheckoutReviewFragment review = showing(CheckoutReviewFragment.class);
        ListView rows = review.getView().findViewById(R.id.list_view);
        waitUntil("review lines", () -> texts(rows).toString().contains("Copper Tube"));
        // Rows are matched by item id rather than position, so the click finds the ship-to row
        // wherever the review places it.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemIdAtPosition(i) == 1) rows.performItemClick(null, i, 1);   // the ship-to row
        }
        CheckoutAddressFragment address = showing(CheckoutAddressFragment.class);
        EditText city = address.getView().findViewById(R.id.city_input);
        // The test waits until the address has loaded, so clearing the city removes a real value.
        waitUntil("address filled", () -> city.getText().length() > 0);

        city.setText("");
        // Back is the way off the address page, and with a required field empty the page stays
        // put.
        main.onBackPressed();
        idle();
        // The identity check shows it is the same address page still showing, not a new one.
        assertTrue("still on the address page", page() == address);
        assertEquals("Please fill in all required fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("City is required", String.valueOf(city.getError()));

        // The dialog is dismissed before the retry, so the second back press is not blocked by it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        city.setText("Peoria");
        main.onBackPressed();
        showing(CheckoutReviewFragment.class);
        // The review shows the edited city, so the address change was kept.
        waitUntil("new city on review", () -> texts(page().getView()).toString().contains("Peoria"));
    }

    private List<String> orderIds() {
        List<String> ids = new ArrayList<>();
        // Returns an empty list instead of failing while the search page is not up yet, so a
        // caller's waitUntil can keep polling.
        if (!(page() instanceof OrderSearchFragment) || page().getView() == null) return ids;
        ListView list = page().getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // Only Order items are collected; items of any other type are skipped.
            if (o instanceof Order) ids.add(((Order) o).getOrderId());
        }
        return ids;
    }
}
