/*
 * Shows the device's contacts as a searchable list grouped under first-letter headers, and passes
 * a tapped contact to the hosting activity. Loading starts in onActivityCreated. It either starts
 * loader 0 at once or first asks for contact permissions under request code 1, and the permission
 * callback then starts the same loader or shows the no-access state. Each edit to the search box
 * restarts loader 0, and onCreateLoader reads the box's current text, so the query and the
 * highlighted match come from the same field. Each loaded cursor is swapped into ContactsAdapter,
 * which splits it into letter sections and draws each row.
 */
package com.welviro.oetouch.ui.people;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.PermissionHelper;
import com.welviro.oetouch.managers.ContactLoaders;
import com.welviro.oetouch.ui.BaseListFragment;
import com.welviro.oetouch.ui.adapters.SectionCursorAdapter;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    @UIOutlet(R.id.list_view)
    private ListView listView;
    @UIOutlet(R.id.search_text_input)
    private EditText searchInput;

    /**
     * Created in onCreateView. onActivityCreated runs after that, so the adapter exists by the
     * time loadContacts can start the loader that feeds it.
     */
    private ContactsAdapter adapter;
    /**
     * Set only when the attached context implements PersonSelectionListener; otherwise it stays
     * null and row taps do nothing.
     */
    private PersonSelectionListener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate ui
        View view = createContentView(inflater, container, R.layout.fragment_people_list, R.id.content_host);

        // get the manager so we can set various properties on it.
        ImageLoader imageManager = getImageLoader();
        // The placeholder and error drawables are the same, so a picture that is still loading
        // looks the same as one that failed.
        imageManager.setPlaceholderImage(R.drawable.ic_people_no_picture);
        imageManager.setErrorImage(R.drawable.ic_people_no_picture);

        // The requested image size is the theme's preferred list item height, so thumbnails are
        // sized to the row.
        int itemHeight = UIUtils.getThemeDimension(getActivity(), android.R.attr.listPreferredItemHeight);
        imageManager.setImageSize(itemHeight);

        // set up the search ui.
        searchInput.addTextChangedListener(this);
        // Editor actions go to onEditorAction, which only hides the keyboard, because typing
        // already triggers the query.
        searchInput.setOnEditorActionListener(this);
        KeyboardUtils.setupKeyboard(getContext(), searchInput);

        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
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
        // Permission checks and the loader start wait until the activity exists, since both use
        // getActivity().
        loadContacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the one loadContacts passes to requestPermissions; any other code goes to the
        // superclass unchanged.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked: READ_CONTACTS, the first of the three permissions
        // requested. An empty array, as after a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // start the loader.
            getLoaderManager().initLoader(0, null, this);
        } else {
            showNoPermission();
        }
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The search text is read when the loader is created, so restartLoader in afterTextChanged
        // yields a query for the text just typed; an empty box passes an empty string.
        return ContactLoaders.getContactsCursorLoader(getActivity(), searchInput.getText().toString());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference so the list no longer reads a cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // locate maps the flat list position to a section and row. A row of -1 means no contact
        // row was hit, so the tap is ignored.
        SectionedAdapter.Position pos = adapter.locate(position);
        if (pos.row == -1) {
            return;
        }

        if (listener != null) {
            Cursor cursor = adapter.getCursorForPosition(pos);
            if (cursor != null) {
                // Column 2 is the same name the row shows and becomes the detail title; column 1
                // is passed on as the contact id, and column 3 supplies the picture through
                // getPictureUri.
                String title = cursor.getString(2);
                String contactId = cursor.getString(1);

                listener.showPersonDetail(title, contactId, getPictureUri(cursor));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing for now
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit, including clearing the box, restarts loader 0 so onCreateLoader builds a new
        // query from the current text.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // if action done is like the button is pressed so dismiss the keyboard and
        // let the results show.
        if (v == searchInput) {
            // Any editor action from the search box, whatever its actionId, clears focus and is
            // consumed.
            UIUtils.clearFocus(searchInput, getActivity());
            return true;
        }

        return false;
    }

    private void loadContacts() {
        // When READ_CONTACTS is already granted the loader starts at once. Otherwise all three
        // permissions are requested together under code 1, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // start the loader.
            getLoaderManager().initLoader(0, null, this);

        } else {
            // When canRequestPermission(1) is false, no dialog is shown and the content host goes
            // straight to its no-access state.
            if (PermissionHelper.canRequestPermission(1)) {
                requestPermissions(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, 1);

            } else {
                // we have no access to the contacts from here on out.
                showNoPermission();
            }
        }
    }

    private void showNoPermission() {
        getContentHost().showNoAccess();
    }

    /**
     * Holds a row's picture, name and divider views. from() stores the holder in the view's tag so
     * a recycled row reuses it instead of creating a new holder.
     */
    private static class ContactViewHolder extends BaseViewHolder2 {
        @UIOutlet(R.id.picture)
        public ImageView picture;
        @UIOutlet(R.id.displayname)
        public TextView displayName;
        @UIOutlet(R.id.divider)
        public View divider;


        public ContactViewHolder(View itemView) {
            super(itemView);
        }

        public static ContactViewHolder from(View v) {
            // The cast treats any existing tag as a ContactViewHolder, so these row views must
            // carry no other tag.
            ContactViewHolder h = (ContactViewHolder)v.getTag();

            if (h == null) {
                h = new ContactViewHolder(v);
                v.setTag(h);
            }

            return h;
        }
    }

    private class ContactsAdapter extends SectionCursorAdapter {
        /**
         * Built once in the constructor with the textSearchHighlight style and applied to the
         * matched part of each row's name.
         */
        private TextAppearanceSpan highlightSpan;

        public ContactsAdapter() {
            highlightSpan = new TextAppearanceSpan(ContactListFragment.this.getActivity(), R.style.textSearchHighlight);
        }

        @Override
        @SuppressLint("DefaultLocale")
        protected List<Section> createSections(Cursor cursor) {
            // Splits the sorted cursor into runs of equal upper-cased first letters from column 4.
            // For example, the names adam, Anna and bob give section A starting at 0 with 2 rows,
            // then section B starting at 2 with 1 row. A blank name joins the current run; as the
            // first row it starts a run titled with a space. An empty cursor gives no sections.
            List<Section> sections = new ArrayList<>();

            int pos = 0;
            int sectionStartPos = -1;
            char lastLetter = ' ';
            char letter;
            int length = 0;

            // this assumes the cursor is sorted by this column
            cursor.moveToPosition(-1);
            // Rewinding to -1 first makes moveToNext visit every row, even when the cursor was
            // left positioned by earlier use.
            while (cursor.moveToNext()) {
                // the first letter of the name determines the section
                String displayName = cursor.getString(4);
                if (displayName != null && displayName.length() > 0) {
                    // toUpperCase uses the device's default locale, and only the first character
                    // decides the section.
                    letter = displayName.toUpperCase().charAt(0);
                } else {
                    // A row with no name continues the current run, or starts the first one.
                    letter = lastLetter;
                }

                // if the 2 letters have changed them we can stop tracking this section.
                if (letter != lastLetter || sectionStartPos < 0) {
                    // On the first row nothing has been collected yet, so no section is added;
                    // later letter changes close the previous run before starting the next.
                    if (sectionStartPos >= 0) {
                        sections.add(new Section(Character.toString(lastLetter), sectionStartPos, length));
                    }

                    lastLetter = letter;
                    sectionStartPos = pos;
                    length = 0;
                }

                length++;
                pos++;
            }

            // add the last one if there is still something left.
            if (length > 0 && sectionStartPos >= 0) {
                // The last run has no letter change after it to close it, so it is added here.
                sections.add(new Section(Character.toString(lastLetter), sectionStartPos, length));
            }

            return sections;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ContactListFragment.this.getContext()).inflate(R.layout.list_item_people_hdr, parent, false);
            }

            IconTextHolder holder = IconTextHolder.from(convertView);
            holder.title.setText((String) getSectionItem(section));

            return convertView;
        }

        @Override
        public View getCursorRowView(Position position, Cursor cursor, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ContactListFragment.this.getContext()).inflate(R.layout.list_item_people, parent, false);
            }

            // The section is needed for the divider check below, which compares the row with the
            // section's row count.
            Section section = getSection(position);
            ContactViewHolder holder = ContactViewHolder.from(convertView);

            CharSequence formattedName = cursor.getString(2);
            Pair<Integer, Integer> highlightRange = findHighlightRange((String)formattedName);
            if (highlightRange != null) {
                // A span copy is built only when the search text occurs in the name; otherwise the
                // plain string is shown.
                SpannableString buffer = new SpannableString(formattedName);
                buffer.setSpan(highlightSpan, highlightRange.first, highlightRange.second, 0);

                formattedName = buffer;
            }

            // get the picture
            ContactListFragment.this.getImageLoader().loadImage(ContactListFragment.this.getPictureUri(cursor), holder.picture);
            // A recycled row gets its name replaced here and its picture reloaded for the new
            // cursor row, so no earlier contact's data remains.
            holder.displayName.setText(formattedName);

            // if this is the last row get rid of the divider.
            holder.divider.setVisibility((position.row == section.count - 1) ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        @SuppressLint("DefaultLocale")
        private Pair<Integer, Integer> findHighlightRange(String displayName) {
            // For example, the search "an" against "Joanna" gives "joanna".indexOf("an") = 2, so
            // the range is 2 to 4 and characters 2 and 3 are highlighted. Only the first match is
            // marked, and an empty search returns null.
            Editable text = searchInput.getText();
            if (text == null || text.length() == 0) {
                return null;
            }

            String match = text.toString().toLowerCase();
            // Both sides are lower-cased with the default locale, so the match ignores case.
            int index = displayName.toLowerCase().indexOf(match);
            return (index >= 0) ? Pair.create(index, index + match.length()) : null;
        }

    }

    /**
     * Column 3 of the contacts cursor holds the picture URI, used for row thumbnails and passed on
     * to the detail screen.
     */
    private String getPictureUri(Cursor cursor) {
        return cursor.getString(3);
    }
}
