/*
 * Robolectric tests of MainActivity after a recalled login. They cover a buyer moving to another
 * ship-to from the toolbar's change-customer item, a salesperson searching for and picking
 * customers twice before checking the profile, and an idle session being logged out. The helpers
 * read what the screens show: the welcome text, the home tile titles and the customer ids listed
 * in a CustomerSearchActivity. Each test checks both the screen and which backend calls went out,
 * using requested with the exact method and path.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.navigation.ActivityNavigator;
import com.welviro.oetouch.ui.navigation.HomeItem;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.ui.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A recalled session (a past login passed the seat check): home after the ship-to or customer is
 * picked, and the idle timeout.
 */
public class SessionTest extends AppTest {

    private String welcome() {
        // This is the customer or ship-to name that home shows, and the tests wait on it to tell
        // when home has loaded for a choice.
        return ((TextView) main().findViewById(R.id.cust_name_view)).getText().toString();
    }

    /**
     * Keeps the adapter's order, so assertEquals against strings(...) checks both which tiles
     * appear and their order.
     */
    private List<String> homeTiles() {
        ListView list = main().findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a HomeItem whose title is a string resource id, so it is resolved to
            // text before comparing.
            out.add(app().getString(((HomeItem) list.getAdapter().getItem(i)).getTitle()));
        }
        return out;
    }

    /**
     * Resolves resource ids in the order given, giving the expected list for homeTiles.
     */
    private List<String> strings(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(app().getString(id));
        return out;
    }

    /**
     * Lists the picker's Customer ids in adapter order; the tests compare this to exact lists, so
     * both order and count matter.
     */
    private static List<String> customerIds(CustomerSearchActivity picker) {
        ListView list = picker.findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Customer) list.getAdapter().getItem(i)).getCustomerId());
        return out;
    }

    /** Picks the customer (or ship-to) in the picker, which returns it to MainActivity. */
    private void pick(CustomerSearchActivity picker, String customerId) {
        // Clicks the row at the id's position in the current list, so the id has to be listed
        // before pick is called.
        shadowOf((ListView) picker.findViewById(R.id.list_view)).performItemClick(customerIds(picker).indexOf(customerId));
        returnToMain();
    }

    /** A salesperson's recalled session asks for a customer first. */
    private CustomerSearchActivity salespersonsCustomerPicker() throws Exception {
        // A login as "sales" makes MainActivity open the customer picker before any home screen.
        recallSession("sales", "sales123");
        startMain();
        // The intent MainActivity starts is delivered back to it, and only then is the picker
        // expected as the next activity.
        deliverToMain(waitForStart(MainActivity.class));
        return startNext(CustomerSearchActivity.class);
    }

    private void search(CustomerSearchActivity picker, String keywords) {
        EditText box = picker.findViewById(R.id.search_text_input);
        box.setText(keywords);
        // Sends the keyboard's search action as the user would, then idle lets the queued search
        // work run.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    @Test
    public void customerChangesShipToAndHomeShowsItsTiles() throws Exception {
        recallSession("buyer", "buyer123");
        startMain();
        waitUntil("home for the default ship-to", () -> welcome().equals("Acme Mechanical - Main Shop"));
        // With no cn in the query, the user is fetched for the buyer's own account and its default
        // ship-to.
        assertTrue(requested("GET /innovo/api/commerce/users?no.msg=1"));
        // promotions (showPromos), no approvals (no useOrderApproval), log out but not log in
        assertEquals(strings(R.string.nav_shop, R.string.nav_cart, R.string.nav_promos, R.string.nav_quickpad,
                R.string.nav_groups, R.string.nav_reorderpad, R.string.nav_account, R.string.nav_logout,
                R.string.nav_branches, R.string.nav_photos, R.string.nav_videos, R.string.nav_help,
                R.string.nav_settings), homeTiles());

        Toolbar toolbar = main().findViewById(R.id.app_toolbar);
        // Runs the menu item the way a tap would; true means some handler took it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_change_cust, 0));
        CustomerSearchActivity picker = startNext(CustomerSearchActivity.class);
        // A buyer gets the ship-to title rather than a customer search, and only their bill-to's
        // ship-tos are listed.
        assertEquals(app().getString(R.string.title_sel_shipto), picker.getTitle().toString());
        assertEquals(Arrays.asList("C1000-01", "C1000-02"), customerIds(picker));

        pick(picker, "C1000-02");
        waitUntil("home for the picked ship-to", () -> welcome().equals("Acme Mechanical - Warehouse"));
        // The session's customer id becomes the picked ship-to id, not the bill-to's.
        assertEquals("C1000-02", UserSessionManager.getCustomerId());
        // The new ship-to keeps the same 13 tiles.
        assertEquals(13, homeTiles().size());
    }

    /** The picked customer's user is fetched; a later change of customer fetches it for the new one. */
    @Test
    public void salespersonSearchesCustomersPicksOneThenChangesToAnother() throws Exception {
        CustomerSearchActivity picker = salespersonsCustomerPicker();
        search(picker, "");
        // An empty search shows the no-customers message and never reaches the backend.
        assertTrue(texts(picker.getWindow().getDecorView()).contains(app().getString(R.string.no_customers_found)));
        assertFalse(requested("GET /innovo/api/salesperson/"));

        search(picker, "blue");
        waitUntil("the customers found", () -> customerIds(picker).equals(Arrays.asList("C2000-01")));
        pick(picker, "C2000-01");
        waitUntil("home for the customer", () -> welcome().equals("Blue Ridge HVAC"));

        Toolbar toolbar = main().findViewById(R.id.app_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_change_cust, 0));
        CustomerSearchActivity second = startNext(CustomerSearchActivity.class);
        search(second, "coastal");
        waitUntil("the customers found", () -> customerIds(second).equals(Arrays.asList("C3000-01", "C3000-02")));
        // The search goes out under the salesperson's ERP id with the keywords as typed.
        assertTrue(requested("GET /innovo/api/salesperson/SALES.JSMITH/customers?keywords=coastal"));

        pick(second, "C3000-01");
        waitUntil("home for the new customer", () -> welcome().equals("Coastal Refrigeration - Harbor"));
        // Changing customer fetches the user again, this time for the newly picked ship-to.
        assertTrue(requested("GET /innovo/api/commerce/users?cn=C3000-01"));

        // The profile shows the new customer's ship-to and bill-to.
        AccountFragment account = open(PageId.Account, AccountFragment.class);
        ListView menu = account.getView().findViewById(R.id.list_view);
        // Opens the account menu's second row, which leads to the customer info page.
        menu.performItemClick(null, 1, menu.getAdapter().getItemId(1));
        ListView profile = showing(CustomerInfoFragment.class).getView().findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        // Each row is inflated through getView with no recycled view so that its texts can be
        // read.
        for (int i = 0; i < profile.getAdapter().getCount(); i++) rows.addAll(texts(profile.getAdapter().getView(i, null, profile)));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Coastal Refrigeration - Harbor", "Coastal Refrigeration")));
        // The earlier customer's name must not linger in the profile after the change.
        assertFalse(rows.toString(), rows.contains("Blue Ridge HVAC"));
    }

    /**
     * The salesperson's profile has a 60-minute idle timeout, and the last session (on a customer)
     * was left 61 minutes ago.
     */
    @Test
    public void idlePastTheTimeoutLogsOut() throws Exception {
        recallSession("sales", "sales123");
        ContentValues lastSession = new ContentValues();
        lastSession.put("sel_shipto", "C3000-01");
        // 61 * 60 * 1000L = 3,660,000 ms, one minute past the 60-minute timeout; the L keeps the
        // product long.
        lastSession.put("last_interaction", System.currentTimeMillis() - 61 * 60 * 1000L);
        // The row is written before MainActivity starts, so that startup finds the last session
        // already there.
        app().getContentResolver().insert(OetouchContract.SessionSettings.CONTENT_URI, lastSession);

        startMain();
        Intent prompt = waitForStart(MainActivity.class);
        // The timeout is carried as the AutoLogOut login prompt in the intent MainActivity starts.
        assertEquals(ActivityNavigator.LoginPrompt.AutoLogOut, ActivityNavigator.getLoginPrompt(prompt));
        // Even on a timed-out session, the user is fetched for the stored ship-to first.
        assertTrue(requested("GET /innovo/api/commerce/users?cn=C3000-01"));
        deliverToMain(prompt);
        startNext(LoginActivity.class);
        waitForDialog(app().getString(R.string.msg_session_timed_out));
        // Once the timed-out dialog is shown, the SDK reports no user logged in.
        assertFalse(NovoUser.isLoggedIn());
    }
}
