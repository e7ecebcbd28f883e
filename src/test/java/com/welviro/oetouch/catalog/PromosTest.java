/*
 * Opens Promotions from the home list and checks that running promotions are listed and the ended
 * one is not. It then opens one promotion and checks its products and the promoid request that
 * fetched them.
 */
package com.welviro.oetouch.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.welviro.oetouch.ui.ProductSearchPage;
import com.johnstonesupply.oetouch.R;

import java.util.Arrays;

import org.junit.Test;

/** The Promotions item lists the running promotions; one opens its products. */
public class PromosTest extends CatalogTest {

    @Test
    public void promoListsItsProducts() throws Exception {
        startAs("buyer", "buyer123");
        tapRow("Promotions");
        ListView promos = page().getView().findViewById(R.id.list_view);
        // Waiting on one promotion's name marks the list as loaded before the other checks run.
        waitUntil("promotions", () -> rowTexts(promos).contains("Refrigerant Pre-Season"));
        assertTrue(rowTexts(promos).contains("Spring Tune-Up Sale"));
        assertTrue(!rowTexts(promos).contains("Winter Furnace Event")); // ended
        // Tapping the promotion opens a product search page limited to it.
        tapRow("Refrigerant Pre-Season");

        ProductSearchPage page = (ProductSearchPage) page();
        ListView list = page.getView().findViewById(R.id.list_view);
        waitUntil("promo products", () -> !productIds(list).isEmpty());
        assertEquals(Arrays.asList("P2102", "P2101"), productIds(list));
        // The products come from the product search, with the promotion's id sent as promoid.
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/commerce/products?") && r.contains("promoid=PR2")));
    }
}
