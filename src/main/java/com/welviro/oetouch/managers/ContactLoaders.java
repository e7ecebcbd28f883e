/*
 * Queries the device's Android contacts provider through CursorLoaders. One query lists contacts
 * whose display name contains a search term. The other fetches every data row of one contact by
 * its lookup key. The LOOKUP_KEY column returned by the first query is the value the second query
 * takes.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class ContactLoaders {

    public interface ContactsTable {
        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
        String[] contactColumns = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.SORT_KEY_PRIMARY
        };
    }

    public static Loader<Cursor> getContactsCursorLoader(Context context, String s) {

        String selection = null;
        String[] selArgs = null;

        // A null or empty term selects every contact with a non-empty display name. Otherwise the
        // term is wrapped in SQL wildcards and bound as an argument rather than spliced into the
        // SQL, so "ann" becomes "%ann%" and matches "Joanna". Any % or _ typed by the user also
        // act as wildcards.
        if (s != null && s.length() > 0) {
            selArgs = new String[]{"%"+s+"%"};
            selection = "display_name LIKE ?";
        } else {
            selection = "display_name<>''";
        }

        // Results are ordered by the provider's sort_key column.
        return new CursorLoader(
                context,
                ContactsTable.contactsUri,
                ContactsTable.contactColumns,
                selection,
                selArgs,
                "sort_key");
    }

    public interface ContactDataColumns {
        String[] contactDataColumns = new String[]{
                ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
        };
    }

    /**
     * Returns one row per data item of the contact; MIMETYPE tells how to read DATA1 to DATA3 in
     * each row.
     */
    public static Loader<Cursor> getContactDataLoader(Context context, String lookupKey) {
        return new CursorLoader(
                context,
                ContactsContract.Data.CONTENT_URI,
                ContactDataColumns.contactDataColumns,
                "lookup=?",
                new String[]{lookupKey},
                null);
    }
}
