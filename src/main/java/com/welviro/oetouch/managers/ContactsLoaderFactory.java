/*
 * Fetches the server-side contact list for the session's customer through a NovoLoader. The
 * customer id is passed as the customerId query parameter, and maxresults is set to "-1".
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.model.Contact;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class ContactsLoaderFactory {

    public static Loader<List<Contact>> getContactsLoader(Context context) {
        ObjectListRequest<Contact, Contact.ContactList> req = ObjectListRequest.GET("/contacts", Contact.class, Contact.ContactList.class)
                .addQueryParam("customerId", UserSessionManager.getCustomerId())
                .addQueryParam("maxresults", "-1");

        return NovoLoader.loaderFor(context, req);
    }
}
