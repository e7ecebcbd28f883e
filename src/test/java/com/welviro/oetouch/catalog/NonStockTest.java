/*
 * Covers two ways of reaching the non-stock form. In the first, a toolbar search with no product
 * hits shows the add-non-stock button. In the second, a scanned code sent through
 * ProductSearchActivity ends on a product page whose lookup finds nothing. In both cases the
 * form's description starts from what was searched or scanned. The first test also submits the
 * form and reads the stored cart line back.
 */
package com.welviro.oetouch.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.NonStockFragment;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.oetouch.ui.ProductSearchPage;
import com.johnstonesupply.oetouch.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A search with no hits, or a scanned code the catalogue doesn't know, offers the
 * non-stock item, which goes into the cart as a not-found line.
 */
public class NonStockTest extends CatalogTest {

    @Test
    public void searchWithoutHitsAddsNonStockLine() throws Exception {
        startAs("buyer", "buyer123");
        // productIds counts only Product rows, so an empty list here means no product matched.
        assertTrue(productIds(search("blue widget")).isEmpty());
        View add = page().getView().findViewById(R.id.add_nonstock_btn);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        idle();

        // Clicking the button makes the form the current page.
        NonStockFragment form = (NonStockFragment) page();
        EditText description = form.getView().findViewById(R.id.desc_input);
        // The form starts with the search text, which the test then replaces.
        assertEquals("blue widget", description.getText().toString());
        description.setText("Blue widget, 3 in");
        form.getView().findViewById(R.id.submit_btn).performClick();
        // Both the stored line and the return to ProductSearchPage are awaited before the cart is
        // read.
        waitUntil("line in cart", () -> !CartManager.readCartRows(app().getContentResolver()).isEmpty());
        waitUntil("back to the search", () -> page() instanceof ProductSearchPage);

        List<CartManager.CartRow> cart = CartManager.readCartRows(app().getContentResolver());
        assertEquals(1, cart.size());
        // A non-stock line is stored under the fixed id "***ProductNotFound***" with the
        // description that was typed.
        assertEquals("***ProductNotFound***", cart.get(0).productId);
        assertEquals("Blue widget, 3 in", cart.get(0).productDescription);
    }

    @Test
    public void scannedCodeUnknownToTheCatalogueOffersNonStock() throws Exception {
        startAs("buyer", "buyer123");
        // The scan action makes ProductSearchActivity forward to MainActivity, which then starts
        // BarcodeCaptureActivity.
        Intent scan = new Intent("com.welviro.actions.scan_barcode");
        ProductSearchActivity trampoline = Robolectric.buildActivity(ProductSearchActivity.class, scan).create().get();
        deliverToMain(nextStarted(trampoline));
        idle();
        Intent capture = nextStarted(main());
        assertEquals(BarcodeCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The capture result, holding the code, is handed back to MainActivity as an OK result.
        shadowOf(main()).receiveResult(capture, Activity.RESULT_OK, new BarcodeResult("000111222333").toIntent());
        idle();

        ProductDetailPage detail = (ProductDetailPage) page();
        View add = detail.getView().findViewById(R.id.add_nonstock_btn);
        waitUntil("not found", () -> add.getVisibility() == View.VISIBLE);
        // The product lookup carries the scanned code both in the path and as the upc parameter.
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/commerce/products/000111222333?") && r.contains("upc=000111222333")));
        add.performClick();
        idle();
        EditText description = page().getView().findViewById(R.id.desc_input);
        // The form's description starts from the scanned code.
        assertEquals("000111222333", description.getText().toString());
    }
}
