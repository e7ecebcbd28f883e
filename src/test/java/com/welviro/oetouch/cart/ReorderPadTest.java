/*
 * Checks the reorder pad. It loads earlier purchases with a request carrying the reorderpad
 * include, and the sort dialog's second choice reloads them ordered by description. Quantities set
 * on the first three rows are then added in one step. The test also checks that a quantity raised
 * and lowered back to zero is left out, that the first product brings a required child line, and
 * that the pickers return to zero after the add.
 */
package com.welviro.oetouch.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.ReorderPadPage;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The reorder pad lists what was bought before; the picked quantities go to the cart. */
public class ReorderPadTest extends CartFlowTest {

    @Test
    public void sortedPadAddsOnlyTheChosenItems() throws Exception {
        start("buyer", "buyer123");
        ReorderPadPage pad = open(PageId.ReorderPad, ReorderPadPage.class);
        ListView list = pad.getView().findViewById(R.id.list_view);
        // More than two products are needed because the test sets pickers on rows 0, 1 and 2.
        waitUntil("previous purchases", () -> products(list).size() > 2);
        assertTrue(stub.requests().stream().anyMatch(r -> r.contains("include=avail,price,pack,reorderpad")));

        pad.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        idle();
        // The sort dialog is found by its fragment tag, so this string must match the tag the page
        // shows it under.
        DialogFragment sort = (DialogFragment) pad.getFragmentManager().findFragmentByTag("sorbty");
        shadowOf((AlertDialog) sort.getDialog()).clickOnItem(1);    // description, A to Z
        // The test waits for both the sortby=4 request and an ordered list, since seeing the
        // request alone does not mean the list has been redrawn.
        waitUntil("sorted", () -> stub.requests().stream().anyMatch(r -> r.contains("reorderpad") && r.contains("sortby=4"))
                && !products(list).isEmpty() && isSorted(products(list)));

        // The sorted order is captured before adding, so the cart rows can be matched to rows 0
        // and 1.
        List<Product> shown = products(list);
        click(laidOut(list).getChildAt(0).findViewById(R.id.qty_picker_plus));
        click(laidOut(list).getChildAt(0).findViewById(R.id.qty_picker_plus));
        click(laidOut(list).getChildAt(1).findViewById(R.id.qty_picker_plus));
        // A quantity set and taken back to 0 is not sent.
        click(laidOut(list).getChildAt(2).findViewById(R.id.qty_picker_plus));
        click(laidOut(list).getChildAt(2).findViewById(R.id.qty_picker_minus));
        pad.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_cart));

        waitUntil("added", () -> "2 items added to cart".equals(ShadowToast.getTextOfLatestToast()));
        List<CartRow> rows = CartManager.readCartRows(app().getContentResolver());
        // Only rows 0 and 1 end with a quantity above 0, hence two cart rows.
        assertEquals(2, rows.size());
        assertEquals(shown.get(0).getProductId(), rows.get(0).productId);
        assertEquals(2, rows.get(0).quantity);
        // The first one needs another product, which comes along as its own line.
        assertEquals("P1005", rows.get(0).children.get(0).productId);
        assertEquals(2, rows.get(0).children.get(0).quantity);
        // The item count is 3: the two lines plus the child line under the first one.
        assertEquals(3, CartManager.getCartItemCount());
        assertEquals(shown.get(1).getProductId(), rows.get(1).productId);
        assertEquals(1, rows.get(1).quantity);
        // Only the picker text before its first space is compared, so any text after the number is
        // ignored.
        assertEquals("pickers back at 0", "0", ((android.widget.TextView) laidOut(list).getChildAt(0).findViewById(R.id.qty_picker_value)).getText().toString().split(" ")[0]);
    }

    /**
     * Collects the list's Product entries in order, skipping any other kind of row.
     */
    private static List<Product> products(ListView list) {
        List<Product> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Product) out.add((Product) list.getItemAtPosition(i));
        }
        return out;
    }

    /**
     * Returns true when each description is no greater than the next, ignoring case. An empty or
     * one-item list counts as sorted.
     */
    private static boolean isSorted(List<Product> products) {
        for (int i = 1; i < products.size(); i++) {
            if (products.get(i - 1).getDescription().compareToIgnoreCase(products.get(i).getDescription()) > 0) return false;
        }
        return true;
    }
}
