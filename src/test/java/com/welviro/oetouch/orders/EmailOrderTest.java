/*
 * Opens an open order's detail and reaches the e-mail page through the send menu. It then checks a
 * rejected address and an accepted one against the stub's request log. The bad address must leave
 * an error dialog on the e-mail page. After the dialog is dismissed, a valid address is sent, and
 * the app must return to the very same detail fragment.
 */
package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.ui.EmailOrderFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Order detail → send → e-mail: the stub gets the release id; a bad address shows its message. */
public class EmailOrderTest extends OrderPages {

    @Test
    public void emailReachesStubWithReleaseId() throws Exception {
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        // Row 3 is the open orders list.
        clickRow(openAccount(main), 3);
        // The listed order's release id is what the later PUT path must carry.
        String releaseId = openOrder(ordersShown(main), "S100101").getOrderReleaseId();
        OrderDetailFragment detail = detailShown(main);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        idle();
        assertTrue(main.getNavigator().getCurrentView() instanceof EmailOrderFragment);
        EmailOrderFragment email = (EmailOrderFragment) main.getNavigator().getCurrentView();
        EditText address = email.getView().findViewById(R.id.email_addr_input);
        ((EditText) email.getView().findViewById(R.id.comments_input)).setText("Copy for the file");

        address.setText("pat at example");
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_now));
        // The message text arrives after the send menu action, so the test waits for the dialog
        // rather than asserting at once.
        waitUntil("error shown", () -> errorText(email) != null);
        assertTrue(errorText(email), errorText(email).contains("Enter a valid e-mail address"));
        ((DialogFragment) email.getFragmentManager().findFragmentByTag("OptionDialog_err_msg")).dismiss();
        idle();

        address.setText("pat@acme.example");
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_now));
        // Identity comparison: the navigator must go back to the same fragment instance, not a new
        // detail.
        waitUntil("sent and back on the detail", () -> main.getNavigator().getCurrentView() == detail);
        List<String> sent = stub.requests().stream().filter(r -> r.contains("/sendemail")).toList();
        // Two requests: the malformed address also reached the stub, and the accepted send is the
        // second, at index 1.
        assertEquals(2, sent.size());
        assertTrue(sent.get(1), sent.get(1).startsWith("PUT /innovo/api/sales/orders/" + releaseId + "/sendemail "));
        // The body must hold both the address and the comment typed earlier.
        assertTrue(sent.get(1), sent.get(1).contains("pat@acme.example") && sent.get(1).contains("Copy for the file"));
    }
}
