/*
 * Drives the quick pad end to end. Each search opens the results page, and tapping a product
 * returns to the pad with that product listed. Two taps on the tube row's plus raise its quantity,
 * and the add-to-cart menu item moves the whole list into the cart. ProductCart is cleared first
 * so that no earlier lines sit on the pad. The test then checks the toast, the stored cart rows,
 * and that the pad's list is emptied.
 */
package com.welviro.oetouch.cart;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.ProductCart;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.QuickPadPage;
import com.welviro.oetouch.ui.QuickPadSearchPage;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Products found from the quick pad go on its list, get quantities, and all go to the cart. */
public class QuickPadTest extends CartFlowTest {

    @Test
    public void quickPadAddsItsListToTheCart() throws Exception {
        ProductCart.clear();
        start("buyer", "buyer123");
        QuickPadPage pad = open(PageId.QuickPad, QuickPadPage.class);
        pick(pad, "copper tube", "P4302");
        // The pad is looked up again after each pick, because pick leaves the results page and
        // returns to it.
        pad = showing(QuickPadPage.class);
        pick(pad, "elbow", "P4303");
        pad = showing(QuickPadPage.class);

        ListView list = pad.getView().findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        View tube = laidOut(list).getChildAt(1);      // newest first
        // Two plus taps on the tube row give the quantity 2 that the first cart row must hold.
        click(tube.findViewById(R.id.qty_picker_plus));
        click(tube.findViewById(R.id.qty_picker_plus));

        pad.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_cart));
        // The pad and the cart change after the menu action, so the test waits until ProductCart
        // is empty and the cart counts both lines.
        waitUntil("added to cart", () -> ProductCart.getCount() == 0 && CartManager.getCartItemCount() == 2);
        assertEquals("2 items added to cart", ShadowToast.getTextOfLatestToast());
        List<CartRow> rows = CartManager.readCartRows(app().getContentResolver());
        // Cart rows follow the order the products were picked: tube, then elbow. This is the
        // reverse of the pad's newest-first list.
        assertEquals("P4302", rows.get(0).productId);
        assertEquals(2, rows.get(0).quantity);
        assertEquals("EA", rows.get(0).uom);
        assertEquals("P4303", rows.get(1).productId);
        // Only the product of quantity and unit quantity is checked, so 1 × 25 and 25 × 1 both
        // pass.
        assertEquals("the elbow's sell pack of 25", 25, rows.get(1).quantity * rows.get(1).uomQty);
        // Once its lines are in the cart, the pad shows an empty list.
        assertEquals(0, list.getCount());
    }

    /** Searches from the quick pad and taps the product among the results. */
    private void pick(QuickPadPage pad, String text, String productId) {
        EditText search = pad.getView().findViewById(R.id.search_text_input);
        search.setText(text);
        // Firing the search IME action on the field is what opens QuickPadSearchPage.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        QuickPadSearchPage results = showing(QuickPadSearchPage.class);
        ListView list = results.getView().findViewById(R.id.list_view);
        waitUntil("results", () -> list.getCount() > 0);
        // Only Product entries are compared, so rows of any other kind in the results are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof Product && productId.equals(((Product) o).getProductId())) {
                // No view is passed; the position and its item id identify the product tapped.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Reached only when no Product in the results has the wanted id.
        throw new AssertionError("no " + productId + " found for " + text);
    }
}
