/*
 * Exercises CartManager and the order loader directly, without the cart page, signed in as the
 * buyer before each test. Tests add lines, run the reprice task and read the stored rows back,
 * then check prices against the stub's price breaks. The request log shows which base-unit
 * quantities were sent for pricing. The last test turns the cart into an OrderSubmittal, saves
 * edited checkout fields and loads the order again to see the lines and the fields joined.
 */
package com.welviro.oetouch.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welviro.oetouch.loaders.OrderSubmittalLoader;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** The cart rules as the pages use them: CartManager's lines and reprices, and the order built from them. */
public class CartRulesTest extends CartFlowTest {

    @Before
    public void signIn() throws Exception {
        start("buyer", "buyer123");
    }

    /**
     * Reads the stored cart lines through the content resolver, the same source the pages read
     * from.
     */
    private List<CartRow> rows() {
        return CartManager.readCartRows(app().getContentResolver());
    }

    /**
     * Matches any reprice request that holds the given text anywhere, for example "quantity":50.
     * It does not tie that quantity to one product.
     */
    private boolean repricedWith(String quantity) {
        return stub.requests().stream().anyMatch(r -> r.contains("/cart/reprice") && r.contains(quantity));
    }

    /** The same product added twice stays two lines, each priced for its own quantity. */
    @Test
    public void sameProductTwiceKeepsTwoLinesPricedApart() throws Exception {
        addToCart("P4302", 6, "EA");
        addToCart("P4302", 6, "EA");
        // Each add makes its own line; a merged line of 6 + 6 = 12 would have reached the break at
        // 10.
        run(CartManager.refreshPricesTask(false));

        List<CartRow> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(2, CartManager.getCartItemCount());
        for (CartRow row : rows) {
            assertEquals("P4302", row.productId);
            assertEquals(6, row.quantity);
            // $36.20 rather than $34.40 shows that each line is priced at its own 6, not at the
            // product's total of 12.
            assertEquals("break at 10 is per line", 36.20, row.price, 0.001);
        }
    }

    /** Quantities go to the stub in base units; a unit of 25 reaches the 250 break at 10 bags. */
    @Test
    public void unitSizeConvertsQuantityForPricing() throws Exception {
        addToCart("P4303", 2, "BG");    // elbows: bag of 25, $0.89 each priced per hundred
        run(CartManager.refreshPricesTask(false));
        CartRow row = rows().get(0);
        assertEquals("BG", row.uom);
        // uomQty is the number of base units in one bag.
        assertEquals(25, row.uomQty);
        assertEquals(0.89, row.price, 0.001);
        // price is per single unit and unitPrice is per pricing unit: priceUom C with pricePerQty
        // 100 gives 0.89 × 100 = 89.0.
        assertEquals(89.0, row.unitPrice, 0.001);
        assertEquals("C", row.priceUom);
        assertEquals(100, row.pricePerQty);
        // 2 bags × 25 = 50 base units are sent to the stub.
        assertTrue(repricedWith("\"quantity\":50"));

        // 10 bags × 25 = 250 base units reach the break, so the unit price drops to 0.79, which is
        // 79.0 per hundred.
        run(CartManager.setItemQuantityTask(row.cartItemId, 10));
        row = rows().get(0);
        assertEquals(10, row.quantity);
        assertTrue(repricedWith("\"quantity\":250"));
        assertEquals(0.79, row.price, 0.001);
        assertEquals(79.0, row.unitPrice, 0.001);
    }

    /** The order to submit: the cart's lines with their amounts and comment, and the stored checkout fields. */
    @Test
    public void submittalJoinsCartLinesAndCheckoutFields() throws Exception {
        addToCart("P4303", 2, "BG");
        addToCart("P4302", 3, "EA");
        run(CartManager.refreshPricesTask(false));
        // Index 1 is taken to be the tube, the second line added. The order-line checks below also
        // expect the cart's lines in the order they were added.
        long tube = rows().get(1).cartItemId;
        run(CartManager.setItemCommentTask(tube, "Cut to 5 ft"));

        // loadInBackground runs the loader synchronously on the test thread.
        OrderSubmittal order = new OrderSubmittalLoader(app()).loadInBackground();
        assertEquals("C1000-01", order.getCustomerId());
        assertEquals("Pat", order.getOrderByFirstName());
        assertEquals("Springfield", order.getShippingAddress().getLocality());
        assertEquals("WC", order.getShipVia());
        assertEquals("O-Open", order.getOrderStatus());
        // The required date is expected about two days ahead. Truncating to whole hours, plus the
        // time between the load and this line, makes both 47 and 48 acceptable.
        long days = TimeUnit.MILLISECONDS.toHours(order.getRequiredDate().getTime() - System.currentTimeMillis());
        assertTrue("required in 2 days: " + days, days >= 47 && days <= 48);

        order.setCustomerPo("PO-77");
        order.setShipVia("DEL");
        order.setShipInstr("Call first");
        // After the save, the next load returns these values in place of the defaults checked
        // above.
        run(OrderManager.saveOrderTask(order));

        order = new OrderSubmittalLoader(app()).loadInBackground();
        assertEquals("PO-77", order.getCustomerPo());
        assertEquals("DEL", order.getShipVia());
        assertEquals("Call first", order.getShipInstr());
        List<OrderLine> lines = order.getOrderLines();
        assertEquals(2, lines.size());
        OrderLine elbows = lines.get(0);
        // Line ids are strings, and the first line in the cart gets "1".
        assertEquals("1", elbows.getLineItemId());
        assertEquals("P4303", elbows.getProductId());
        assertEquals(2, elbows.getOrderQuantity(), 0);
        assertEquals("BG", elbows.getOrderUom());
        assertEquals(25, elbows.getOrderUomQty());
        assertEquals("2 bags of 25 at $0.89", 44.50, elbows.getExtendedPrice(), 0.001);
        OrderLine tubes = lines.get(1);
        assertEquals("P4302", tubes.getProductId());
        assertEquals("Cut to 5 ft", tubes.getProductComment());
        // 3 × $36.20 = $108.60, and the order total is $44.50 + $108.60 = $153.10.
        assertEquals(108.60, tubes.getExtendedPrice(), 0.001);
        assertEquals(153.10, order.getOrderTotal(), 0.001);
    }
}
