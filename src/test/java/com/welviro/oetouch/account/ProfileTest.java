/*
 * Opens the Account page as a salesperson who has picked customer C1000, taps the Profile entry
 * and checks that the customer info page lists the stub's contacts with their email addresses. The
 * last check ties those contacts to the stub's contacts request for that customer.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.ui.AccountFragment;
import com.welviro.oetouch.ui.CustomerInfoFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.List;

import org.junit.Test;

/** Account → Profile, for a salesperson working for a customer: the stub's contacts of that customer. */
public class ProfileTest extends AccountPages {

    @Test
    public void profileListsTheCustomersContacts() throws Exception {
        start("sales", "sales123");
        pickCustomer("C1000");

        AccountFragment account = open(PageId.Account, AccountFragment.class);
        ListView menu = account.getView().findViewById(R.id.list_view);
        // Reading the first text of the row at position 1 pins Profile to that slot before the
        // click below relies on the same index.
        assertEquals("Profile", texts(menu.getAdapter().getView(1, null, menu)).get(0));
        // performItemClick with a null view calls the list's item click listener as a tap on row 1
        // would.
        menu.performItemClick(null, 1, menu.getAdapter().getItemId(1));
        CustomerInfoFragment profile = showing(CustomerInfoFragment.class);

        // The contacts arrive after the page is shown, so the test waits on one name before
        // reading all the rows at once.
        waitUntil("contacts shown", () -> rows(profile).contains("Pat Buyer"));
        List<String> rows = rows(profile);
        assertTrue(rows.toString(), rows.contains("Contacts"));
        assertTrue(rows.toString(), rows.contains("pat.buyer@acme.example"));
        assertTrue(rows.toString(), rows.contains("Chris Green"));
        assertTrue(rows.toString(), rows.contains("chris.green@acme.example"));
        // The request line must match exactly, both query parameters included, so a change in
        // their order fails this check.
        assertTrue(stub.requests().toString(), stub.requests().contains("GET /innovo/api/contacts?customerId=C1000&maxresults=-1"));
    }
}
