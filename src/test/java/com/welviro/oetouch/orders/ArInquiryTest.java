/*
 * Drives the AR inquiry page and checks it against the stub's own answer, not against constants.
 * The test finds the summary request the app made in the stub's request log and replays it with
 * the session token. It then compares each aging bucket, the total and one bucket label with what
 * the list's second row shows. After that it clicks the row, waits for the invoice list, checks
 * which invoice ids appear, and opens one to its detail.
 */
package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.oetouch.ui.ArInquiryPage;
import com.welviro.oetouch.ui.ArInvoicesFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.NovoUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Account → AR inquiry: the aging buckets are the stub's; the balances row lists the open invoices, one opens its detail. */
public class ArInquiryTest extends OrderPages {

    @Test
    public void bucketsMatchStubAndInvoiceOpensDetail() throws Exception {
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        // Action id 5 is the AR row in clickRow's mapping.
        clickRow(openAccount(main), 5);
        // Position 1 is the buckets row, and it is filled only after the page loads. Waiting on
        // the page type alone could read a list that is still empty.
        waitUntil("AR summary", () -> main.getNavigator().getCurrentView() instanceof ArInquiryPage
                && shipToList(main).getCount() > 1 && shipToList(main).getItemAtPosition(1) != null);
        ListView list = shipToList(main);
        // Builds the row view straight from the adapter with no convertView, so the values can be
        // read whether or not the list has laid the row out.
        View buckets = list.getAdapter().getView(1, null, list);

        // The stub records each request as a line. orElseThrow fails the test if the app never
        // asked for C1000-01's summary.
        String call = stub.requests().stream().filter(r -> r.contains("/ar/customers/C1000-01/summary?")).findFirst().orElseThrow();
        // substring(4) drops the first four characters, a GET and its space. trim then strips
        // surrounding whitespace, leaving the path and query that fetch expects.
        JsonNode summary = fetch(call.substring(4).trim());
        double total = 0;
        // fields and views are parallel arrays: index i pairs a JSON key with the TextView that
        // shows it. Both must keep the same length and order.
        String[] fields = {"future", "current", "thirty", "sixty", "ninety", "onetwenty"};
        int[] views = {R.id.future_value, R.id.current_value, R.id.thirty_value, R.id.sixty_value, R.id.ninety_value, R.id.onetwenty_value};
        for (int i = 0; i < fields.length; i++) {
            // Expected text goes through the same formatCurrency, so the currency format is not
            // restated in the test.
            assertEquals(fields[i], DateFormatter.formatCurrency(summary.get(fields[i]).asDouble()), text(buckets, views[i]));
            // Absolute values are summed so negative buckets still count as open balance, e.g. -50
            // and 30 give 80 rather than -20.
            total += Math.abs(summary.get(fields[i]).asDouble());
        }
        // Guards against all-zero buckets, with which the equality checks above would prove
        // little.
        assertTrue("some open balance", total > 0);
        assertEquals(DateFormatter.formatCurrency(summary.get("total").asDouble()), text(buckets, R.id.total_value));
        // Label index 2 belongs to fields[2], the thirty bucket.
        assertEquals(summary.get("arBucketNames").get(2).getTextValue(), text(buckets, R.id.thirty_label));

        // The balances row lists the open invoices; an invoice opens its detail.
        list.performItemClick(buckets, 1, list.getItemIdAtPosition(1));
        // idle lets the click's navigation run before the wait starts polling.
        idle();
        waitUntil("AR invoices", () -> main.getNavigator().getCurrentView() instanceof ArInvoicesFragment
                && orderIds(main.getNavigator().getCurrentView()).contains("I100090"));
        // I100095 must not be listed; the message shows the ids that were.
        assertTrue(orderIds(main.getNavigator().getCurrentView()).toString(), !orderIds(main.getNavigator().getCurrentView()).contains("I100095"));
        openOrder(main.getNavigator().getCurrentView(), "I100090");
        OrderDetailFragment detail = detailShown(main);
        assertEquals("I100090", text(detail.getView(), R.id.oid_view));
    }

    private static ListView shipToList(MainActivity main) {
        return main.getNavigator().getCurrentView().getView().findViewById(R.id.st_list_view);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the stub answers to the given call, asked with the signed-in user's token. */
    private JsonNode fetch(String pathAndQuery) throws Exception {
        // The stub listens on localhost at its own port, and the replayed path and query are
        // appended to it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + stub.port() + pathAndQuery).openConnection();
        // Sends the signed-in user's bearer token, as the app does, so the stub answers the same
        // way.
        c.setRequestProperty("Authorization", "Bearer " + NovoUser.getCurrentUser().getCurrentSessionToken().getAccessToken());
        try (InputStream in = c.getInputStream()) {
            // The try-with-resources closes the stream even if parsing throws.
            return new ObjectMapper().readTree(in);
        }
    }
}
