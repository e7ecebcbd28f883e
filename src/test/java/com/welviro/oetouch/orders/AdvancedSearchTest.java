package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderProductSearchPage;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.ui.OrderSearchFragment2;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The order suggestion "Advanced Search" opens the form; a product picked in it and a date range find the invoices placed in it with that product. */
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

        // The product field opens the product selection; the picked product comes back to the form.
        form.getView().findViewById(R.id.prd_search_input).performClick();
        idle();
        OrderProductSearchPage products = (OrderProductSearchPage) main.getNavigator().getCurrentView();
        EditText query = products.getView().findViewById(R.id.search_text_input);
        query.setText("refrigerant");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = products.getView().findViewById(R.id.list_view);
        waitUntil("products found", () -> found.getCount() > 0 && found.getItemAtPosition(0) instanceof Product);
        int at = 0;
        while (!"P2101".equals(((Product) found.getItemAtPosition(at)).getProductId())) at++;
        found.performItemClick(null, at, found.getItemIdAtPosition(at));
        idle();
        assertTrue(main.getNavigator().getCurrentView() == form);
        assertEquals("R-410A Refrigerant 25 lb Cylinder", ((EditText) form.getView().findViewById(R.id.prd_search_input)).getText().toString());

        // Invoices (the form's default type) placed 50 to 40 days ago.
        form.onDateSelected("st_dt", daysAgo(50));
        form.onDateSelected("end_dt", daysAgo(40));
        form.getView().findViewById(R.id.start_search_btn).performClick();
        idle();
        OrderSearchFragment results = ordersShown(main);
        assertEquals(List.of("I100090"), orderIds(results));
        String call = stub.requests().stream().filter(r -> r.contains("/orders?") && r.contains("stdt=")).findFirst().orElseThrow();
        assertTrue(call, call.contains("ordertype=2") && call.contains("edt=") && call.contains("itemtype=") && call.contains("itemtext=P2101"));
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }
}
