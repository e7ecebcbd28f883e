package com.welviro.oetouch.ui.people;

/**
 * Implemented by the activity hosting the people picker. The list and detail fragments find it
 * through the context they are attached to.
 */
public interface PersonSelectionListener {
    /**
     * Opens the detail page of one address-book contact, titled with the contact's name.
     */
    void showPersonDetail(String title, String contactId, String pictureUri);

    /**
     * Ends the picker, handing the chosen e-mail address back to the caller.
     */
    void finishWithEmail(String email);
}
