/*
 * As a buyer, opens the open orders list from the account page and checks its ids and the
 * request's ordertype. It then sorts the list by customer PO through the sort dialog. Next it
 * delivers a toolbar search as a new ACTION_SEARCH intent carrying the page's criteria and checks
 * the narrowed list. Finally it goes back to the account page, whose search looks through all
 * orders. MainActivity is built through an ActivityController because newIntent is needed to
 * deliver the search.
 */
package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.ui.AccountFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderSearchFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Account → order lists of one type, narrowed by a text search and sorted. */
public class OrderSearchTest extends OrderPages {

    @Test
    public void openOrdersListedSearchedAndSorted() throws Exception {
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        MainActivity main = controller.get();
        AccountFragment account = openAccount(main);

        // Action id 3 is the open orders row.
        clickRow(account, 3);   // Open
        OrderSearchFragment page = ordersShown(main);
        assertEquals("open orders of the customer", List.of("S100101", "S100102", "S100105"), orderIds(page));
        // ordertype=1 is how the request narrows to open orders.
        assertTrue(stub.requests().toString(), stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/sales/customers/C1000-01/orders?") && r.contains("ordertype=1")));

        // Sort by customer PO: PO-7760, PO-7781, WH-3391.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        idle();
        DialogFragment sort = (DialogFragment) page.getFragmentManager().findFragmentByTag("SEL_SORTBY");
        // Item 1 of the sort dialog is customer PO.
        shadowOf((AlertDialog) sort.getDialog()).clickOnItem(1);
        idle();
        assertEquals(List.of("S100102", "S100101", "S100105"), orderIds(page));

        // The list's toolbar search: the page leaves the query to the orders' searchable, and the
        // search view sends it there with the page's criteria.
        assertFalse(main.onSearchSubmitted("77"));
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).setClass(main, MainActivity.class)
                .putExtra(SearchManager.QUERY, "77")
                .putExtra(SearchManager.APP_DATA, page.getToolbarConfig().getListener().toBundle()));
        // The results open as a new page, so the wait requires the current view to differ from
        // page.
        waitUntil("narrowed list", () -> main.getNavigator().getCurrentView() != page && !orderIds(main.getNavigator().getCurrentView()).isEmpty());
        assertEquals("open orders with 77", List.of("S100101", "S100102"), orderIds(main.getNavigator().getCurrentView()));
        // The search request must keep ordertype=1 alongside the text.
        assertTrue(stub.requests().stream().anyMatch(r -> r.contains("ordertype=1") && r.contains("searchtext=77")));

        // The account page's toolbar search looks for the text in all orders.
        main.getNavigator().goBack();
        // Two back steps: from the results to the list, then to the account page.
        main.getNavigator().goBack();
        idle();
        // true: the account page handles the submitted text itself.
        assertTrue(main.onSearchSubmitted("7702"));
        waitUntil("orders found", () -> main.getNavigator().getCurrentView() instanceof OrderSearchFragment
                && !orderIds(main.getNavigator().getCurrentView()).isEmpty());
        // Only these two orders, across all order types, match 7702 in the stub's data.
        assertEquals(List.of("C100096", "I100090"), orderIds(main.getNavigator().getCurrentView()));
    }
}
