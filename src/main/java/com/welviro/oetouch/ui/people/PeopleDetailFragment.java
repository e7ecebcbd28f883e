/*
 * Shows one contact's phone numbers, email addresses and postal addresses as titled sections, and
 * returns a tapped email address to the host. setContact must supply the contact id before
 * onActivityCreated starts loader 0, whose query reads that id. The id and picture URI are written
 * to the instance state and read back in onCreate, so a recreated fragment loads the same contact.
 * When the loader finishes, DetailAdapter sorts the rows by MIME type into per-kind lists and
 * rebuilds its sections; a tap on an email row passes that row's value to the
 * PersonSelectionListener.
 */
package com.welviro.oetouch.ui.people;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.ContactLoaders;
import com.welviro.oetouch.ui.BaseListFragment;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class PeopleDetailFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Optional outlet. When the layout has no such view, the adapter shows the picture as its
     * first list section instead.
     */
    @UIOutlet(value = R.id.picture, required = false)
    private ImageView pictureView;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private String contactId;
    private String pictureUri;
    /**
     * Null when the host does not implement PersonSelectionListener, in which case taps do
     * nothing.
     */
    private PersonSelectionListener listener;
    private DetailAdapter adapter;


    /**
     * Must run before onActivityCreated starts the loader; the values survive recreation only
     * through onSaveInstanceState.
     */
    public void setContact(String contactId, String pictureUri) {
        this.contactId = contactId;
        this.pictureUri = pictureUri;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated fragment is built without setContact, so the id and picture URI come back
        // from the keys written in onSaveInstanceState; a missing key leaves the field null.
        if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("contact-id");
            pictureUri = savedInstanceState.getString("picture-uri");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.fragment_people_detail);

        ImageLoader imageManager = getImageLoader();
        // A larger placeholder than the list uses, sized for the detail picture.
        imageManager.setPlaceholderImage(R.drawable.ic_people_no_picture_lg);
        imageManager.setErrorImage(R.drawable.ic_people_no_picture_lg);

        // create & set the adapter
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // get rid of the divider on the listview
        listView.setDividerHeight(0);
        // With the list divider removed, rows draw their own divider view, hidden on the last row
        // of each section in getRowView.
        listView.setDivider(null);

        // view specific work.
        if (pictureView != null) {
            // The image is loaded here, at 128 dp in pixels, only when the layout has the picture
            // view; otherwise the adapter's picture section loads it.
            imageManager.loadImage(pictureUri, pictureView, UIUtils.dpToPixels(128, getActivity()));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null or empty values are not written, so onCreate reads them back as null.
        if (!StringUtils.isNullOrEmpty(contactId)) {
            outState.putString("contact-id", contactId);
        }

        if (!StringUtils.isNullOrEmpty(pictureUri)) {
            outState.putString("picture-uri", pictureUri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PersonSelectionListener) {
            listener = (PersonSelectionListener)context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // start the loader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // contactId comes from setContact or from saved state, whichever was set before the loader
        // started.
        return ContactLoaders.getContactDataLoader(getActivity(), contactId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // setCursor walks the whole cursor on this thread and rebuilds every section before the
        // list is notified.
        adapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.setCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Id 1 is what getRowId gives email rows, so only email taps finish with an address; other
        // rows get -1.
        if (id == 1L && listener != null) {
            DetailEntry entry = (DetailEntry)adapter.getItem(position);
            if (entry != null) {
                listener.finishWithEmail(entry.value);
            }
        }
    }

    /**
     * One displayed value with the label for its type, shown as title and subtitle.
     */
    private static class DetailEntry {
        public String value;
        public String label;

    }

    /**
     * Turns the contact data cursor into sections kept in two parallel lists: headers holds each
     * section's title and sections holds its rows at the same index. pictureSection and
     * emailSection record where those sections landed, or -1 when absent, and they decide view
     * types, row ids and which header view is built.
     */
    private class DetailAdapter extends SectionedAdapter {
        private Resources resources;
        private Cursor cursor;
        private List<String> headers;
        private List<List<DetailEntry>> sections;
        private List<DetailEntry> phoneEntries;
        private List<DetailEntry> emailEntries;
        private List<DetailEntry> addressEntries;

        private int pictureSection = -1;
        private int emailSection = -1;


        public DetailAdapter() {
            resources = PeopleDetailFragment.this.getResources();
            phoneEntries = new ArrayList<>();
            emailEntries = new ArrayList<>();
            addressEntries = new ArrayList<>();
            headers = new ArrayList<>();
            sections = new ArrayList<>();
        }

        /**
         * Sets the cursor used by the adapter. The cursor will be preprocessed all at once in this
         * method so the process happens on the calling thread.
         *
         * @param cursor The cursor to traverse.
         */
        public void setCursor(Cursor cursor) {
            // clean house!
            phoneEntries.clear();
            // Clearing first means each load rebuilds from scratch, so a reloaded cursor does not
            // add duplicate entries. A null cursor leaves every list empty and both indexes at -1.
            emailEntries.clear();
            addressEntries.clear();
            headers.clear();
            sections.clear();
            emailSection = -1;
            pictureSection = -1;

            this.cursor = cursor;
            if (this.cursor != null) {
                this.cursor.moveToPosition(-1);
                while (this.cursor.moveToNext()) {
                    // Column 1 is compared with the phone, email and postal-address item MIME
                    // types; rows of any other type are skipped.
                    String mime = this.cursor.getString(1);

                    if ("vnd.android.cursor.item/phone_v2".equals(mime)) {
                        addPhoneEntry(this.cursor);

                    } else if ("vnd.android.cursor.item/email_v2".equals(mime)) {
                        addEmailEntry(this.cursor);

                    } else if ("vnd.android.cursor.item/postal-address_v2".equals(mime)) {
                        addAddressEntry(this.cursor);
                    }

                    // NOTE: this is the end of the while loop on the cursor.
                }

                // if we are not using the larger pic, add a section for it first.
                if (pictureView == null) {
                    // For example, with no picture view, no phones, two emails and one address,
                    // the sections are picture 0, email 1 and address 2, so emailSection is 1.
                    // With a picture view and the same data they are email 0 and address 1.
                    pictureSection = 0;

                    // The picture section's header holds the URI string, or an empty string when
                    // it is null, and the section has no rows; createPictureView reads the URI
                    // back through getSectionItem.
                    headers.add(PeopleDetailFragment.this.pictureUri != null ? PeopleDetailFragment.this.pictureUri : "");
                    sections.add(new ArrayList<DetailEntry>());
                }

                // add the phone numbers to the display
                if (phoneEntries.size() > 0) {
                    headers.add(resources.getString(R.string.people_det_type_phone));
                    sections.add(phoneEntries);
                }

                // add any email addresses to the display.
                if (emailEntries.size() > 0) {
                    // Taken before the add, so it equals the index the email section is about to
                    // occupy.
                    emailSection = headers.size();
                    headers.add(resources.getString(R.string.people_det_type_email));
                    sections.add(emailEntries);
                }

                // add postal addresses.
                if (addressEntries.size() > 0) {
                    headers.add(resources.getString(R.string.people_det_type_addr));
                    sections.add(addressEntries);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getRowCount(int section) {
            return sections.get(section).size();
        }

        @Override
        public int getSectionViewType(int section) {
            // The picture section uses view type 0 and every other header type 1, matching the
            // count of 2 below.
            return (section == pictureSection) ? 0 : 1;
        }

        @Override
        public int getSectionTypeCount() {
            return 2;
        }

        @Override
        public Object getSectionItem(int section) {
            return headers.get(section);
        }

        @Override
        public Object getRowItem(Position position) {
            // A section of -1 is answered with null instead of indexing the lists.
            if (position.section == -1) {
                return null;
            }

            return sections.get(position.section).get(position.row);
        }

        @Override
        public long getRowId(Position position) {
            // rows of the email section get id 1 so a click can pick them.
            return (position.section == emailSection) ? 1L : -1L;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            // The picture section gets its own layout and every other section a text header.
            return (section == pictureSection) ? createPictureView(section, convertView, parent) :
                    createHeaderView(section, convertView, parent);
        }

        private View createPictureView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PeopleDetailFragment.this.getContext()).inflate(R.layout.list_item_people_picture, parent, false);
            }

            // Reads back the URI stored as the picture section's header.
            String pictureUri = (String)getSectionItem(section);
            PictureViewHolder holder = PictureViewHolder.from(convertView);

            // set the picture!
            PeopleDetailFragment.this.getImageLoader().loadImage(pictureUri, holder.picture);

            return convertView;
        }

        private View createHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PeopleDetailFragment.this.getContext()).inflate(R.layout.list_item_people_hdr, parent, false);
            }

            IconTextHolder holder = IconTextHolder.from(convertView);
            holder.title.setText((String)getSectionItem(section));

            return convertView;
        }

        @Override
        public View getRowView(Position position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PeopleDetailFragment.this.getContext()).inflate(R.layout.list_item_people_det, parent, false);
            }

            DetailEntry entry = (DetailEntry)getRowItem(position);
            DetailViewHolder holder = DetailViewHolder.from(convertView);
            // The value fills the first line and the type label the second.
            holder.title.setText(entry.value);
            holder.subtitle.setText(entry.label);

            // if this is the last row of the section get rid of the divider.
            holder.divider.setVisibility((position.row == getRowCount(position.section) - 1) ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        private void addPhoneEntry(Cursor cursor) {
            DetailEntry entry = new DetailEntry();
            // Column 2 holds the number and column 3 its type code; column 4 gives the label only
            // for TYPE_CUSTOM.
            entry.value = cursor.getString(2);

            // now set the label based on type.
            switch (cursor.getInt(3)) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    entry.label = resources.getString(R.string.people_entry_type_home);
                    break;

                // Work mobile and work pager numbers share the work label, not the mobile one.
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    entry.label = resources.getString(R.string.people_entry_type_work);
                    break;

                // The default sits mid-switch, but Java still matches every listed case first, so
                // it applies only to unlisted type codes; TYPE_MOBILE below still gets the mobile
                // label.
                default:
                    entry.label = resources.getString(R.string.people_entry_type_other);
                    break;

                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    entry.label = resources.getString(R.string.people_entry_type_mobile);
                    break;

                // All three fax types share one fax label.
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                    entry.label = resources.getString(R.string.people_entry_type_fax);
                    break;

                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                    entry.label = resources.getString(R.string.people_entry_type_main);
                    break;

                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    // A custom type shows column 4 as its label; a null there leaves the subtitle
                    // empty.
                    entry.label = cursor.getString(4);
                    break;
            }

            phoneEntries.add(entry);
        }

        private void addEmailEntry(Cursor cursor) {
            DetailEntry entry = new DetailEntry();
            // Emails use the same columns as phones: value in 2, type code in 3 and custom label
            // in 4.
            entry.value = cursor.getString(2);

            switch (cursor.getInt(3)) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    entry.label = resources.getString(R.string.people_entry_type_home);
                    break;

                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    entry.label = resources.getString(R.string.people_entry_type_work);
                    break;

                default:
                    entry.label = resources.getString(R.string.people_entry_type_other);
                    break;

                // As with phones, this case follows the default but is still matched before it.
                case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                    entry.label = resources.getString(R.string.people_entry_type_mobile);
                    break;

                case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                    entry.label = cursor.getString(4);
                    break;
            }

            emailEntries.add(entry);
        }

        private void addAddressEntry(Cursor cursor) {
            DetailEntry entry = new DetailEntry();
            // Postal rows use the same column layout, with the address text in column 2.
            entry.value = cursor.getString(2);

            switch (cursor.getInt(3)) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    entry.label = resources.getString(R.string.people_entry_type_home);
                    break;

                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    entry.label = resources.getString(R.string.people_entry_type_work);
                    break;

                default:
                    entry.label = resources.getString(R.string.people_entry_type_other);
                    break;

                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                    entry.label = cursor.getString(4);
                    break;
            }

            addressEntries.add(entry);
        }

    }

    /**
     * Caches the picture view of the picture section's layout in the view's tag, as the other
     * holders do.
     */
    private static class PictureViewHolder extends BaseViewHolder2 {
        @UIOutlet(R.id.picture)
        public ImageView picture;

        public PictureViewHolder(View v) {
            super(v);
        }


        public static PictureViewHolder from(View v) {
            PictureViewHolder h = (PictureViewHolder)v.getTag();

            if (h == null) {
                h = new PictureViewHolder(v);
                v.setTag(h);
            }

            return h;
        }
    }

    /**
     * Maps the standard text1 and text2 ids to the value and label, plus the row's own divider.
     */
    private static class DetailViewHolder extends BaseViewHolder2 {
        @UIOutlet(value = android.R.id.text1)
        public TextView title;
        @UIOutlet(android.R.id.text2)
        public TextView subtitle;
        @UIOutlet(R.id.divider)
        public View divider;

        public DetailViewHolder(View itemView) {
            super(itemView);
        }

        public static DetailViewHolder from(View v) {
            DetailViewHolder h = (DetailViewHolder)v.getTag();

            if (h == null) {
                h = new DetailViewHolder(v);
                v.setTag(h);
            }

            return h;
        }
    }
}
