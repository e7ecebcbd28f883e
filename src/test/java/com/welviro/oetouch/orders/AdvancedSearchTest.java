package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.ui.OrderSearchFragment2;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The order suggestion "Advanced Search" opens the form; a date range finds the invoices placed in it. */
public class AdvancedSearchTest extends OrderPages {

    @Test
    public void advancedSearchByDateRange() throws Exception {
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        MainActivity main = controller.get();
        openAccount(main);   // its toolbar search is in orders mode, with no criteria of its own

        // The search view sends the suggestion row's action to the orders' searchable.
        controller.newIntent(new Intent("com.welviro.oetouch.actions.advanced_search").setClass(main, MainActivity.class));
        idle();
        assertTrue("advanced search: " + main.getNavigator().getCurrentView(), main.getNavigator().getCurrentView() instanceof OrderSearchFragment2);
        OrderSearchFragment2 form = (OrderSearchFragment2) main.getNavigator().getCurrentView();

        // Invoices (the form's default type) placed 50 to 40 days ago.
        form.onDateSelected("st_dt", daysAgo(50));
        form.onDateSelected("end_dt", daysAgo(40));
        form.getView().findViewById(R.id.start_search_btn).performClick();
        idle();
        OrderSearchFragment results = ordersShown(main);
        assertEquals(List.of("I100090"), orderIds(results));
        String call = stub.requests().stream().filter(r -> r.contains("/orders?") && r.contains("stdt=")).findFirst().orElseThrow();
        assertTrue(call, call.contains("ordertype=2") && call.contains("edt="));
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }
}
