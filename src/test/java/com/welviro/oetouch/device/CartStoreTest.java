package com.welviro.oetouch.device;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.provider.OETContentProvider;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.CartPage;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.oetouch.ui.navigation.PageId;
import com.johnstonesupply.oetouch.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A cart line kept in the content provider is still in the cart after the app restarts. */
public class CartStoreTest extends AppTest {

    @Test
    public void cartLineSurvivesRestart() throws Exception {
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        idle();

        // "Add as Comment" from the toolbar search puts a free-text line in the cart.
        Intent action = new Intent("com.welviro.actions.add_as_cmt", Uri.parse("CALL BEFORE DELIVERY"));
        ProductSearchActivity trampoline = Robolectric.buildActivity(ProductSearchActivity.class, action).create().get();
        main.newIntent(nextStarted(trampoline));
        waitUntil("comment line stored", () -> CartManager.readCartRows(app().getContentResolver()).size() == 1);
        main.pause().stop().destroy();

        // A new process: no manager state, a new provider over the same database file.
        setStatic(CartManager.class, "instance", null);
        setStatic(CartManager.class, "cartItemCount", 0);
        Robolectric.setupContentProvider(OETContentProvider.class, "com.johnstonesupply.oetouch.provider.contentProvider");
        MainActivity again = startMain();
        waitUntil("user loaded", () -> UserSessionManager.getUser() != null);
        again.getNavigator().navigateTo(PageId.Cart);
        idle();
        CartPage cart = (CartPage) again.getNavigator().getCurrentView();
        RecyclerView list = cart.getView().findViewById(R.id.list_view);
        waitUntil("cart shows the line", () -> list.getAdapter().getItemCount() > 0
                && texts(cart.getView()).toString().contains("CALL BEFORE DELIVERY"));
    }
}
