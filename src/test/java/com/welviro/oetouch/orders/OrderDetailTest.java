package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** An order row opens its detail: the stub's lines, totals and shipment tracking. */
public class OrderDetailTest extends OrderPages {

    @Test
    public void detailShowsLinesTotalsAndTracking() throws Exception {
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        clickRow(openAccount(main), 3);
        OrderSearchFragment orders = ordersShown(main);
        Order listed = openOrder(orders, "S100102");

        OrderDetailFragment detail = detailShown(main);
        View v = detail.getView();
        assertEquals("S100102", ((TextView) v.findViewById(R.id.oid_view)).getText().toString());
        assertEquals("PO-7760", ((TextView) v.findViewById(R.id.cust_po_view)).getText().toString());
        List<String> products = new ArrayList<>();
        ListView lines = v.findViewById(R.id.list_view);
        for (int i = 0; i < lines.getCount(); i++) products.add(((OrderLine) lines.getItemAtPosition(i)).getProductId());
        assertEquals(5, products.size());
        assertEquals(List.of("P1001", "P1005", "P4301", "P3201"), products.stream().filter(p -> p != null && !p.isEmpty()).toList());
        assertTrue(listed.getTotal() > 0);
        ((TabWidget) v.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();   // Totals
        idle();
        assertEquals(DateFormatter.formatCurrency(listed.getTotal()), ((TextView) v.findViewById(R.id.ord_total_view)).getText().toString());

        // Two shipments: the track button offers both and opens the picked one's page.
        View track = v.findViewById(R.id.track_button);
        assertEquals(View.VISIBLE, track.getVisibility());
        track.performClick();
        idle();
        DialogFragment picker = (DialogFragment) detail.getFragmentManager().findFragmentByTag("PICK_SHIPMENT");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        idle();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/track?n=1Z999AA10123456795", view.getDataString());
    }
}
