/*
 * Taps Shop, Supplies and then Filters. It checks that the leaf opens a product search page
 * showing the text Filters and listing the three filter products in order, after a drill lookup
 * and a product search by drill.
 */
package com.welviro.oetouch.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.welviro.oetouch.ui.ProductSearchPage;
import com.johnstonesupply.oetouch.R;

import java.util.Arrays;

import org.junit.Test;

/** Shop walks the drill tree level by level; a leaf lists its products. */
public class ShopTest extends CatalogTest {

    @Test
    public void drillLeafListsItsProducts() throws Exception {
        startAs("buyer", "buyer123");
        tapRow("Shop");
        tapRow("Supplies");
        tapRow("Filters");

        ProductSearchPage page = (ProductSearchPage) page();
        ListView list = page.getView().findViewById(R.id.list_view);
        waitUntil("drill products", () -> !productIds(list).isEmpty());
        assertEquals(Arrays.asList("P4101", "P4102", "P4103"), productIds(list));
        assertTrue(texts(page.getView()).contains("Filters"));
        // Both the drill lookup and the product search by drill=D41 must be among the recorded
        // requests.
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/commerce/drills/D4?")));
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/commerce/products?") && r.contains("drill=D41")));
    }
}
