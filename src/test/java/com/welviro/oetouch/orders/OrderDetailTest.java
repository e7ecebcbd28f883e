/*
 * Covers two scenarios on the order detail page reached through the shared account and order list
 * steps. The first checks the header fields and the lines with their note buttons and serial
 * numbers dialog. It also checks the Totals tab against the listed order's total, and the track
 * button, whose shipment picker starts a view intent for the chosen shipment. The second, as a
 * salesperson, checks quantity and comment rows, then follows Add to group through a picker
 * activity whose result is fed back to MainActivity, and inspects the items request the stub
 * receives.
 */
package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.BasicModalActivity;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** An order row opens its detail: the stub's lines, their notes, totals and shipment tracking. */
public class OrderDetailTest extends OrderPages {

    @Test
    public void detailShowsLinesTotalsAndTracking() throws Exception {
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        clickRow(openAccount(main), 3);
        OrderSearchFragment orders = ordersShown(main);
        // listed is the Order object behind the list row; its total is compared with the Totals
        // tab later.
        Order listed = openOrder(orders, "S100102");

        OrderDetailFragment detail = detailShown(main);
        View v = detail.getView();
        assertEquals("S100102", ((TextView) v.findViewById(R.id.oid_view)).getText().toString());
        assertEquals("PO-7760", ((TextView) v.findViewById(R.id.cust_po_view)).getText().toString());
        List<String> products = new ArrayList<>();
        ListView lines = v.findViewById(R.id.list_view);
        // Collects every row's product id, including rows that have none.
        for (int i = 0; i < lines.getCount(); i++) products.add(((OrderLine) lines.getItemAtPosition(i)).getProductId());
        assertEquals(5, products.size());
        // Five rows but four ids: the filter drops null or empty ids and keeps row order, so
        // exactly one row carries no product.
        assertEquals(List.of("P1001", "P1005", "P4301", "P3201"), products.stream().filter(p -> p != null && !p.isEmpty()).toList());
        // The unit's serial numbers open from its note button; a line with none has no button.
        View unit = lines.getAdapter().getView(0, null, lines);
        // Row 1 has no serial numbers, so its note button must be GONE rather than merely
        // disabled.
        assertEquals(View.GONE, lines.getAdapter().getView(1, null, lines).findViewById(R.id.note_button).getVisibility());
        click(unit.findViewById(R.id.note_button));
        assertTrue(lineDialog(detail).toString(), lineDialog(detail).contains("CW36-2291-0044"));
        // A positive total makes the Totals check compare a real amount.
        assertTrue(listed.getTotal() > 0);
        ((TabWidget) v.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();   // Totals
        // idle lets the tab switch finish before the total is read.
        idle();
        assertEquals(DateFormatter.formatCurrency(listed.getTotal()), ((TextView) v.findViewById(R.id.ord_total_view)).getText().toString());

        // Two shipments: the track button offers both and opens the picked one's page.
        View track = v.findViewById(R.id.track_button);
        assertEquals(View.VISIBLE, track.getVisibility());
        track.performClick();
        idle();
        // PICK_SHIPMENT is the tag under which the detail shows its shipment picker.
        DialogFragment picker = (DialogFragment) detail.getFragmentManager().findFragmentByTag("PICK_SHIPMENT");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Picks the second shipment; the expected URL below belongs to that one.
        shadowOf(dialog).clickOnItem(1);
        idle();
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent's data must be that shipment's tracking page, with its tracking number in the
        // query.
        assertEquals("https://www.example.com/track?n=1Z999AA10123456795", view.getDataString());
    }

    /** An open order's lines show what the release ships and its comment line's text; "Add to group" takes those quantities. */
    @Test
    public void openOrderShowsQuantitiesAndCommentAndGoesToAGroup() throws Exception {
        // Signs in as salesperson and picks ship-to C1000-01 in the customer picker.
        MainActivity main = startAsSalesperson("C1000-01");
        clickRow(openAccount(main), 3);
        openOrder(ordersShown(main), "S100101");
        OrderDetailFragment detail = detailShown(main);
        ListView lines = detail.getView().findViewById(R.id.list_view);
        // Rows 0 and 1 show quantity and unit; row 2 is the comment line.
        assertEquals("Qty: 2 CS", qty(lines, 0));
        assertEquals("Qty: 4 EA", qty(lines, 1));
        View comment = lines.getAdapter().getView(2, null, lines);
        assertTrue(texts(comment).toString(), texts(comment).contains("Please call Pat on arrival"));
        click(comment.findViewById(R.id.note_button));
        // The dialog reads as title, comment text and OK button, in that order.
        assertEquals(List.of(app().getString(R.string.title_order_cmt), "Please call Pat on arrival", "OK"), lineDialog(detail));

        // Add to group → the picker → its first group.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_group));
        Intent pick = nextStarted(main);
        // Robolectric only records started activities, so the picker is built by hand from the
        // captured intent.
        BasicModalActivity picker = Robolectric.buildActivity(BasicModalActivity.class, pick).setup().get();
        ListView groups = picker.findViewById(R.id.list_view);
        waitUntil("groups", () -> groups.getCount() > 0 && groups.getItemAtPosition(0) instanceof ProductGroup);
        // A null view is passed to performItemClick; only the position and id are given.
        groups.performItemClick(null, 0, groups.getItemIdAtPosition(0));
        // Hands the picker's result intent to MainActivity as if the picked activity had returned
        // it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The trailing space in the match pins the query to exactly cn=C1000-01.
        waitUntil("lines sent", () -> stub.requests().stream().anyMatch(r -> r.contains("/items?cn=C1000-01 ")));
        String sent = stub.requests().stream().filter(r -> r.contains("/items?cn=")).findFirst().get();
        // Both quantities from rows 0 and 1, 2 and 4, must be in the one request body.
        assertTrue(sent, sent.contains("\"id\":\"P4101\"") && sent.contains("\"quantity\":2") && sent.contains("\"quantity\":4"));
    }

    private static String qty(ListView lines, int position) {
        return ((TextView) lines.getAdapter().getView(position, null, lines).findViewById(R.id.qty_view)).getText().toString();
    }

    /**
     * Checks visibility first, because performClick fires the listener even on a GONE view and
     * would hide a missing button.
     */
    private static void click(View button) {
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
    }

    /** The texts of the line comments dialog. */
    private static List<String> lineDialog(OrderDetailFragment detail) {
        // If no dialog was shown under this tag, d is null and the next line throws.
        DialogFragment d = (DialogFragment) detail.getFragmentManager().findFragmentByTag("order_line_cmts_dialog");
        return texts(d.getDialog().getWindow().getDecorView());
    }
}
