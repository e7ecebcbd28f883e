/*
 * Shows the account menu as a sectioned list and opens the page that matches the tapped row.
 * AccountMenuAdapter builds the rows once, from the session user's hide flags. Its getRowId gives
 * every row a fixed action id from 0 to 5, whatever rows are hidden, and onItemClick switches on
 * that id to open the profile, log out, or push an order search or AR inquiry page through the
 * navigator. A non-empty toolbar search opens an order search over all types, seeded with the
 * typed text.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.adapters.SectionedAdapter.Position;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @UIOutlet(R.id.list_view)
    private ListView    listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = this.createContentView(inflater, container, R.layout.simple_list, R.id.content_host);

        // The adapter reads the session user only here, so a change to the user's hide flags shows
        // up only when the view is created again.
        listView.setAdapter(new AccountMenuAdapter(this.getActivity()));
        listView.setOnItemClickListener(this);

        return root;
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        User user = UserSessionManager.getUser();
        // A missing user counts as unrestricted, so the toolbar falls back to the standard menu.
        boolean restrictAccount = user != null && user.getHideAccountReview();

        state.setTitleResId(R.string.title_account);
        // Users who may not review their account get the cart-only menu, matching the adapter,
        // which then leaves out the whole account review section.
        state.setThemeId(restrictAccount ? R.menu.cart_only : R.menu.standard);
        state.setMode(SearchHelper.ListSection.Orders);
    }

    @Override
    public boolean search(String key) {
        // A null or empty key opens nothing and returns false, so the search is reported as not
        // handled.
        if (!StringUtils.isNullOrEmpty(key)) {
            openOrders(OrderManager.OrderType.All, key);
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        // The switch uses the row id from AccountMenuAdapter.getRowId, not the list position, so
        // section headers and hidden rows never shift which action a row runs. Any id outside 0 to
        // 5 does nothing.
        switch ((int)itemId) {
            case 0:
                openProfile();
                break;

            case 1:
                // getMainActivity returns null when the host is not a MainActivity, so this case
                // relies on the page being hosted by MainActivity.
                this.getMainActivity().logout();
                break;

            case 2:
                openOrders(OrderManager.OrderType.Bids, null);
                break;

            case 3:
                openOrders(OrderManager.OrderType.Open, null);
                break;

            case 4:
                openOrders(OrderManager.OrderType.Invoices, null);
                break;

            case 5:
                openArInquiry();
                break;
        }
    }

    private void openProfile() {
        CustomerInfoFragment page = new CustomerInfoFragment();
        this.getNavigator().pushFromCurrent(page);
    }

    /**
     * Menu entries pass a null key and the toolbar search passes the typed text. fixedType is set
     * in every case, so the pushed search stays on the given order type.
     */
    private void openOrders(OrderManager.OrderType type, String key) {
        OrderManager.OrderSearchInfo info = new OrderManager.OrderSearchInfo();
        info.orderType = type;
        info.fixedType = true;
        info.searchText = key;

        OrderSearchFragment page = new OrderSearchFragment();
        page.setSearchInfo(info);

        this.getNavigator().pushFromCurrent(page);
    }

    private void openArInquiry() {
        ArInquiryPage page = new ArInquiryPage();
        this.getNavigator().pushFromCurrent(page);
    }

//    ----------------------------------------------------------------------------------------------------
//    Menu Adapter

    private static class AccountMenuAdapter extends SectionedAdapter {
        /**
         * Kept to inflate row and header views in getSectionView and getRowView.
         */
        private Activity        activity;
        private List<String>    sectionTitles;
        private List<String>    settingsItems;
        private List<String>    orderTypeItems;
        /**
         * Both indexes stay -1 while their row is hidden. Row indexes start at 0, so -1 never
         * matches a row in getRowId.
         */
        private int             invoicesRow = -1;
        private int             arInquiryRow = -1;

        public AccountMenuAdapter(Activity activity) {
            this.activity = activity;

            final Resources resources = activity.getResources();
            final User user = UserSessionManager.getUser();

            sectionTitles = new ArrayList<>();
            settingsItems = new ArrayList<>();
            orderTypeItems = new ArrayList<>();

            sectionTitles.add(resources.getString(R.string.section_profile));
            settingsItems.add(resources.getString(R.string.acct_profile));
            settingsItems.add(resources.getString(R.string.acct_logout));

            // When account review is hidden, only the profile section exists: getSectionCount
            // returns 1 and section 1 is never asked for.
            if (!user.getHideAccountReview()) {
                sectionTitles.add(resources.getString(R.string.section_acct_review));
                orderTypeItems.add(resources.getString(R.string.order_type_bids));
                orderTypeItems.add(resources.getString(R.string.order_type_open));

                if (!user.getHideHistory()) {
                    orderTypeItems.add(resources.getString(R.string.order_type_inv));
                    // Bids and Open always take rows 0 and 1 of this section, so Invoices, when
                    // shown, is always row 2.
                    invoicesRow = 2;
                }

                if (!user.getHideARInquiry()) {
                    orderTypeItems.add(resources.getString(R.string.ar_inq));
                    // AR inquiry follows Invoices when Invoices is shown (row 3). Otherwise it
                    // takes row 2. For example, with history hidden invoicesRow stays -1, the test
                    // -1 > 0 fails, and arInquiryRow becomes 2.
                    arInquiryRow = invoicesRow > 0 ? invoicesRow + 1 : 2;
                }
            }
        }

        @Override
        public int getSectionCount() {
            return sectionTitles.size();
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    return settingsItems.size();

                case 1:
                    return orderTypeItems.size();

                default:
                    return 0;
            }
        }

        @Override
        public Object getSectionItem(int section) {
            return sectionTitles.get(section);
        }

        @Override
        public Object getRowItem(Position position) {
            switch (position.section) {
                case 0:
                    return settingsItems.get(position.row);
                case 1:
                    return orderTypeItems.get(position.row);
            }

            return null;
        }

        // maps a row to the menu action id handled in onItemClick
        @Override
        public long getRowId(Position position) {
            // Section 0 rows map straight to ids 0 (profile) and 1 (logout).
            if (position.section == 0) {
                return position.row;
            }

            if (position.row == invoicesRow) {
                return 4;
            }

            if (position.row == arInquiryRow) {
                return 5;
            }

            // The remaining rows of section 1 are Bids (row 0 gives id 2) and Open (row 1 gives id
            // 3). Checking invoicesRow and arInquiryRow first matters because AR inquiry can sit
            // at row 2: with history hidden, row 2 must give id 5, not 4.
            return position.row + 2;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            String title = (String)this.getSectionItem(section);

            IconTextHolder holder;
            // A new header view gets an IconTextHolder stored in its tag, and a recycled view
            // reuses the holder from its tag.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.list_item_section_header, parent, false);
                holder = new IconTextHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (IconTextHolder)convertView.getTag();
            }

            holder.title.setText(title);

            return convertView;
        }

        @Override
        public View getRowView(Position position, View convertView, ViewGroup parent) {
            String label = (String)this.getRowItem(position);
            // A recycled row view is assumed to be the TextView inflated from simple_list_item
            // below.
            TextView textView = (TextView)convertView;

            if (textView == null) {
                textView = (TextView)activity.getLayoutInflater().inflate(R.layout.simple_list_item, parent, false);
            }

            textView.setText(label);
            return  textView;
        }
    }
}
