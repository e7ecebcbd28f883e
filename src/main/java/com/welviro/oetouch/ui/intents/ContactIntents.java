/*
 * Builds an intent that opens the device address book's "new contact" form, filled in from a
 * Contact, through one static factory on a class that is never instantiated. Each field goes in as
 * its own extra only when the contact has a value for it, so absent data leaves that form field
 * blank.
 */
package com.welviro.oetouch.ui.intents;

import android.content.Intent;
import android.provider.ContactsContract;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Email;
import com.welviro.oetouch.model.Phone;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents that hand a customer contact to the device's address book.
 */
public final class ContactIntents {

    /**
     * Only the static factory is meant to be used, so instances are blocked.
     */
    private ContactIntents() {
    }

    /**
     * Opens the address book's "new contact" form filled with the contact's name, title, first
     * phone, first e-mail and address.
     */
    public static Intent addContact(Contact contact) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        // First and last name are joined with a space and trimmed: a null first name with last
        // name "Reyes" gives "Reyes", and both null give "", which adds no NAME extra.
        String name = (StringUtils.emptyIfNull(contact.getFirstName()) + " " + StringUtils.emptyIfNull(contact.getLastName())).trim();
        if (!name.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (!StringUtils.isNullOrEmpty(contact.getTitle())) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getTitle());
        }
        // Only the first phone and the first e-mail are sent; any others are dropped.
        if (CollectionUtils.hasItems(contact.getPhones())) {
            Phone phone = contact.getPhones().get(0);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.getNumber());
        }
        if (CollectionUtils.hasItems(contact.getEmails())) {
            Email email = contact.getEmails().get(0);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email.getAddress());
        }
        Address address = contact.getAddress();
        if (address != null && !address.isEmpty()) {
            List<String> lines = new ArrayList<>();
            // Locality, region and postal code are joined with single spaces and then trimmed, so
            // a missing middle part leaves two spaces: "Austin", null, "78701" gives "Austin
            // 78701".
            String cityLine = (StringUtils.emptyIfNull(address.getLocality()) + " " + StringUtils.emptyIfNull(address.getRegion())
                    + " " + StringUtils.emptyIfNull(address.getPostalCode())).trim();
            // Null or empty lines are skipped, including a city line that trimmed down to "".
            for (String line : new String[] { address.getAddressLine1(), address.getAddressLine2(), cityLine }) {
                if (!StringUtils.isNullOrEmpty(line)) {
                    lines.add(line);
                }
            }
            String postal = StringUtils.makeString(lines, "\n");
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, postal);
        }
        return intent;
    }
}
