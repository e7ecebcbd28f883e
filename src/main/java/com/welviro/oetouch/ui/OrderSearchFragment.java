/*
 * Shows the results of an order search as a sortable list and keeps the search criteria in an
 * OrderSearchInfo that survives recreation. When the view is ready, loader 0 fetches orders
 * through OrderManager. Each finished load stores the list in orders, sorts it in place by
 * sortField, hands it to the adapter and refreshes the count label. If the criteria ask for a
 * scan, barcode capture is launched instead of a load, and its result becomes the search text
 * before loader 0 is restarted. The nested SortDialog finds this fragment through the navigator
 * and re-sorts the loaded list in memory without querying again.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.util.OrderComparator;
import com.welviro.oetouch.util.OrderComparator.OrderSortField;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.OrderManager.OrderSearchInfo;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.search.ActionBundleProvider;
import com.welviro.oetouch.ui.search.SearchHelper.ListSection;
import com.welviro.oetouch.ui.holders.OrderViewHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.adapter.SimpleListAdapter.ViewBinder;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Collections;
import java.util.List;

/**
 * Displays a list of order search results.
 */
public class OrderSearchFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<Order>>,
          AdapterView.OnItemClickListener {

    // Constants.
    private static final OrderSortField DEF_SORTBY = OrderSortField.OrderNumber;

    @UIOutlet(R.id.search_text_label)
    private TextView searchLabel;
    @UIOutlet(R.id.search_count_label)
    private TextView countLabel;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    /**
     * Created in onCreateView and also registered as the ContentHost's content source, so both the
     * list and the empty/error states follow its items.
     */
    private SimpleListAdapter<Order> adapter;
    /**
     * Search criteria, set through setSearchInfo before display or restored in onCreate, which
     * guarantees a non-null value afterwards; the toolbar's search action reads it at call time.
     */
    private OrderSearchInfo searchInfo;
    /**
     * Applied only in memory by sortAndDisplayOrders; changing it never reloads from the server.
     */
    private OrderSortField sortField = DEF_SORTBY;
    /**
     * Last successfully loaded list, sorted in place; null before the first load and after a
     * loader reset.
     */
    private List<Order> orders;

    /**
     * Sets the fragment's state before it is displayed.
     * @param info  The order search info.
     */
    public void setSearchInfo(OrderSearchInfo info) {
        // A non-null listView means the view already exists, so the loader is restarted to pick up
        // the new criteria; otherwise onActivityCreated performs the first load.
        searchInfo = info;
        if (listView != null)
            loadOrders(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The sort field is stored by its toString value, and valueOf needs an exact constant
            // name; an empty or missing value keeps the default.
            String sval = savedInstanceState.getString("sort_by");
            if (!StringUtils.isNullOrEmpty(sval))
                sortField = OrderSortField.valueOf(sval);
            searchInfo = savedInstanceState.getParcelable("search_info");
        }
        // Falls back to default criteria so later callbacks can read searchInfo without null
        // checks.
        if (searchInfo == null)
            searchInfo = new OrderSearchInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sort_by", sortField.toString());
        if (searchInfo != null)
            outState.putParcelable("search_info", searchInfo);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = createContentView(inflater, container, R.layout.page_search, R.id.content_host);

        // Set up list.
        adapter = createAdapter();
        // The fragment handles row clicks itself and opens the order's details.
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // Set messages for empty view.
        int resId;
        // Open orders and any other type share the generic "no orders" caption.
        switch (searchInfo.orderType) {
            case Bids:
                resId = R.string.no_bids_found;
                break;
            case Invoices:
                resId = R.string.no_inv_found;
                break;
            default:
                resId = R.string.no_orders_found;
        }

        ContentHost ch = getContentHost();
        ch.setEmptyCaption(resId);
        ch.setErrorCaption(R.string.msg_order_search_error);
        // From here on, showLoading, showContent and showError on the host switch between spinner,
        // list or empty caption, and error caption.
        ch.setContentSource(adapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0 and its data, for example after a rotation,
        // instead of searching again.
        loadOrders(false);
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        // Set title.
        int resId = R.string.title_order_search;
        // A specific title is shown only for fixed-type searches; types without a case keep the
        // generic search title.
        if (searchInfo != null && searchInfo.fixedType) {
            switch (searchInfo.orderType) {
                case Bids:
                    resId = R.string.order_type_bids;
                    break;
                case Invoices:
                    resId = R.string.order_type_inv;
                    break;
                case Open:
                    resId = R.string.order_type_open;
                    break;
            }
        }
        state.setTitleResId(resId);

        // Add search/sort menu.
        state.setThemeId(R.menu.search_sort);

        // Support searching the active list.
        state.setMode(ListSection.Orders, new ActionBundleProvider() {
            @Override
            public Bundle toBundle() {
                // Built on demand, so the bundle carries the criteria as they are when the search
                // action runs.
                Bundle b = new Bundle();
                b.putParcelable("order_search_info", searchInfo);
                return b;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Only the sort item is handled here; every other item goes to the base class.
            case R.id.menu_sort:
                showSortDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when returning from the barcode scanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Is the user canceling?
        if (resultCode != Activity.RESULT_OK)
            return;

        // Extract out scan text.
        BarcodeResult scanData = BarcodeResult.fromIntent(data);
        // A missing result or empty text leaves the current criteria and list untouched.
        if (scanData == null)
            return;

        String text = scanData.getText();
        if (StringUtils.isNullOrEmpty(text))
            return;

        // Perform the search.
        searchInfo.scanPending = false;
        searchInfo.searchText = text;
        // restartLoader is used here. Loader 0 may already exist with earlier criteria, so it is
        // replaced by a loader with the scanned text.
        loadOrders(true);
    }

    /**
     * Called when an item is selected in the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ensure an order was selected.
        if (id < 0)
            return;

        // Rows outside the adapter's items report id -1 and are rejected above, so only real order
        // rows reach this cast.
        Order order = (Order)listView.getItemAtPosition(position);
        if (order == null)
            return;

        // Navigate to the order's details.
        OrderDetailFragment fragment = new OrderDetailFragment();
        // The search's order type is passed along so the detail page matches the kind of list it
        // came from.
        fragment.setOrder(order.getOrderId(), order.getOrderReleaseId(), searchInfo.orderType);
        getNavigator().pushFromCurrent(fragment);
    }

    // Loader callbacks.
    @Override
    @NonNull
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // Runs on both the first load and every restart, so the spinner covers each new search.
        getContentHost().showLoading();
        return OrderManager.getOrderListLoader(getActivity(), searchInfo);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> data) {
        // On failure the previous orders stay unchanged and only the error state is shown.
        if (NovoLoader.loadSucceeded(loader)) {
            orders = data;
            sortAndDisplayOrders();
            getContentHost().showContent();
        }
        else {
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Order>> loader) {
        // With orders null, the adapter is emptied and the count of 0 hides the count label.
        getContentHost().showContent();
        orders = null;
        sortAndDisplayOrders();
    }

    // Loads the items.
    private void loadOrders(boolean restartLoader) {
        // All search criteria must be set at this point, so check for
        // valid criteria.
        if (searchInfo == null)
            return;
        // A pending scan replaces the load; the flag is cleared first so that a later loadOrders
        // call, such as the one after the scan returns, runs the search instead of reopening the
        // scanner.
        if (searchInfo.scanPending) {
            // Start the barcode scan.
            searchInfo.scanPending = false;  // Clear flag first to avoid infinite loop!
            startBarcodeScan();
        }
        else {
            LoaderManager lm = getLoaderManager();
            // restartLoader drops loader 0's earlier result and queries again with the current
            // criteria; initLoader keeps any existing result.
            if (restartLoader)
                lm.restartLoader(0, null, this);
            else
                lm.initLoader(0, null, this);
            updateSearchLabel();
        }
    }

    // Update the search label.
    private void updateSearchLabel() {
        // Update the search criteria label.
        if (searchInfo.fixedType) {
            // For fixed-type searches the toolbar title already names the type, so the label is
            // hidden.
            searchLabel.setVisibility(View.GONE);
        }
        else {
            searchLabel.setVisibility(View.VISIBLE);
            // Search text takes precedence; without it, the label shows the order type name, or
            // the generic title for other types.
            if (!StringUtils.isNullOrEmpty(searchInfo.searchText))
                searchLabel.setText(searchInfo.searchText);
            else {
                int resId;
                switch (searchInfo.orderType) {
                    case Bids:
                        resId = R.string.order_type_bids;
                        break;
                    case Invoices:
                        resId = R.string.order_type_inv;
                        break;
                    case Open:
                        resId = R.string.order_type_open;
                        break;
                    default:
                        resId = R.string.title_order_search;
                }
                searchLabel.setText(resId);
            }
        }
    }

    // Update the search result label.
    private void updateCountLabel(int count) {
        int singlResId;
        int multResId;
        switch (searchInfo.orderType) {
            case Bids:
                singlResId = R.string.no_bids_found;
                multResId = R.plurals.bids_found;
                break;
            case Invoices:
                singlResId = R.string.no_inv_found;
                multResId = R.plurals.inv_found;
                break;
            default:
                singlResId = R.string.no_orders_found;
                multResId = R.plurals.orders_found;
        }
        // count is passed twice, once to pick the plural form and once as the format argument; for
        // example, 3 bids yields the bids_found plural filled with 3.
        String msg = UIUtils.getQuantityString(getResources(), multResId,
                singlResId, count, count);
        countLabel.setText(msg);
        // With no results the label is hidden and the ContentHost's empty caption is shown
        // instead.
        int viz = count == 0 ? View.GONE : View.VISIBLE;
        countLabel.setVisibility(viz);
    }

    // Creates the list adapter.
    private SimpleListAdapter<Order> createAdapter() {
        return new SimpleListAdapter<Order>(getActivity(),
                R.layout.list_item_order_result,
                new ViewBinder<Order>() {
                    @Override
                    public void bind(View row, Order order, boolean inflated) {
                        // Each row keeps its OrderViewHolder in the view tag, so the holder is
                        // created once per row view and reused when the row is recycled.
                        OrderViewHolder holder = (OrderViewHolder)row.getTag();
                        if (holder == null) {
                            holder = new OrderViewHolder(row);
                            row.setTag(holder);
                        }
                        // Reads orderType on every bind, so rows follow the current criteria.
                        holder.bindOrder(order, searchInfo.orderType);
                    }
                });
    }

    // Shows the sort dialog.
    private void showSortDialog() {
        SortDialog dlg = new SortDialog();
        dlg.setSortField(sortField);
        dlg.show(getFragmentManager(), "SEL_SORTBY");
    }

    // Sorts the orders and binds them to the list view.
    private void sortAndDisplayOrders() {
        int count = 0;
        if (CollectionUtils.hasItems(orders)) {
            // Sorts the shared list itself, so the adapter receives the reordered instance; a null
            // or empty list skips sorting and leaves count at 0.
            Collections.sort(orders, new OrderComparator(sortField));
            count = orders.size();
        }
        adapter.setItems(orders);
        updateCountLabel(count);
    }

    // Starts the barcode reader app.
    private void startBarcodeScan() {
        Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
        // Request code 0; onActivityResult checks only the result code, not this code.
        startActivityForResult(intent, 0);
    }

    /**
     * A dialog for selecting sort fields.
     */
    public static class SortDialog extends DialogFragment
            implements DialogInterface.OnClickListener {

        /**
         * Used only when neither setSortField nor saved state supplies a value.
         */
        private OrderSortField sortField = OrderSortField.CustPO;

        public SortDialog() {
        }

        public void setSortField(OrderSortField value) {
            sortField = value;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restore the selected sort field.
            if (savedInstanceState != null) {
                String fieldName = savedInstanceState.getString("sort_by");
                // After recreation setSortField is not called again, so the selection comes back
                // from the saved state.
                sortField = OrderSortField.valueOf(fieldName);
            }

            // Initialize radio options.
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            // The checked radio row is the field's getIndex, which must match the field's position
            // in the ord_search_sortbys array.
            b.setTitle(R.string.action_sortby)
                    .setSingleChoiceItems(R.array.ord_search_sortbys, sortField.getIndex(), this);
            return b.create();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("sort_by", sortField.toString());
        }

        // Callback for sort option selection.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A single-choice tap applies immediately, so there is no confirm button.
            dialog.dismiss();

            // Find the search fragment and update its sort.
            FragmentActivity act = getActivity();
            // The target is looked up through the navigator instead of a stored reference, so it
            // still resolves after recreation; it works only when the current page is an
            // OrderSearchFragment.
            if (act instanceof  MainActivity) {
                BaseFragment page = ((MainActivity)act).getNavigator().getCurrentView();
                if (page instanceof OrderSearchFragment) {
                    // Find the field associated with the value.
                    OrderSearchFragment searchPage = (OrderSearchFragment)page;
                    // Maps the tapped row back to its field by index; for example, which = 2
                    // selects the field whose getIndex() is 2, and an unmatched index changes
                    // nothing.
                    for (OrderSortField field : OrderSortField.values()) {
                        if (field.getIndex() == which) {
                            // The nested class writes the fragment's private field directly, then
                            // re-sorts the already loaded orders.
                            searchPage.sortField = field;
                            searchPage.sortAndDisplayOrders();
                            break;
                        }
                    }
                }
            }
        }
    }
}
