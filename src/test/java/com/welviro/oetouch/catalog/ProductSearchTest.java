/*
 * Checks the toolbar search for thermostat. The results arrive ordered by description, after a
 * request carrying search=thermostat. The sort dialog's price high-to-low option then reorders the
 * same three products. A second case checks that a one-letter query shows the narrowing message
 * and no products.
 */
package com.welviro.oetouch.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.welviro.oetouch.ui.ProductSearchPage;
import com.welviro.oetouch.ui.dialogs.OptionListDialog;
import com.johnstonesupply.oetouch.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** A toolbar search lists the matching products only; a sort choice reorders them. */
public class ProductSearchTest extends CatalogTest {

    @Test
    public void searchFindsMatchesAndSortReorders() throws Exception {
        startAs("buyer", "buyer123");
        ListView list = search("thermostat");
        ProductSearchPage page = (ProductSearchPage) page();
        assertEquals(Arrays.asList("P3003", "P3001", "P3002"), productIds(list)); // by description
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/commerce/products?") && r.contains("search=thermostat")));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        idle();
        // The sort dialog is found by its fragment tag.
        OptionListDialog sort = (OptionListDialog) page.getFragmentManager().findFragmentByTag("sort-by");
        ListView options = ((AlertDialog) sort.getDialog()).getListView();
        assertEquals("Price (high to low)", options.getItemAtPosition(3));
        // Position 3 is the option whose label was just checked; the item id passed is also 3.
        options.performItemClick(options.getChildAt(3), 3, 3);
        // Once the new order arrives, the list changes to P3002, P3001, P3003.
        waitUntil("sorted by price", () -> productIds(list).equals(Arrays.asList("P3002", "P3001", "P3003")));
    }

    @Test
    public void overBroadSearchShowsTheNarrowingMessage() throws Exception {
        startAs("buyer", "buyer123");
        ListView list = search("e");
        // An over-broad query yields no Product rows, only the message.
        assertTrue(productIds(list).isEmpty());
        String shown = texts(page().getView()).toString();
        // Only the end of the message is matched, leaving out the count of matching products
        // before it.
        assertTrue(shown, shown.contains("products match \"e\". Please narrow your search."));
    }
}
