package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.CartPage;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.oetouch.ui.ProductSearchPage;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.johnstonesupply.oetouch.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J55: analytics posts reach the stub only while the engage subscription exists. */
public class AnalyticsTest extends AppTest {

    @Test
    public void withoutSubscriptionNothingIsPosted() throws Exception {
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("subscription looked up", () -> !posts("GET /subscriptions?appId=com.welviro.engage").isEmpty());
        search(main, "thermostat");
        assertEquals(List.of(), posts("POST /events", "POST /searchTerms", "POST /productViews"));
    }

    @Test
    public void withSubscriptionLoginSearchViewAndCartDeleteArePosted() throws Exception {
        subscribeToEngage();
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("login event", () -> !posts("POST /events").isEmpty());
        assertTrue(posts("POST /events").get(0), posts("POST /events").get(0).contains("C1000-01"));

        ProductSearchPage page = search(main, "thermostat");
        waitUntil("search term", () -> !posts("POST /searchTerms").isEmpty());
        assertTrue(posts("POST /searchTerms").toString(), posts("POST /searchTerms").get(0).contains("thermostat"));

        ListView list = page.getView().findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        assertTrue(main.get().getNavigator().getCurrentView() instanceof ProductDetailPage);
        waitUntil("product view", () -> !posts("POST /productViews").isEmpty());
        assertTrue(posts("POST /productViews").toString(), posts("POST /productViews").get(0).contains("P300"));

        // A line in the cart, then the cart cleared from its menu.
        Intent comment = new Intent("com.welviro.actions.add_as_cmt", Uri.parse("LEAVE AT GATE"));
        main.newIntent(nextStarted(Robolectric.buildActivity(ProductSearchActivity.class, comment).create().get()));
        idle();
        main.get().getNavigator().navigateTo(PageId.Cart);
        idle();
        CartPage cart = (CartPage) main.get().getNavigator().getCurrentView();
        waitUntil("cart line", () -> texts(cart.getView()).toString().contains("LEAVE AT GATE"));
        cart.onOptionSelected(null, "clear_cart", OptionDialog.ButtonType.YES);
        waitUntil("cart delete event", () -> posts("POST /events").size() == 2);
        assertTrue(posts("POST /events").get(1), posts("POST /events").get(1).contains("C1000-01"));
    }

    private ProductSearchPage search(ActivityController<MainActivity> main, String text) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
        main.newIntent(nextStarted(Robolectric.buildActivity(ProductSearchActivity.class, search).create().get()));
        idle();
        ProductSearchPage page = (ProductSearchPage) main.get().getNavigator().getCurrentView();
        ListView list = page.getView().findViewById(R.id.list_view);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        return page;
    }

    private List<String> posts(String... prefixes) {
        return stub.requests().stream().filter(r -> {
            for (String p : prefixes) if (r.startsWith(p)) return true;
            return false;
        }).collect(Collectors.toList());
    }

    /** The test's own switch: the stand-in's subscription list gains the engage plan. */
    private void subscribeToEngage() throws Exception {
        Field f = stub.getClass().getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(stub);
        Method coll = store.getClass().getDeclaredMethod("coll", String.class);
        coll.setAccessible(true);
        ObjectNode plan = ((ArrayNode) coll.invoke(store, "subscriptions")).addObject();
        plan.put("subscriptionId", "engage-test");
        plan.put("appId", "com.welviro.engage");
    }
}
