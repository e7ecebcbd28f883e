/*
 * Robolectric test that swaps the device's contacts provider for an in-memory one and walks from
 * an order's detail page to its e-mail screen. There it drives the people picker: a search narrows
 * the list, a contact is tapped, and one of its e-mail rows is chosen. The picker's result is
 * handed back to the main activity by hand, and the e-mail field must then hold that address.
 * DeviceContacts serves the contact list and each contact's data rows from two SQLite tables.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.orders.OrderPages;
import com.welviro.oetouch.ui.EmailOrderFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.people.PeopleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Order e-mail → people button: a device contact found by name hands its e-mail address back to the e-mail screen. */
public class PeoplePickerTest extends OrderPages {

    @Test
    public void pickedContactsAddressFillsTheEmailScreen() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under ContactsContract.AUTHORITY routes the picker's contacts
        // queries to DeviceContacts. Robolectric calls its onCreate here, so the tables exist
        // before add.
        DeviceContacts contacts = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Alex has two e-mail rows, so picking the second one shows which row was tapped.
        contacts.add("Alex Rivera", "555-0199", "alex@rivera.example", "alex.home@rivera.example");
        contacts.add("Sam Porter", "555-0133", "sam@porter.example");

        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        clickRow(openAccount(main), 3);
        openOrder(ordersShown(main), "S100101");
        OrderDetailFragment detail = detailShown(main);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        idle();
        EmailOrderFragment email = (EmailOrderFragment) main.getNavigator().getCurrentView();

        email.getView().findViewById(R.id.people_button).performClick();
        Intent pick = nextStarted(main);
        assertEquals(PeopleActivity.class.getName(), pick.getComponent().getClassName());
        // Robolectric records startActivity without launching anything, so the picker is built
        // from the captured intent.
        PeopleActivity people = Robolectric.buildActivity(PeopleActivity.class, pick).setup().get();
        ListView list = people.findViewById(R.id.list_view);
        // names counts only cursor-backed rows, so the size of 2 leaves out any letter headings.
        waitUntil("contacts listed", () -> names(list).size() == 2);
        ((EditText) people.findViewById(R.id.search_text_input)).setText("riv");
        waitUntil("search narrowed", () -> names(list).equals(List.of("Alex Rivera")));
        // Row 0 is the letter heading "A", row 1 the contact under it.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        idle();

        ListView details = people.getSupportFragmentManager().findFragmentByTag("people-det").getView().findViewById(R.id.list_view);
        waitUntil("details listed", () -> rowShowing(details, "alex.home@rivera.example") >= 0);
        int home = rowShowing(details, "alex.home@rivera.example");
        details.performItemClick(null, home, details.getAdapter().getItemId(home));
        assertTrue(people.isFinishing());

        // The picker and the main activity are separate Robolectric instances, so the picker's
        // result code and intent are delivered to main explicitly, against the original pick
        // intent.
        shadowOf(main).receiveResult(pick, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
        idle();
        EditText address = email.getView().findViewById(R.id.email_addr_input);
        assertEquals("alex.home@rivera.example", address.getText().toString());
    }

    /**
     * Index of the first row whose bound view shows the text, or -1. Views come from the adapter,
     * so rows not laid out count too.
     */
    private static int rowShowing(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Only Cursor items are contacts. Column 2 is read as the display name, and other
            // items, such as headings, are skipped.
            if (o instanceof Cursor) out.add(((Cursor) o).getString(2));
        }
        return out;
    }

    /** The device's contacts as the people picker reads them: contacts by name, and each contact's data rows. */
    public static class DeviceContacts extends ContentProvider {
        private SQLiteDatabase db;
        private int next;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_thumb_uri TEXT, sort_key TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            return true;
        }

        /**
         * Each contact gets a fresh lookup key (lk1 for the first, lk2 for the second), and that
         * key ties its data rows to it.
         */
        void add(String name, String phone, String... emails) {
            String lookup = "lk" + (++next);
            ContentValues c = new ContentValues();
            c.put("lookup", lookup);
            c.put("display_name", name);
            c.put("sort_key", name);
            db.insert("contacts", null, c);
            // Adds one mobile phone row, then one work e-mail row per address. data2 stores the
            // type number as text.
            row(lookup, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            for (String e : emails) row(lookup, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, e, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        private void row(String lookup, String mime, String value, int type) {
            ContentValues d = new ContentValues();
            d.put("lookup", lookup);
            d.put("mimetype", mime);
            d.put("data1", value);
            d.put("data2", String.valueOf(type));
            db.insert("data", null, d);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first path segment names the table, so .../contacts/... reads contacts and
            // .../data/... reads data. The rest of the Uri is ignored.
            String table = uri.getPathSegments().get(0);
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * The provider is read-only: writes throw.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    }
}
