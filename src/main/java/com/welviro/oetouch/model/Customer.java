/*
 * Holds a customer as a parcelable bean, groups customers in CustomerList for ItemsWrapper
 * consumers, and adds one derived operation, matches, for free-text filtering. Every other
 * accessor only stores or returns its field.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;

import java.util.List;
import java.util.Locale;

/**
 * A bill-to or ship-to customer. index is an alternate display name; shipBranch the branch that
 * ships to it.
 */
@JsonModel
public class Customer extends JsonParcelable {
    public static final Parcelable.Creator<Customer> CREATOR = createCreator(Customer.class);

    private String customerId;
    private String name;
    private String index;
    private String billToCustomerName;
    private Address address;
    private String shipBranch;
    private List<Phone> phones;
    private List<Email> emails;
    private String insideSalesperson;
    private String outsideSalesperson;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getBillToCustomerName() {
        return billToCustomerName;
    }

    public void setBillToCustomerName(String billToCustomerName) {
        this.billToCustomerName = billToCustomerName;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getShipBranch() {
        return shipBranch;
    }

    public void setShipBranch(String shipBranch) {
        this.shipBranch = shipBranch;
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

    public String getInsideSalesperson() {
        return insideSalesperson;
    }

    public void setInsideSalesperson(String insideSalesperson) {
        this.insideSalesperson = insideSalesperson;
    }

    public String getOutsideSalesperson() {
        return outsideSalesperson;
    }

    public void setOutsideSalesperson(String outsideSalesperson) {
        this.outsideSalesperson = outsideSalesperson;
    }

    /**
     * True when every whitespace-separated keyword occurs, ignoring case, in the id, name, index,
     * bill-to name or address. Blank keywords match every customer.
     */
    public boolean matches(String keywords) {
        // A null keyword string matches every customer, just as a blank one does.
        if (keywords == null) {
            return true;
        }
        StringBuilder text = new StringBuilder();
        // Each value is prefixed with a space and nulls become empty strings. Because the split
        // leaves keywords with no whitespace, a keyword can never match text that spans two
        // fields.
        for (String s : new String[] { customerId, name, index, billToCustomerName }) {
            text.append(' ').append(StringUtils.emptyIfNull(s));
        }
        // A customer without an address is still searched by its other fields.
        if (address != null) {
            for (String s : new String[] { address.getAddressLine1(), address.getAddressLine2(),
                    address.getLocality(), address.getRegion(), address.getPostalCode() }) {
                text.append(' ').append(StringUtils.emptyIfNull(s));
            }
        }
        // Both the text and the keywords are lowercased with the same default locale, which is
        // what makes the comparison ignore case.
        String haystack = text.toString().toLowerCase(Locale.getDefault());
        // trim runs first because splitting a string that starts with a space on \\s+ gives an
        // empty first token. A blank string trims to empty and splits to one empty token, and
        // contains("") is true, so blank input matches. Example: "  Main  ohio " becomes
        // ["main","ohio"], and a customer with street Main St in Ohio matches.
        for (String keyword : keywords.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (!haystack.contains(keyword)) {
                return false;
            }
        }
        return true;
    }

    @JsonModel
    public static class CustomerList implements ItemsWrapper<Customer> {
        private List<Customer> items;

        @Override
        public List<Customer> getItems() {
            return items;
        }

        public void setItems(List<Customer> items) {
            this.items = items;
        }
    }
}
