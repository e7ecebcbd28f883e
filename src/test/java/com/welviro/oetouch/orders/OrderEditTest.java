/*
 * Tests the order editor started from a bid's detail. As a salesperson, the first test moves
 * through the editor's pages in order: lines, header, note, header again, then lines. It checks
 * the single updateOrderHeader request and that the detail reloads once the result is delivered.
 * As a buyer, the second approves the quote after a PUT sent straight to the stub has changed its
 * PO. It expects the conflict message and an unfinished editor, then approves again and checks
 * that the saved header keeps the other user's change.
 */
package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.orderedit.EditNoteFragment;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.OrderEditFragment;
import com.welviro.oetouch.ui.orderedit.ShipInfoFragment;
import com.welviro.sdk.NovoUser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Editing a bid: the header and a new note are saved on the stub; a quote approval that meets a change by someone else (409) gives the conflict message. */
public class OrderEditTest extends OrderPages {

    @Test
    public void editedHeaderAndNoteAreSaved() throws Exception {
        MainActivity main = startAsSalesperson("C1000-01");
        OrderDetailFragment detail = openBid(main);
        Intent edit = startEdit(main, detail);
        // Robolectric only records the started intent, so the editor is built from it here.
        OrderEditActivity editor = Robolectric.buildActivity(OrderEditActivity.class, edit).setup().get();
        idle();
        ShipInfoFragment header = openHeader(editor);

        header.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_note));
        idle();
        EditNoteFragment note = (EditNoteFragment) editor.getNavigator().getCurrentView();
        ((EditText) note.getView().findViewById(R.id.internal_notes_input)).setText("Call before delivery");
        // Done on the note page returns to the header, which is read again from the navigator
        // below rather than reused.
        note.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle();
        header = (ShipInfoFragment) editor.getNavigator().getCurrentView();
        type(header, R.id.po_input, "PO-NEW-1");
        header.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        idle();
        OrderEditFragment lines = (OrderEditFragment) editor.getNavigator().getCurrentView();
        lines.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // The editor finishes only after the save, and its result code tells whether it succeeded.
        waitUntil("saved", () -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<String> saved = stub.requests().stream().filter(r -> r.contains("/updateOrderHeader")).toList();
        // Exactly one header update: the note and the PO travel in the same request.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0), saved.get(0).contains("PO-NEW-1") && saved.get(0).contains("Call before delivery"));
        // The bid's status is kept: the picker shows "B-Bid" for the stored "B".
        String overrides = saved.get(0).replaceAll(".*\"orderOverrides\":(\\{[^}]*\\}).*", "$1");
        assertTrue(overrides, overrides.contains("\"orderStatus\":\"B\""));

        // Back on the detail, the order is read again from the stub.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        // Delivering RESULT_OK makes the detail read the order again; the wait ends when the new
        // PO shows.
        waitUntil("reloaded", () -> "PO-NEW-1".equals(text(detail.getView(), R.id.cust_po_view)));
    }

    @Test
    public void quoteApprovalConflictGivesMessageThenSaves() throws Exception {
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        OrderDetailFragment detail = openBid(main);
        View approve = detail.getView().findViewById(R.id.approve_btn);
        assertEquals(View.VISIBLE, approve.getVisibility());
        approve.performClick();
        Intent edit = nextStarted(main);
        // The approval marks its intent with bid_approval. The editor then opens straight on the
        // header page, as the cast below requires.
        assertTrue(edit.getBooleanExtra("bid_approval", false));
        OrderEditActivity editor = Robolectric.buildActivity(OrderEditActivity.class, edit).setup().get();
        idle();
        ShipInfoFragment header = (ShipInfoFragment) editor.getNavigator().getCurrentView();

        // Meanwhile someone else changes the quote's PO: the approval meets a 409.
        String releaseId = stub.requests().stream().filter(r -> r.contains("/releases/")).findFirst().orElseThrow()
                .replaceAll(".*/releases/([^/?\\s]+).*", "$1");
        // A PUT sent straight to the stub plays the other user's change, so the editor's copy of
        // the order is now stale.
        put("/innovo/api/sales/orders/B100103/releases/" + releaseId + "/updateOrderHeader",
                "{\"order\":{\"orderOverrides\":{\"customerPo\":\"PO-THEIRS\"}}}");
        approveWith(header, "UPS");
        waitUntil("conflict shown", () -> errorText(header) != null);
        assertTrue(errorText(header), errorText(header).contains(app().getString(R.string.msg_upd_conflict)));
        // A conflict must leave the editor open so the user can retry.
        assertTrue(!editor.isFinishing());

        // The page now holds the order as it is; approving again saves.
        ((DialogFragment) header.getFragmentManager().findFragmentByTag("OptionDialog_err_msg")).dismiss();
        // After the conflict the page holds the current order, so this approval carries PO-THEIRS.
        approveWith(header, "UPS");
        waitUntil("approved", () -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<String> saved = stub.requests().stream().filter(r -> r.startsWith("PUT") && r.contains("/updateOrderHeader")).toList();
        // Three PUTs: the direct change, the rejected approval and the accepted one. Only index 2
        // is checked.
        assertEquals(3, saved.size());
        assertTrue(saved.get(2), saved.get(2).contains("PO-THEIRS") && saved.get(2).contains("\"shipVia\":\"UPS\""));
    }

    /** Picks the ship via on the approval page and taps its approve button. */
    private static void approveWith(ShipInfoFragment header, String shipVia) {
        // Calls the spinner's listener directly, so the page gets the choice at once. If no item
        // has the id, nothing is selected and the tap goes ahead with the current pick.
        Spinner vias = header.getView().findViewById(R.id.ship_via_picker);
        for (int i = 0; i < vias.getCount(); i++) {
            if (vias.getItemAtPosition(i) instanceof ShipVia && shipVia.equals(((ShipVia) vias.getItemAtPosition(i)).getId())) {
                vias.getOnItemSelectedListener().onItemSelected(vias, null, i, i);
            }
        }
        // next_btn is the approval page's approve button.
        header.getView().findViewById(R.id.next_btn).performClick();
        idle();
    }

    private OrderDetailFragment openBid(MainActivity main) {
        // Action id 2 is the bids row.
        clickRow(openAccount(main), 2);
        openOrder(ordersShown(main), "B100103");
        return detailShown(main);
    }

    private static Intent startEdit(MainActivity main, OrderDetailFragment detail) {
        // The edit menu starts OrderEditActivity by intent; the class-name check confirms the
        // intent targets the editor.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        idle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderEditActivity.class.getName(), edit.getComponent().getClassName());
        return edit;
    }

    private static ShipInfoFragment openHeader(OrderEditActivity editor) {
        BaseFragment lines = editor.getNavigator().getCurrentView();
        // The editor must open on the lines page, whose menu leads to the header.
        assertTrue("lines page: " + lines, lines instanceof OrderEditFragment);
        lines.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_header));
        idle();
        return (ShipInfoFragment) editor.getNavigator().getCurrentView();
    }

    /** Types into a field and leaves it, which is when the page takes the value. */
    private static void type(BaseFragment page, int id, String value) {
        EditText field = page.getView().findViewById(id);
        field.setText(value);
        // This assumes the field has a focus listener; getOnFocusChangeListener returns null when
        // none is set.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void put(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + stub.port() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + NovoUser.getCurrentUser().getCurrentSessionToken().getAccessToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Fails unless the stub answers 200; getResponseCode waits for the reply before the test
        // goes on.
        assertEquals(200, c.getResponseCode());
    }
}
