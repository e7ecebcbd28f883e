/*
 * Shows that analytics posts depend on the subscription lookup. Without an engage subscription, a
 * search posts nothing. With one, the login, a search term, a product view, clearing the cart,
 * saving to a group and a submitted order each send a post. subscribeToEngage runs before the
 * session and activity start. Every check reads the recorded requests through posts, keeping those
 * that start with a given prefix in the order they arrived.
 */
package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import com.welviro.oetouch.cart.CartFlowTest;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.BasicModalActivity;
import com.welviro.oetouch.ui.CheckoutReviewFragment;
import com.welviro.oetouch.ui.CheckoutShipInfoFragment;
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

/** Analytics posts reach the stub only while the engage subscription exists. */
public class AnalyticsTest extends CartFlowTest {

    @Test
    public void withoutSubscriptionNothingIsPosted() throws Exception {
        recallSession("buyer", "buyer123");
        // The activity is built through a controller so that later intents can be delivered to it
        // with newIntent.
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        // Waiting for the subscription lookup first means the empty result below is checked after
        // that lookup has happened.
        waitUntil("subscription looked up", () -> !posts("GET /subscriptions?appId=com.welviro.engage").isEmpty());
        search(ui, "thermostat");
        // None of the three analytics endpoints appear among the recorded requests.
        assertEquals(List.of(), posts("POST /events", "POST /searchTerms", "POST /productViews"));
    }

    @Test
    public void withSubscriptionLoginSearchViewAndCartDeleteArePosted() throws Exception {
        subscribeToEngage();
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        waitUntil("login event", () -> !posts("POST /events").isEmpty());
        // The first event is the login, and it carries the customer id.
        assertTrue(posts("POST /events").get(0), posts("POST /events").get(0).contains("C1000-01"));

        ProductSearchPage page = search(ui, "thermostat");
        waitUntil("search term", () -> !posts("POST /searchTerms").isEmpty());
        assertTrue(posts("POST /searchTerms").toString(), posts("POST /searchTerms").get(0).contains("thermostat"));

        ListView list = page.getView().findViewById(R.id.list_view);
        // Tapping the first result opens its product detail, which posts a product view.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        assertTrue(ui.get().getNavigator().getCurrentView() instanceof ProductDetailPage);
        waitUntil("product view", () -> !posts("POST /productViews").isEmpty());
        // The viewed product's id starts with P300, as do all three thermostat results.
        assertTrue(posts("POST /productViews").toString(), posts("POST /productViews").get(0).contains("P300"));

        // A line in the cart, then the cart cleared from its menu.
        Intent comment = new Intent("com.welviro.actions.add_as_cmt", Uri.parse("LEAVE AT GATE"));
        // The comment action goes through ProductSearchActivity, and its forwarded intent puts the
        // text into the cart as a line.
        ui.newIntent(nextStarted(Robolectric.buildActivity(ProductSearchActivity.class, comment).create().get()));
        idle();
        ui.get().getNavigator().navigateTo(PageId.Cart);
        idle();
        CartPage cart = (CartPage) ui.get().getNavigator().getCurrentView();
        waitUntil("cart line", () -> texts(cart.getView()).toString().contains("LEAVE AT GATE"));
        // Calling the option callback with YES for clear_cart acts as the confirmed clear, without
        // showing the dialog.
        cart.onOptionSelected(null, "clear_cart", OptionDialog.ButtonType.YES);
        // The cart delete is the second event after the login, and it also carries the customer
        // id.
        waitUntil("cart delete event", () -> posts("POST /events").size() == 2);
        assertTrue(posts("POST /events").get(1), posts("POST /events").get(1).contains("C1000-01"));
    }

    @Test
    public void withSubscriptionSaveToGroupAndSubmittedOrderArePosted() throws Exception {
        subscribeToEngage();
        start("buyer", "buyer123");
        // Exactly one event, the login, is awaited so that the next event counted is the group
        // save.
        waitUntil("login event", () -> posts("POST /events").size() == 1);

        // Product detail → Add to group → the first group the picker lists.
        ProductDetailPage detail = new ProductDetailPage();
        // The page is built directly for P4302 and pushed, rather than reached through a search.
        detail.setProductInfo("P4302", null, null);
        main.getNavigator().pushFromCurrent(detail);
        // An enabled group button together with a filled quantity field marks the product as
        // loaded.
        waitUntil("product", () -> detail.getView() != null && detail.getView().findViewById(R.id.add_to_group_button).isEnabled()
                && ((EditText) detail.getView().findViewById(R.id.qty_field)).length() > 0);
        click(detail.getView().findViewById(R.id.add_to_group_button));
        // The group picker is started as an activity, so it is built from the recorded intent in
        // order to run it.
        BasicModalActivity picker = Robolectric.buildActivity(BasicModalActivity.class, nextStarted(main)).setup().get();
        ListView groups = picker.findViewById(R.id.list_view);
        waitUntil("groups", () -> groups.getCount() > 0 && groups.getItemAtPosition(0) instanceof ProductGroup);
        String group = ((ProductGroup) groups.getItemAtPosition(0)).getName();
        groups.performItemClick(null, 0, groups.getItemIdAtPosition(0));
        // The picker's result is passed back by hand with request code 1, since Robolectric does
        // not deliver it.
        detail.onActivityResult(1, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil("save to group event", () -> posts("POST /events").size() == 2);
        // The save event names the group that was picked.
        assertTrue(posts("POST /events").get(1), posts("POST /events").get(1).contains(group));

        // The cart checked out and submitted.
        main.getNavigator().goToHome();
        idle();
        // The cart gets 3 EA of P4302 directly before checkout.
        addToCart("P4302", 3, "EA");
        CartPage cart = open(PageId.Cart, CartPage.class);
        // The checkout button becomes enabled once the cart is priced.
        waitUntil("priced cart", () -> cart.getView().findViewById(R.id.checkout_btn).isEnabled());
        click(cart.getView().findViewById(R.id.checkout_btn));
        CheckoutShipInfoFragment shipInfo = showing(CheckoutShipInfoFragment.class);
        // An adapter on the order status picker marks the order data as loaded.
        waitUntil("order loaded", () -> ((Spinner) shipInfo.getView().findViewById(R.id.order_stat_picker)).getAdapter() != null);
        click(shipInfo.getView().findViewById(R.id.next_btn));
        CheckoutReviewFragment review = showing(CheckoutReviewFragment.class);
        // Review rows listing Copper Tube show that the lines have loaded before submitting.
        waitUntil("review lines", () -> texts(review.getView().findViewById(R.id.list_view)).toString().contains("Copper Tube"));
        click(review.getView().findViewById(R.id.submit_btn));
        waitUntil("transaction", () -> !posts("POST /transactions").isEmpty());
        // The submitted order posts a transaction naming P4302.
        assertTrue(posts("POST /transactions").get(0), posts("POST /transactions").get(0).contains("P4302"));
    }

    /**
     * Sends the query through ProductSearchActivity and delivers its forwarded intent to the
     * controller's activity. It then waits for at least one result before returning the page.
     */
    private ProductSearchPage search(ActivityController<MainActivity> ui, String text) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
        ui.newIntent(nextStarted(Robolectric.buildActivity(ProductSearchActivity.class, search).create().get()));
        idle();
        ProductSearchPage page = (ProductSearchPage) ui.get().getNavigator().getCurrentView();
        ListView list = page.getView().findViewById(R.id.list_view);
        waitUntil("results", () -> list.getAdapter().getCount() > 0);
        return page;
    }

    /**
     * Keeps the recorded requests that start with any of the prefixes, in recorded order. With no
     * prefixes it returns an empty list.
     */
    private List<String> posts(String... prefixes) {
        return stub.requests().stream().filter(r -> {
            for (String p : prefixes) if (r.startsWith(p)) return true;
            return false;
        }).collect(Collectors.toList());
    }

    /** The test's own switch: the stand-in's subscription list gains the engage plan. */
    private void subscribeToEngage() throws Exception {
        // Reads the private store field by reflection, so stub's class must declare a field of
        // that name.
        Field f = stub.getClass().getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(stub);
        // coll(String) is looked up on the store's class and called with "subscriptions". Its
        // result is cast to a Jackson ArrayNode, and the object added to it becomes the plan.
        Method coll = store.getClass().getDeclaredMethod("coll", String.class);
        coll.setAccessible(true);
        ObjectNode plan = ((ArrayNode) coll.invoke(store, "subscriptions")).addObject();
        // This appId matches the one the subscription lookup queries for.
        plan.put("subscriptionId", "engage-test");
        plan.put("appId", "com.welviro.engage");
    }
}
