package com.welviro.oetouch.cart;

import android.support.v4.content.AsyncTaskLoader;
import android.view.View;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** What the cart and checkout tests share: a signed-in start, the home items and a filled cart. */
public abstract class CartFlowTest extends AppTest {
    protected MainActivity main;

    /** Signs in as a past session did and shows the home page. */
    protected void start(String user, String password) throws Exception {
        recallSession(user, password);
        main = startMain();
        // The recalled login picks the ship-to in the background; product and cart calls need it.
        waitUntil("home", () -> page() != null && page().getView() != null && UserSessionManager.getCustomerId() != null);
    }

    /** The stub's product, as the catalogue pages read it. */
    protected Product product(String productId) {
        AsyncTaskLoader<List<Product>> loader = (AsyncTaskLoader<List<Product>>)
                ProductManager.productsByPnsLoader(app(), Collections.singletonList(productId));
        List<Product> found = loader.loadInBackground();
        assertTrue(productId + ": " + com.welviro.sdk.rest.NovoLoader.getError(loader), found != null && !found.isEmpty());
        return found.get(0);
    }

    /** Puts a product in the cart the way the product pages do. */
    protected void addToCart(String productId, int quantity, String uom) throws Exception {
        Product p = product(productId);
        run(CartManager.addItemTask(new CartManager.PendingCartItem(p, quantity, p.getUomTable().findUom(uom))));
    }

    protected NovoTaskResult run(NovoTask task) throws Exception {
        NovoTaskResult r = await(done -> task.execute(app(), (t, result) -> done.set(result)));
        assertTrue("task " + r.getError(), r.succeeded());
        return r;
    }

    /** Lays a list out on a phone-sized screen, so its rows exist as children. */
    protected static <V extends android.view.ViewGroup> V laidOut(V list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    protected void click(View v) {
        assertTrue(v + " shown", v.isShown());
        v.performClick();
        idle();
    }
}
