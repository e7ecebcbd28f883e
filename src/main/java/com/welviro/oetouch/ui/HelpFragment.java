/*
 * Builds a sectioned help list with fixed help and form rows plus an info section filled from a
 * loader of page names. Each row gets an id of section times ten plus row, capped at ITEM_OTHER,
 * and onItemClick switches on that id to open an HTML page, the scanner page, a feedback email or
 * the non-stock form. Info rows all share the capped id, so their click opens the page named by
 * the row item. The loader result drops the FAQ and Contact pages, which already have fixed rows,
 * and is sorted case-insensitively before display.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.util.EmailBuilder;
import com.welviro.oetouch.managers.HelpManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a view which allows a user to view support and feedback information.
 *
 */

public class HelpFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<String>>,
		AdapterView.OnItemClickListener {
	/**
	 * Page names opened by the fixed Contact and FAQ rows; the same names are filtered out of the
	 * loaded info pages.
	 */
	private static final String FAQ_PAGE = "FAQ.html";
	private static final String CONTACT_PAGE = "Contact Us.html";

	// Row ids, see HelpAdapter.getRowId
	private static final int PAGE_CONTACT = 0;
	private static final int PAGE_FAQ = 1;
	private static final int PAGE_SCANNERS = 2;
	private static final int ITEM_OTHER = 20;
	private static final int FORM_FEEDBACK = 10;
	private static final int FORM_NON_STOCK = 11;

	@UIOutlet(R.id.list_view)
	private ListView listView;

	private HelpAdapter adapter;

	/**
	 * The adapter is the content source so the content host can reflect its data.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = createContentView(inflater, container, R.layout.simple_list, R.id.content_host);
		adapter = new HelpAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		getContentHost().setContentSource(adapter);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void configureToolbar(ActionBarState bar) {
		bar.setTitleResId(R.string.title_help);
	}

	/**
	 * The id is the row id from getRowId. The version row gets id 3, which no case matches, so
	 * clicking it does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the type of item the user selected.
		int itemId = (int) id;
		if (itemId != ITEM_OTHER) {
			switch (itemId) {
				case PAGE_CONTACT:
					openHtmlPage(CONTACT_PAGE);
					break;

				case PAGE_FAQ:
					openHtmlPage(FAQ_PAGE);
					break;

				case PAGE_SCANNERS:
					ScannerConfigPage frag = new ScannerConfigPage();
					getNavigator().pushFromCurrent(frag);
					break;

				case FORM_FEEDBACK:
					openFeedbackEmail();
					break;

				case FORM_NON_STOCK:
					openNonStockForm();
					break;
			}
		} else {
			// Every info row shares ITEM_OTHER, so the page is found from the row item at the
			// clicked position, which is the loaded name and keeps its extension.
			String pageName = (String) listView.getItemAtPosition(position);
			if (pageName != null) {
				openHtmlPage(pageName);
			}
		}
	}

	@NonNull
	@Override
	public Loader<List<String>> onCreateLoader(int id, Bundle args) {
		getContentHost().showLoading();
		return HelpManager.createHelpPagesLoader(getActivity());
	}

	/**
	 * Passing null leaves setInfoRows to substitute an empty list, keeping only the fixed
	 * sections.
	 */
	@Override
	public void onLoaderReset(@NonNull Loader<List<String>> loader) {
		getContentHost().showContent();
		adapter.setInfoRows((List<String>) null);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onLoadFinished(@NonNull Loader<List<String>> loader, List<String> data) {
		if (NovoLoader.loadSucceeded(loader)) {
			List<String> viewable = new ArrayList<>();

			if (data != null) {
				// Skip over the FAQ/Contact Us pages since they are displayed in the help section
				for (String page : data) {
					if (!page.toLowerCase().equals(CONTACT_PAGE.toLowerCase()) && !page.toLowerCase().equals(FAQ_PAGE.toLowerCase())) {
						viewable.add(page);
					}
				}
			}

			adapter.setInfoRows(viewable);
			getContentHost().showContent();
		} else {
			getContentHost().showError();
		}
	}

	private void openHtmlPage(String page) {
		HtmlPageFragment frag = new HtmlPageFragment();
		frag.setPage(page);
		getNavigator().pushFromCurrent(frag);
	}

	/**
	 * Without a stored user no email is built and the click does nothing. The address comes from
	 * the user, and the body combines the user with the feedback text.
	 */
	private void openFeedbackEmail() {
		// Setup the email using the stored user info.
		User user = UserSessionManager.getUser();
		if (user == null) {
			return;
		}

		// Initialize the feedback email.
		Resources res = getResources();
		startActivity(IntentFactory.createEmailIntent(user.getFeedbackEmail(),
				res.getString(R.string.feedback_email_sub),
				EmailBuilder.buildBody(user, res.getString(R.string.feedback_email_txt))));
	}

	private void openNonStockForm() {
		NonStockFragment frag = new NonStockFragment();
		getNavigator().pushFromCurrent(frag);
	}

	/**
	 * The adapter which populates the help, forms and info sections.
	 */
	private class HelpAdapter extends SectionedAdapter {
		private List<String> sectionTitles;
		private List<String> helpRows;
		private List<String> formRows;
		private List<String> infoRows;

		public HelpAdapter() {
			Resources res = getResources();
			sectionTitles = new ArrayList<>();
			sectionTitles.add(res.getString(R.string.section_help));
			sectionTitles.add(res.getString(R.string.section_forms));
			sectionTitles.add(res.getString(R.string.section_info));

			helpRows = new ArrayList<>();
			helpRows.add(res.getString(R.string.contact_label));
			helpRows.add(res.getString(R.string.faq_label));
			helpRows.add(res.getString(R.string.title_socket_scanners));
			// The version row shows the installed app version inside its label and has no click
			// action.
			helpRows.add(res.getString(R.string.version_label, UIUtils.getAppVersion(getActivity())));

			formRows = new ArrayList<>();
			formRows.add(res.getString(R.string.feedback_label));
			formRows.add(res.getString(R.string.nonstaock_label));

			// Empty until the loader delivers pages, so the info section starts with no rows.
			infoRows = Collections.emptyList();
		}

		/**
		 * Sorts the given list in place, so callers pass a list that may be reordered; null
		 * becomes an empty list.
		 */
		public void setInfoRows(List<String> rows) {
			infoRows = rows;

			if (infoRows == null) {
				infoRows = Collections.emptyList();
			}

			Collections.sort(infoRows, String.CASE_INSENSITIVE_ORDER);
			notifyDataSetChanged();
		}

		@Override
		public int getSectionCount() {
			return sectionTitles.size();
		}

		/**
		 * Any section outside 0 to 2 reports zero rows.
		 */
		@Override
		public int getRowCount(int section) {
			int count = 0;

			switch (section) {
				case 0:
					count = helpRows.size();
					break;
				case 1:
					count = formRows.size();
					break;
				case 2:
					count = infoRows.size();
					break;
			}

			return count;
		}

		@Override
		public Object getSectionItem(int section) {
			return sectionTitles.get(section);
		}

		/**
		 * A section outside 0 to 2 gives null.
		 */
		@Override
		public Object getRowItem(Position position) {
			Object item = null;

			switch (position.section) {
				case 0:
					item = helpRows.get(position.row);
					break;
				case 1:
					item = formRows.get(position.row);
					break;
				case 2:
					item = infoRows.get(position.row);
					break;
			}

			return item;
		}

		/**
		 * Example: section 1, row 1 gives 11 (FORM_NON_STOCK); section 2, row 3 gives 23, capped
		 * to 20. Section 0 has four rows, so its ids stay below 10 and do not collide with section
		 * 1.
		 */
		@Override
		public long getRowId(Position rowPosition) {
			long id = rowPosition.section * 10 + rowPosition.row;

			if (id > ITEM_OTHER) {
				id = ITEM_OTHER;
			}

			return id;
		}

		/**
		 * The header holder is created once and kept in the view tag, so recycled headers only
		 * need their title set.
		 */
		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
			// Get the section title
			String title = (String) getSectionItem(section);

			// Update or create the view
			IconTextHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_section_header, parent,
						false);
				holder = new IconTextHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (IconTextHolder) convertView.getTag();
			}

			holder.title.setText(title);

			return convertView;
		}

		@Override
		public View getRowView(Position rowPosition, View convert, ViewGroup parent) {
			// Get the string for the item
			String item = (String) getRowItem(rowPosition);

			// Create the resource if needed
			TextView view = (TextView) convert;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = (TextView) inflater.inflate(R.layout.simple_list_item, parent, false);
			}

			// Info rows hide the extension after the last dot, so "Returns.html" shows as
			// "Returns"; a name without a dot is shown whole. Only the text changes, not the row
			// item.
			if (rowPosition.section == 2) { // The additional info section
				int extIndex = item.lastIndexOf('.');
				if (extIndex >= 0) {
					item = item.substring(0, extIndex);
				}
			}

			view.setText(item);
			return view;
		}
	}
}
