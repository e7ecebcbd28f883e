/*
 * Lets the user pick a customer or a ship-to address and returns the pick to the caller in a
 * RESULT_OK ACTION_PICK intent. The "cust_search.ship_addrs" extra selects the mode. When it is
 * present, the given addresses are sorted and then filtered in memory. When it is absent, keyword
 * searches go to the server through the CUST_LIST_LOADER loader, and onLoadFinished feeds the
 * results to the adapter. Keywords come from the search action, from onSearchSubmitted, or from a
 * barcode scanned in BarcodeCaptureActivity under request code 1. If the user picks another
 * customer while the cart holds items, an OptionDialog asks for confirmation first, and the chosen
 * id travels in the dialog's extra data until onOptionSelected returns it.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.util.CartResultHelper;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.holders.CustomerViewHolder;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomerSearchActivity extends OETActivity implements LoaderManager.LoaderCallbacks<List<Customer>>, View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ClearableEditText.OnTextClearedListener, OptionDialog.OptionSelectedListener {
    private static final int CUST_LIST_LOADER = 1;

    @UIOutlet(R.id.search_text_input) private ClearableEditText searchInput;
    @UIOutlet(R.id.scan_button) private ImageButton scanButton;
    @UIOutlet(R.id.list_view) private ListView listView;
    @UIOutlet(R.id.content_host) private ContentHost contentHost;

    private CustomerAdapter customerAdapter;
    /**
     * Set from the "cust_search.backAllowed" extra; it controls both the Up arrow and whether the
     * Back key does anything.
     */
    private boolean backAllowed;

    // These are used only in shipping
    private ArrayList<Customer> shipToAddresses;
    /**
     * Id of the ship-to that is already chosen; showCustomers checks that row, and
     * finishWithResult reports whether one existed.
     */
    private String selectedShipAddrId;

    public CustomerSearchActivity() {
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.simple_list_with_search);
        UIUtils.connectUIOutlets(this);

        searchInput.setOnEditorActionListener(this);
        searchInput.setOnTextClearedListener(this);
        searchInput.setHint(R.string.cust_search_hint);
        KeyboardUtils.hideKeyboard(this, searchInput);

        scanButton.setOnClickListener(this);

        backAllowed = false;
        shipToAddresses = null;
        selectedShipAddrId = null;
        Intent intent = getIntent();
        if (intent != null) {
            backAllowed = intent.getBooleanExtra("cust_search.backAllowed", false);
            // getParcelableArrayListExtra gives null when the extra is absent, and that null keeps
            // the activity in server-search mode.
            shipToAddresses = sortShipToAddresses(intent.<Customer>getParcelableArrayListExtra("cust_search.ship_addrs"));
            selectedShipAddrId = intent.getStringExtra("cust_search.sel_ship_addr");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(backAllowed);
        }

        // setupList must run before the adapter is attached below, because it is what creates
        // customerAdapter.
        setupList();
        listView.setOnItemClickListener(this);
        listView.setAdapter(customerAdapter);

        contentHost.setEmptyCaption(R.string.no_customers_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setErrorCaption(R.string.msg_cust_search_error);
        contentHost.setContentSource(customerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow finishes with no customer id, but the result code is still RESULT_OK.
            finishWithResult(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only works when the caller allowed it.
        if (backAllowed) {
            // super.onBackPressed is never called, so when back is not allowed the key is ignored
            // and the activity stays open.
            finishWithResult(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK != resultCode) {
            // Nothing to do
            return;
        }

        // Matches the request code used when onClick launches BarcodeCaptureActivity.
        if (requestCode == 1) {
            // Currently the only scanner is the barcode scanner. Extract the code and use it as the
            // input for customer search.
            handleBarcodeResult(data);
            return;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (UIUtils.isSearchAction(actionId, event)) {
            refreshSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onTextCleared(ClearableEditText editText) {
        // For shipping, the initial list can be restored locally. For customers, we would have to requery.
        if (shipToAddresses != null) {
            // Passing null restores the full sorted ship-to list without querying again.
            filterCustomers(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_button:
                startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), 1);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row with a negative id is ignored and ends nothing.
        if (id < 0) {
            return;
        }

        Customer customer = (Customer)listView.getItemAtPosition(position);
        if (customer != null) {
            // Picking the session's current customer finishes with no id, so the caller sees no
            // change.
            if (customer.getCustomerId().equals(UserSessionManager.getCustomerId())) {
                finishWithResult(null);
            } else if (!CollectionUtils.isEmpty(shipToAddresses) || (CartManager.getCartItemCount() <= 0)) {
                // Return customer (or shipping.)
                finishWithResult(customer.getCustomerId());
            } else {
                // Warn user the cart will be empty unless he/she goes back to pick new.
                confirmClearCart(customer.getCustomerId());
            }
        }
    }

    @Override
    public @NonNull Loader<List<Customer>> onCreateLoader(int id, Bundle bundle) {
        // Raw Loader type, so either the request loader or the empty-list loader can be returned.
        Loader loader;

        String keywords = UIUtils.getText(searchInput);
        if (!StringUtils.isNullOrEmpty(keywords)) {
            // The salesperson path segment is the user's alias, or the identity when the alias is
            // null or empty.
            String salesman = NovoUser.getCurrentUser().getAlias();
            if (StringUtils.isNullOrEmpty(salesman)) {
                salesman = NovoUser.getCurrentUser().getIdentity();
            }

            ObjectListRequest request = ObjectListRequest.GET("/salesperson/", Customer.class, Customer.CustomerList.class);
            request.appendPathComponent(salesman);
            request.appendPathComponent("/customers");
            request.addQueryParam("keywords", keywords);

            loader = NovoLoader.loaderFor(this, request);
            contentHost.showLoading();
        } else {
            // With no keywords no request is made and an empty list loads, so the first load in
            // search mode shows an empty list rather than every customer.
            loader = NovoLoader.emptyListLoader(this);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Customer>> loader, List<Customer> customers) {
        // Results are returned as list of Customer objects.
        if (NovoLoader.getError(loader) == null) {
            // The adapter is filled only when the loader reports no error; on error the previous
            // items stay and the error view is shown.
            customerAdapter.setItems(customers);
            contentHost.showContent();
        } else {
            contentHost.showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Customer>> loader) {
        contentHost.showContent();
        customerAdapter.setItems(null);
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.ButtonType buttonType) {
        if ("confirm-clear".equals(tag)) {
            if (buttonType == OptionDialog.ButtonType.YES) {
                // Only YES returns the stored id; any other button leaves the activity open with
                // the search intact.
                finishWithResult(dialog.getExtraData().getString("cust_search.custId"));
            }
        }
    }

    @Override
    public boolean onSearchSubmitted(String s) {
        // Replace search string and run the search.
        UIUtils.clearFocus(searchInput, this);
        searchInput.setText(s);
        refreshSearch();

        // True = search applied
        return true;
    }

    private void handleBarcodeResult(Intent result) {
        BarcodeResult barcodeResult = BarcodeResult.fromIntent(result);
        // fromIntent may yield null, for example for a result with no barcode data, and then the
        // search is left unchanged.
        if (barcodeResult == null) {
            return;
        }

        String barcode = barcodeResult.getText();
        if (!StringUtils.isNullOrEmpty(barcode)) {
            searchInput.setText(barcode);
            refreshSearch();
        }
    }

    private void setupList() {
        if (shipToAddresses != null) {
            // Customer has multiple ship addresses
            setTitle(R.string.title_sel_shipto);
            // Ship-to mode uses the single-choice layout without selection highlighting; search
            // mode below does the reverse.
            customerAdapter = new CustomerAdapter(this, false, true);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            showCustomers(shipToAddresses);
        } else {
            // Picking any customer via search
            setTitle(R.string.title_cust_search);
            customerAdapter = new CustomerAdapter(this, true, false);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            UIUtils.requestFocus(searchInput, this);
            // Starts a loader while the search box is still empty, so onCreateLoader returns the
            // empty-list loader.
            getSupportLoaderManager().initLoader(CUST_LIST_LOADER, null, this);
        }
    }

    private ArrayList<Customer> sortShipToAddresses(List<Customer> addresses) {
        if (addresses == null) {
            return null;
        }

        // The user's default ship-to is sorted to the top
        String selectedAddrId = null;
        User user = UserSessionManager.getUser();
        if (user != null) {
            // The default ship-to index refers to the unsorted list, so its id is read before
            // sorting; with five addresses and index 2, the third address's id is pinned to the
            // top, while -1 or an index of 5 or more pins nothing.
            int index = CartResultHelper.toInt(user.getDefaultShipToIndex(), -1);
            if ((index >= 0) && (index < addresses.size())) {
                selectedAddrId = addresses.get(index).getCustomerId();
            }
        }

        // A copy is sorted, so the caller's list keeps its order.
        ArrayList<Customer> actualList = new ArrayList<>(addresses);
        Collections.sort(actualList, new ShipToComparator(selectedAddrId));
        return actualList;
    }

    private void showCustomers(List<Customer> customers) {
        customerAdapter.setItems(customers);

        // Apply pre-selected shipto, if necessary
        int index = -1;
        int count = customerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            // First match wins; a null selectedShipAddrId never matches, so no row is checked.
            if (customerAdapter.getItem(i).getCustomerId().equals(selectedShipAddrId)) {
                // Found pre-selected value
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // Make sure it is selected visually.
            final int pos = index;
            // Posted to the list's message queue so the check runs after the list has taken the
            // new items, not during setItems.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setItemChecked(pos, true);
                }
            });
        }
    }

    private void refreshSearch() {
        UIUtils.clearFocus(searchInput, this);

        if (shipToAddresses != null) {
            // Filter local results
            filterCustomers(UIUtils.getText(searchInput));
        } else {
            // Search on server
            getSupportLoaderManager().destroyLoader(CUST_LIST_LOADER);
            getSupportLoaderManager().initLoader(CUST_LIST_LOADER, null, this);
        }
    }

    private void filterCustomers(String keywords) {
        List<Customer> filteredList;
        // Null or empty keywords give back the whole list instead of an empty filter result.
        if (StringUtils.isNullOrEmpty(keywords)) {
            filteredList = shipToAddresses;
        } else {
            // Filter "cached" list with the given keywords
            filteredList = new ArrayList<Customer>();
            for (Customer customer : shipToAddresses) {
                // The test of whether a customer fits the keywords is left to Customer.matches.
                if (customer.matches(keywords)) {
                    filteredList.add(customer);
                }
            }
        }

        showCustomers(filteredList);
    }

    private void finishWithResult(String custId) {
        // Null means no selection
        Intent intent = new Intent(Intent.ACTION_PICK);
        if (!StringUtils.isNullOrEmpty(custId)) {
            intent.putExtra("cust_search.custId", custId);
        }

        // Tell the caller if there was a previously-selected shipto.
        intent.putExtra("cust_search.had_prev", !StringUtils.isNullOrEmpty(selectedShipAddrId));

        setResult(RESULT_OK, intent);
        finish();
    }

    private void confirmClearCart(String custId) {
        OptionDialog confirmDlg = OptionDialog.showConfirmDialog(getSupportFragmentManager(), -1, R.string.message_confirm_clear_cart, "confirm-clear");
        // The id is stored on the dialog so onOptionSelected can read it back when the user
        // answers.
        confirmDlg.getExtraData().putString("cust_search.custId", custId);
        confirmDlg.setOnOptionSelectedListener(this);
    }

    // Puts the selected ship-to first, then orders the rest by name.
    private static class ShipToComparator implements Comparator {
        private final String selectedId;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareCustomers((Customer)lhs, (Customer)rhs);
        }

        public ShipToComparator(String selectedId) {
            this.selectedId = selectedId;
        }

        public int compareCustomers(Customer lhs, Customer rhs) {
            // If selectedId is null neither side matches, and the order is plain String.compareTo
            // on the names, which is case-sensitive: "Acme" sorts before "acme".
            boolean lhsMatched = lhs.getCustomerId().equals(selectedId);
            boolean rhsMatched = rhs.getCustomerId().equals(selectedId);

            if (lhsMatched && rhsMatched) {
                return 0;
            }

            if (lhsMatched) {
                return -1;
            }

            if (rhsMatched) {
                return 1;
            }

            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Shared by both modes; the constructor flags choose the row layout and whether
     * CustomerViewHolder highlights the selected row.
     */
    private class CustomerAdapter extends SimpleListAdapter<Customer> implements SimpleListAdapter.ViewBinder<Customer> {
        private final boolean highlightSelected;

        public CustomerAdapter(Context context, boolean highlightSelected, boolean singleChoice) {
            super(context, singleChoice ? R.layout.list_item_customer_single_choice : R.layout.list_item_customer, null);
            setViewBinder(this);
            this.highlightSelected = highlightSelected;
        }

        @Override
        public void bind(View view, Customer customer, boolean selected) {
            CustomerViewHolder holder = CustomerViewHolder.fromView(view);
            // Each bind re-applies the same options, so a recycled row keeps no settings from its
            // earlier item.
            holder.setOptions(CustomerViewHolder.TitleStyle.Highlight, true, highlightSelected, false);
            holder.bind(customer);
        }
    }
}
