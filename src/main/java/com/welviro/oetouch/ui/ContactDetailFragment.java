/*
 * Shows one Contact as a grouped list: a name card, an address card, then phone and email sections
 * only when the contact has entries. Taps on phone or email rows become dial or mail intents. The
 * contact comes from setContact or the saved-state parcel and must be present before onCreateView,
 * because ContactAdapter reads it when constructed. The adapter fixes the section numbers once.
 * getRowId then gives every phone row one shared id and every email row another; onItemClick uses
 * that id to choose the action, and locate to find the exact row.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Contact;
import com.welviro.oetouch.model.Email;
import com.welviro.oetouch.model.Phone;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.intents.ContactIntents;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String STATE_CONTACT = "contact";

    /**
     * Also saved and restored as a Parcelable, so it survives recreation without setContact being
     * called again.
     */
    private Contact contact;
    private ContactAdapter adapter;

    @UIOutlet(R.id.list_view)
    private ListView listView;

    public void setContact(final Contact c) {
        contact = c;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            contact = (Contact) savedInstanceState.getParcelable(STATE_CONTACT);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no contact was set, and onCreate then leaves the field null.
        if (contact != null) {
            outState.putParcelable(STATE_CONTACT, contact);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = createContentView(inflater, container, R.layout.simple_list_grouped);
        // The adapter copies the contact's data now, so a later setContact does not change the
        // list until the view is rebuilt.
        adapter = new ContactAdapter(contact);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(UIUtils.getColor(getContext(), R.color.lt_gray_bg));
        return v;
    }

    @Override
    protected void configureToolbar(final ActionBarState actionBarState) {
        actionBarState.setTitleResId(R.string.title_contact_det);
        actionBarState.setThemeId(R.menu.contact_detail);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_contact:
                if (contact != null) {
                    startActivity(ContactIntents.addContact(contact));
                }
                // The tap is consumed even without a contact, so it does nothing rather than
                // reaching the base class.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // -----
    // INTERFACE - AdapterView.OnItemClickListener
    // -----
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Maps the flat list position to a section and row, which callPhone and sendEmail need to
        // fetch the exact Phone or Email.
        SectionedAdapter.Position pos = adapter.locate(position);
        // row ids are truncated to int here: email rows map to -2, phone rows to -1
        switch ((int) id) {
            case -2: // email
                sendEmail(pos);
                break;
            case -1: // phone
                callPhone(pos);
                break;
            // Name and address rows carry ids 0 and 1 and end up here.
            default:
                // ignore
        }
    }

    // -----
    // Private Methods
    // -----
    private void callPhone(final SectionedAdapter.Position pos) {
        // The cast holds because only phone rows carry the id routed here. Nothing happens for a
        // blank number or when the factory returns no intent.
        final Phone phone = (Phone) adapter.getRowItem(pos);
        if (!StringUtils.isNullOrEmpty(phone.getNumber())) {
            Intent i = IntentFactory.createDialIntent(getActivity(), phone.getNumber());
            if (i != null) {
                startActivity(i);
            }
        }
    }

    private void sendEmail(final SectionedAdapter.Position pos) {
        // Blank addresses are ignored. Otherwise the intent is started directly, with null for the
        // other two arguments.
        final Email email = (Email) adapter.getRowItem(pos);
        if (!StringUtils.isNullOrEmpty(email.getAddress())) {
            startActivity(IntentFactory.createEmailIntent(email.getAddress(), null, null));
        }
    }

    // -----
    // INNER CLASS: ContactAdapter
    // Displays contact information
    // -----
    private class ContactAdapter extends SectionedAdapter {

        /**
         * Formatted once in the constructor; the list never reads the Contact again.
         */
        private String title;
        private String address;
        private List<Phone> phones;
        private List<Email> emails;
        /**
         * Section indexes are -1 when that group is absent, so no real section index matches them.
         */
        private int phoneSection = -1;
        private int emailSection = -1;
        private List<String> sections;

        /**
         * Sections 0 and 1 always exist. Phones take section 2 if present, and emails take 3 after
         * phones or 2 otherwise. For example, no phones and two emails give sections name, address
         * and emails, with emailSection 2 and phoneSection -1.
         */
        public ContactAdapter(final Contact c) {
            title = buildTitle(c);
            address = buildAddress(c);
            phones = c.getPhones();
            emails = c.getEmails();
            Resources r = getResources();
            sections = new ArrayList<>();
            sections.add(r.getString(R.string.section_contact_name));
            sections.add(r.getString(R.string.section_addr));
            if (CollectionUtils.hasItems(phones)) {
                phoneSection = 2;
                sections.add(r.getString(R.string.section_phones));
            }
            if (CollectionUtils.hasItems(emails)) {
                emailSection = phoneSection > 0 ? phoneSection + 1 : 2;
                sections.add(r.getString(R.string.section_emails));
            }
        }

        // Row Types >>
        // 0: title + address
        // 1: phone & email
        @Override
        public int getHeaderTypeCount() {
            return 2;
        }

        @Override
        public int getRowViewType(final Position position) {
            // Type 1 rows use list_item_phone_email and type 0 rows use the card layout. Separate
            // types mean a recycled view passed to a bind method comes from the matching layout.
            if (position.section == emailSection || position.section == phoneSection) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getRowCount(final int section) {
            // Phone and email sections have one row per entry, and name and address have a single
            // row each.
            if (section == phoneSection){
                return phones.size();
            }
            if (section == emailSection) {
                return emails.size();
            }
            return 1;
        }

        @Override
        public Object getSectionItem(final int section) {
            return sections.get(section);
        }

        @Override
        public Object getRowItem(final Position pos) {
            // Returns a String for the first two sections and a Phone or Email after them, which
            // is why callPhone and sendEmail cast the result.
            if (pos.section == 0) {
                return title;
            }
            if (pos.section == 1) {
                return address;
            }
            if (pos.section == phoneSection) {
                return phones.get(pos.row);
            }
            if (pos.section == emailSection) {
                return emails.get(pos.row);
            }
            return null;
        }

        @Override
        public long getRowId(final Position pos) {
            // Name and address rows reuse their section number as id. Every row in a phone or
            // email section gets the same id, so the id tells only the kind of row.
            if (pos.section == 0 || pos.section == 1) {
                return pos.section;
            }
            if (pos.section == phoneSection) {
                return Long.MAX_VALUE;
            }
            if (pos.section == emailSection) {
                return Long.MAX_VALUE - 1;
            }
            return -1;
        }

        @Override
        public View getSectionView(final int section, final View headerView, final ViewGroup parent) {
            final String section_name = (String)getSectionItem(section);
            // The section title is the resource string added in the constructor, drawn as a card
            // heading.
            return StdListHeadings.cardHeading(getContext(), headerView, section_name);
        }

        @Override
        public View getRowView(final Position pos, final View v, final ViewGroup parent) {
            if (pos.section == 0) {
                return bindHeading(title, v, parent);
            }
            if (pos.section == 1) {
                return bindHeading(address, v, parent);
            }
            if (pos.section == phoneSection) {
                return  bindPhoneView(pos, v, parent);
            }
            if (pos.section == emailSection) {
                return bindEmailView(pos, v, parent);
            }
            return null;
        }

        /**
         * Reuses the convert view when one is given, otherwise inflates the card layout. Either
         * way the text goes into the holder's title.
         */
        private View bindHeading(final String text, final View v, final ViewGroup parent) {
            final View view = (v != null) ? v
                    : LayoutInflater.from(getContext()).inflate(R.layout.simple_list_card, parent, false);
            final IconTextHolder holder = IconTextHolder.from(view);
            holder.title.setText(text);
            return view;
        }

        private View bindPhoneView(final Position pos, final View v, final ViewGroup parent) {
            final View view = (v != null) ? v
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_phone_email, parent, false);
            // The number is shown as the title and the phone type as the subtitle.
            final Phone phone = phones.get(pos.row);
            final IconTextHolder holder = IconTextHolder.from(view);
            holder.icon.setImageResource(R.drawable.ic_call);
            holder.title.setText(phone.getNumber());
            holder.subtitle.setText(phone.getType());
            return view;
        }

        private View bindEmailView(final Position pos, final View v, final ViewGroup parent) {
            final View view = (v != null) ? v
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_phone_email, parent, false);
            // Same layout as phone rows, with the email icon, the address as the title and the
            // email type as the subtitle.
            final Email email = emails.get(pos.row);
            final IconTextHolder holder = IconTextHolder.from(view);
            holder.icon.setImageResource(R.drawable.ic_email);
            holder.title.setText(email.getAddress());
            holder.subtitle.setText(email.getType());
            return view;
        }

        private String buildTitle(final Contact c) {
            String t = c.getTitle();
            if (StringUtils.isNullOrEmpty(t)) {
                // Without a job title the name fits on one line. With one, for example Buyer, the
                // first and last names are followed by Buyer on a second line.
                return String.format("%s %s", c.getFirstName(), c.getLastName());
            }
            return String.format("%s %s\n%s", c.getFirstName(), c.getLastName(), t);
        }

        private String buildAddress(final Contact c) {
            final Address addr = c.getAddress();
            // A null address gives an empty string, so the address card still shows one row.
            if (addr != null) {
                List<String> lines = new ArrayList<>();
                if (!StringUtils.isNullOrEmpty(addr.getAddressLine1())) {
                    lines.add(addr.getAddressLine1());
                }
                if (!StringUtils.isNullOrEmpty(addr.getAddressLine2())) {
                    lines.add(addr.getAddressLine2());
                }
                // The locality line is always added, even when its parts are missing, with each
                // null part shown as empty text. A locality A, region B and no postal code give
                // "A, B  ".
                String cityState = String.format("%s, %s  %s", addr.getLocality() == null ? "" : addr.getLocality(),
                        addr.getRegion() == null ? "" : addr.getRegion(),
                        addr.getPostalCode() == null ? "" : addr.getPostalCode());
                lines.add(cityState);
                // Non-empty street lines come first, then the locality line, passed to makeString
                // with a newline separator.
                return StringUtils.makeString(lines, "\n");
            }
            return "";
        }
    }
}
