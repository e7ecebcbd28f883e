/*
 * Checks that the salesperson's "hide prices" switch on the Settings page changes the product
 * search rows. A thermostat search is run once before the switch and once after it, both through
 * searchRows. searchRows submits the query as the toolbar would: it builds the search activity
 * with an ACTION_SEARCH intent, passes the activity that one starts on to the main activity and
 * waits for the result count label to fill.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.oetouch.ui.SettingsFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Home → Settings: the salesperson's "hide prices" switch hides the prices on the product search rows. */
public class SettingsTest extends AccountPages {

    @Test
    public void hidePricesSwitchHidesPricesOnSearchRows() throws Exception {
        start("sales", "sales123");
        pickCustomer("C1000");
        // The first search shows that prices are visible before the switch, so the later checks
        // show a change rather than a starting state.
        List<String> before = searchRows("thermostat");
        assertTrue(before.toString(), before.contains("Your price: $55.80 / EA"));
        // The test returns home before opening Settings by its page id.
        main.getNavigator().goToHome();
        idle();

        SettingsFragment settings = open(PageId.Settings, SettingsFragment.class);
        SwitchCompat hidePrices = settings.getView().findViewById(R.id.price_switch);
        assertEquals("Hide prices", hidePrices.getText().toString());
        // performClick toggles the switch and fires its listener, as a tap would.
        hidePrices.performClick();
        idle();

        List<String> after = searchRows("thermostat");
        assertTrue(after.toString(), after.contains("Programmable Thermostat 7-Day 1H/1C"));
        // Exactly three rows read "Price on request". Together with the noneMatch check below,
        // this shows the prices are replaced by that text and that no dollar amount is left on any
        // row.
        assertEquals(after.toString(), 3, after.stream().filter("Price on request"::equals).count());
        assertTrue(after.toString(), after.stream().noneMatch(t -> t.contains("$")));
    }

    /** A query submitted in the toolbar goes to ProductSearchActivity, which hands it on to MainActivity. */
    private List<String> searchRows(String query) {
        // The intent carries the query text under SearchManager.QUERY, as a search widget sends
        // it.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // Only create() is run. nextStarted then reads the intent this activity started.
        ProductSearchActivity trampoline = Robolectric.buildActivity(ProductSearchActivity.class, search).create().get();
        deliverToMain(nextStarted(trampoline));
        // The count label starts empty and is written once the search has answered, so its length
        // is the signal that the search is done.
        TextView count = page().getView().findViewById(R.id.search_count_label);
        waitUntil("search done", () -> count.getText().length() > 0);
        return rows(page());
    }
}
