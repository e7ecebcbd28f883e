/*
 * Holds one contact person as a parcelable bean with an address and lists of Phone and Email, and
 * groups contacts in ContactList for ItemsWrapper consumers. Each accessor only stores or returns
 * its field, so the lists are shared by reference and stay null until set.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

@JsonModel
public class Contact extends JsonParcelable {
    /**
     * Android unparcels a Parcelable through its public static CREATOR field, so this field must
     * keep its name.
     */
    public static final Parcelable.Creator<Contact> CREATOR = createCreator(Contact.class);

    private String firstName;
    private String lastName;
    private String title;
    private Address address;
    private List<Phone> phones;
    private List<Email> emails;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    @JsonModel
    public static class ContactList implements ItemsWrapper<Contact> {
        /**
         * Null until set, so getItems can return null instead of an empty list.
         */
        private List<Contact> items;

        @Override
        public List<Contact> getItems() {
            return items;
        }

        public void setItems(List<Contact> items) {
            this.items = items;
        }
    }
}
