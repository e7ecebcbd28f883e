/*
 * Builds a plain-text e-mail body from the user's text, a "--" signature separator and labelled
 * lines. Those lines draw on the signed-in SDK user, the given app user, the customer selected in
 * the session and the device build. buildBody is the only entry point, and appendLine drops any
 * line whose value is null or empty, so the signature holds only the details that are known.
 */
package com.welviro.oetouch.util;

import android.os.Build;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.util.StringUtils;

/**
 * Builds the body of the feedback and photo e-mails: the user's text followed by who sent it,
 * for which customer, and from which device.
 */
public final class EmailBuilder {

    /**
     * Private, so the class is used only through its static method.
     */
    private EmailBuilder() {
    }

    public static String buildBody(User user, CharSequence text) {
        StringBuilder body = new StringBuilder();
        // A null text still yields a body: the separator and the signature lines.
        if (text != null) {
            body.append(text);
        }
        body.append("\n\n--\n");
        NovoUser novoUser = NovoUser.getCurrentUser();
        // The SDK user's name is passed first and the contact name second. The contact name is
        // "first last", with a null last name turned into an empty string, and it is built only
        // when a first name exists.
        String name = StringUtils.firstNonEmpty(novoUser != null ? novoUser.getName() : null,
                user.getContactFirstName() != null ? user.getContactFirstName() + " " + StringUtils.emptyIfNull(user.getContactLastName()) : null);
        appendLine(body, "From", name);
        appendLine(body, "User", novoUser != null ? novoUser.getUsername() : null);
        appendLine(body, "E-mail", user.getEmail());
        appendLine(body, "Phone", user.getPhone());
        Customer customer = UserSessionManager.getSelectedCustomer();
        // With no customer selected, the Customer line is left out entirely.
        if (customer != null) {
            appendLine(body, "Customer", customer.getName() + " (" + customer.getCustomerId() + ")");
        }
        appendLine(body, "Device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        return body.toString();
    }

    /**
     * Writes "Label: value" and a newline only for a non-empty value, so missing details leave no
     * blank labels.
     */
    private static void appendLine(StringBuilder body, String label, String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            body.append(label).append(": ").append(value).append('\n');
        }
    }
}
