/*
 * Exercises the product page reached by tapping the first row of a toolbar search. It covers the
 * price and stock rows, adding a chosen quantity and unit to the cart, the quantity-break dialog,
 * the branch list and its failure message, required and related products, and a salesperson's
 * image upload. openDetail signs in and then calls showDetail. showDetail alone is reused when a
 * test is already signed in or has gone back home. showDetail sets the detail and rows fields that
 * tapRow and the assertions read, so it must run before them.
 */
package com.welviro.oetouch.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ListView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.ui.BasicModalActivity;
import com.welviro.oetouch.ui.BranchAvailFragment;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.ProductImageFragment;
import com.welviro.oetouch.ui.RelatedProductsFragment;
import com.johnstonesupply.oetouch.R;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The product page, opened from a search row, and its image upload. */
public class ProductDetailTest extends CatalogTest {

    /**
     * The page opened by the latest showDetail call; each call replaces it.
     */
    private ProductDetailPage detail;
    /**
     * The detail page's list. Its adapter's item ids are the row kinds that tapRow searches for.
     */
    private ListView rows;

    private void openDetail(String query) throws Exception {
        startAs("buyer", "buyer123");
        showDetail(query);
    }

    private void showDetail(String query) {
        // The query is a product id, so the first result row is taken to be that product.
        tap(search(query), 0);
        detail = (ProductDetailPage) page();
        rows = detail.getView().findViewById(R.id.list_view);
        // The unit picker filling up marks the product's data as loaded.
        waitUntil("product loaded", () -> detail.uomPicker.getCount() > 0);
    }

    /** Taps the detail row of the given kind (the adapter's item id is the row kind). */
    private void tapRow(int kind) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItemId(i) == kind) {
                tap(rows, i);
                return;
            }
        }
        // Fails the test when the page has no row of that kind.
        throw new AssertionError("no row of kind " + kind);
    }

    /**
     * Reads the stored rows afresh on each call, so waits see lines as they arrive.
     */
    private List<CartManager.CartRow> cart() {
        return CartManager.readCartRows(app().getContentResolver());
    }

    @Test
    public void detailShowsPriceAndAddsChosenQuantityAndUnitToCart() throws Exception {
        openDetail("P4101");
        // The stub's price for this customer: $6.49 less the running 10% promotion.
        assertTrue(rowTexts(rows).toString(), rowTexts(rows).containsAll(Arrays.asList("Price", "$5.84 / EA", "240 EA")));

        detail.qtyField.setText("2");
        // Position 1 of the picker is the CS unit, which the next line checks.
        detail.uomPicker.setSelection(1);
        assertEquals("CS", ((ProductUOMTable.UOM) detail.uomPicker.getSelectedItem()).getUom());
        detail.addToCartButton.performClick();
        waitUntil("line in cart", () -> !cart().isEmpty());
        CartManager.CartRow line = cart().get(0);
        assertEquals("P4101", line.productId);
        assertEquals(2, line.quantity);
        assertEquals("CS", line.uom);
        // A CS holds 12, so this line is 2 cases of 12.
        assertEquals(12, line.uomQty);
        // The stored price keeps the unrounded 6.49 × 0.9 = 5.841, which the row shows as $5.84.
        assertEquals(5.841, line.price, 0.0001);
    }

    /** A salesperson photographs the product from its image page and sends it; the reopened product shows the new image. */
    @Test
    public void imageTakenOnTheImagePageIsUploaded() throws Exception {
        installCamera();
        startAs("sales", "sales123");
        pickCustomer("C1000-01");
        showDetail("P4101");
        tapRow(0); // IMAGE_ROW
        ProductImageFragment image = showing(ProductImageFragment.class);
        image.getView().findViewById(R.id.upload_prd_btn).performClick();
        // The upload button starts a capture intent whose EXTRA_OUTPUT names where the picture is
        // to be written.
        Intent capture = nextStarted(main());
        // A 40 by 30 bitmap is written as PNG to that location before the result is returned.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            assertTrue(photo.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // The result carries no data, since the picture is already at the output location.
        shadowOf(main()).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        image.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        // The upload is a PUT to the product's image path.
        waitUntil("sent", () -> requested("PUT /innovo/api/images/product/.P4101"));

        // Going home and reopening the product makes its image page load the image again.
        main().getNavigator().goToHome();
        idle();
        showDetail("P4101");
        tapRow(0);
        showing(ProductImageFragment.class);
        // After the upload, the image is fetched with a v= query parameter.
        waitUntil("new image shown", () -> requested("GET /img/P4101.png?v="));
    }

    @Test
    public void priceRowOpensTheQuantityBreaks() throws Exception {
        openDetail("P4101");
        tapRow(3); // PRICE_ROW
        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment)
                detail.getFragmentManager().findFragmentByTag("qty-breaks")).getDialog();
        // The quantity breaks are the dialog's list items, compared as the exact strings shown.
        ListView lines = dialog.getListView();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < lines.getAdapter().getCount(); i++) shown.add(lines.getAdapter().getItem(i));
        assertEquals(Arrays.asList("12 or more: $5.95", "48 or more: $5.45"), shown);
    }

    @Test
    public void availabilityRowListsTheBranches() throws Exception {
        openDetail("P4101");
        tapRow(4); // AVAIL_ROW
        // The branch list opens as its own page, so the test waits for it to become current.
        waitUntil("branch list", () -> page() instanceof BranchAvailFragment);
        ListView branches = page().getView().findViewById(R.id.list_view);
        // The test waits for at least three branches, the number the next assertion names.
        waitUntil("branches loaded", () -> branches.getAdapter() != null && branches.getAdapter().getCount() >= 3);
        List<String> shown = rowTexts(branches);
        // Names and stock are compared as the rows show them, including the asterisk before
        // Downtown.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("*Downtown", "240 EA", "Airport", "120 EA", "Westside", "60 EA")));
        assertTrue(stub.requests().stream().anyMatch(r -> r.startsWith("GET /innovo/api/sales/customers/C1000-01/products/P4101/branchavail")));
    }

    @Test
    public void availabilityLookupFailingWith500ShowsTheProductsOwnAvailability() throws Exception {
        openDetail("P3003"); // the stub answers its branch lookup with a 500
        tapRow(4); // AVAIL_ROW
        // When the lookup fails, the page shows an error dialog instead of opening the branch
        // list.
        waitUntil("message", () -> detail.getFragmentManager().findFragmentByTag("OptionDialog_err_msg") != null);
        android.support.v4.app.DialogFragment message = (android.support.v4.app.DialogFragment)
                detail.getFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        assertTrue(texts(message.getDialog().getWindow().getDecorView()).contains("Availability: 15 EA"));
        // The app stays on the product detail after the error.
        assertTrue(page() instanceof ProductDetailPage);
    }

    @Test
    public void addPutsTheRequiredProductInAndOffersTheRelatedOnes() throws Exception {
        openDetail("P1001");
        detail.addToCartButton.performClick();
        // The required condenser pad goes in under the unit.
        waitUntil("required line", () -> cart().size() == 1 && cart().get(0).children != null);
        assertEquals("P1001", cart().get(0).productId);
        assertEquals("P1005", cart().get(0).children.get(0).productId);
        assertEquals(1, cart().get(0).children.get(0).quantity);

        // After the add, the app starts a further activity for the related products.
        waitUntil("related screen", () -> shadowOf(main()).peekNextStartedActivity() != null);
        Intent next = nextStarted(main());
        assertEquals(BasicModalActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the modal is built and
        // set up from it here.
        BasicModalActivity modal = Robolectric.buildActivity(BasicModalActivity.class, next).setup().get();
        idle();
        RelatedProductsFragment related = (RelatedProductsFragment) modal.getNavigator().getCurrentView();
        ListView list = related.getView().findViewById(R.id.list_view);
        waitUntil("related products", () -> !productIds(list).isEmpty());
        assertEquals(Arrays.asList("P3201", "P4301"), productIds(list));

        related.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_cart));
        // Three rows are expected: the unit with its child, then the two related products, with
        // P4301 last.
        waitUntil("offered products added", () -> cart().size() == 3);
        assertEquals("P4301", cart().get(2).productId);
    }
}
