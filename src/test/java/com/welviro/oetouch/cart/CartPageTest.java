/*
 * Drives the cart page against the stub's prices. The first test adds nine copper tubes, uses the
 * quantity up button in edit mode and waits for the subtotal to reach the 10-unit price. The
 * second test puts a note on one of two lines and checks that only that line's toggle and stored
 * comment change. The row helpers lay the RecyclerView out at phone size first, because its rows
 * exist as children only after a layout pass.
 */
package com.welviro.oetouch.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.CartPage;
import com.welviro.oetouch.ui.CommentEditFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The cart page shows the stub's prices, and a quantity change reprices the line. */
public class CartPageTest extends CartFlowTest {

    @Test
    public void quantityChangeShowsRepricedLineAndTotal() throws Exception {
        start("buyer", "buyer123");
        addToCart("P4302", 9, "EA");   // copper tube: $36.20 each, $34.40 from 10

        CartPage cart = open(PageId.Cart, CartPage.class);
        TextView total = cart.getView().findViewById(R.id.cart_total_view);
        // 9 × $36.20 = $325.80. The wait is on the exact text, so it passes only once the stub's
        // price is shown.
        waitUntil("priced cart", () -> "Subtotal: $325.80".equals(total.getText().toString()));

        // Selecting the edit menu item first puts the page in the mode the quantity buttons are
        // used from.
        cart.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        RecyclerView list = cart.getView().findViewById(R.id.list_view);
        View row = firstRow(list);
        // One step up takes the line from 9 to 10, which crosses the price break.
        click(row.findViewById(R.id.qty_up_btn));

        // 10 × $34.40 = $344.00. At the old price the subtotal would have been 10 × $36.20 =
        // $362.00, so this value shows the break price came back from the reprice.
        waitUntil("repriced cart", () -> "Subtotal: $344.00".equals(total.getText().toString()));
        assertTrue(stub.requests().toString(), stub.requests().stream()
                .anyMatch(r -> r.startsWith("POST /innovo/api/sales/customers/C1000-01/cart/reprice") && r.contains("\"quantity\":10")));
        // The layout pass is redone and child 0 is read again, so the checks below see the row as
        // it is bound now.
        row = firstRow(list);
        assertEquals("10", ((TextView) row.findViewById(R.id.qty_input)).getText().toString());
        assertEquals("Ext: $344.00", ((TextView) row.findViewById(R.id.ext_price_view)).getText().toString());
        // The title counts cart lines, one here, not the quantity of 10.
        assertEquals("Cart (1)", main.getSupportActionBar().getTitle().toString());
    }

    /** The note button of a line opens its comment; the saved text stays on that line only. */
    @Test
    public void lineCommentIsKeptOnItsLine() throws Exception {
        start("buyer", "buyer123");
        addToCart("P4303", 1, "BG");
        addToCart("P4302", 1, "EA");
        CartPage cart = open(PageId.Cart, CartPage.class);
        TextView total = cart.getView().findViewById(R.id.cart_total_view);
        // One bag of 25 elbows at $0.89 is $22.25, and one tube at $36.20 brings the total to
        // $58.45.
        waitUntil("priced cart", () -> "Subtotal: $58.45".equals(total.getText().toString()));

        // Rows are found by description rather than position, so these steps do not depend on the
        // order of the lines.
        click(row(cart, "Copper Tube").findViewById(R.id.note_button));
        CommentEditFragment comment = showing(CommentEditFragment.class);
        ((EditText) comment.getView().findViewById(R.id.cmt_input)).setText("Cut to 5 ft");
        // Selecting menu_done saves the text and returns to the cart page.
        comment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));

        CartPage back = showing(CartPage.class);
        // The checked state of the note ToggleButton marks a line that has a comment. Waiting on
        // it covers the time the save takes to finish.
        waitUntil("comment marked", () -> ((ToggleButton) row(back, "Copper Tube").findViewById(R.id.note_button)).isChecked());
        assertFalse(((ToggleButton) row(back, "Copper Elbow").findViewById(R.id.note_button)).isChecked());
        // The stored rows are checked as well: only P4302 holds the comment, and every other
        // line's comment stays null.
        for (CartManager.CartRow line : CartManager.readCartRows(app().getContentResolver())) {
            assertEquals(line.productId, "P4302".equals(line.productId) ? "Cut to 5 ft" : null, line.comment);
        }

        // Opened again, the line's editor holds the saved text.
        click(row(back, "Copper Tube").findViewById(R.id.note_button));
        comment = showing(CommentEditFragment.class);
        assertEquals("Cut to 5 ft", ((EditText) comment.getView().findViewById(R.id.cmt_input)).getText().toString());
    }

    private static View row(CartPage cart, String description) {
        RecyclerView list = cart.getView().findViewById(R.id.list_view);
        // This call is made for its layout pass, so the children exist before the loop; it also
        // fails at once on an empty cart.
        firstRow(list);
        // Only laid-out children are searched, so a row below the 1920-pixel screen would not be
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView d = list.getChildAt(i).findViewById(R.id.prod_desc_view);
            // startsWith lets the description carry more text after the given name.
            if (d != null && d.getText().toString().startsWith(description)) return list.getChildAt(i);
        }
        throw new AssertionError("no cart row " + description + " in " + texts(list));
    }

    private static View firstRow(RecyclerView list) {
        laidOut(list);
        assertTrue("cart rows", list.getChildCount() > 0);
        return list.getChildAt(0);
    }
}
