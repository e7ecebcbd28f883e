/*
 * Lists AR invoices for one customer type and as-of date, and opens the detail page for a tapped
 * invoice. The two filters come from setFilters or from saved state, and onCreate fills in
 * defaults. onActivityCreated starts loader 0, and onCreateLoader turns the filters into an
 * ARInvoices search. onLoadFinished then feeds the results to a SimpleListAdapter whose rows are
 * bound by OrderRowHolder, and updates the ContentHost state and the count label. Filters are
 * saved in onSaveInstanceState and read back in onCreate, so they survive recreation.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.managers.ArInquiryLoaders.ArAccountType;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Date;
import java.util.List;

public class ArInvoicesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Order>>,
                                                                          AdapterView.OnItemClickListener {

    /**
     * Read by onCreateLoader, so they must be set before the loader is first created.
     */
    ArAccountType       customerType;
    Date                asOfDate;

    @UIOutlet(R.id.search_text_label)
    private TextView    searchTextLabel;

    @UIOutlet(R.id.list_view)
    private ListView    listView;

    @UIOutlet(R.id.search_count_label)
    private TextView    searchCountLabel;

    private SimpleListAdapter<Order> orderAdapter;

    /**
     * Values set here are kept by onCreate unless saved state holds its own, in which case the
     * saved values win.
     */
    public void setFilters(ArAccountType customerType, Date asOfDate) {
        this.customerType = customerType;
        this.asOfDate = asOfDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The type is stored by name in onSaveInstanceState and turned back into the enum with
            // valueOf.
            String type = savedInstanceState.getString("cust-type");
            if (!StringUtils.isNullOrEmpty(type)) {
                this.customerType = ArAccountType.valueOf(type);
            }

            // 0 is the "absent" default, so a stored time at or before the epoch is ignored and
            // replaced by the current time below.
            long dateMillis = savedInstanceState.getLong("asof-date", 0);
            if (dateMillis > 0) {
                this.asOfDate = new Date(dateMillis);
            }
        }

        // Without a filter the page shows ShipTo accounts as of now.
        if (this.customerType == null) {
            this.customerType = ArAccountType.ShipTo;
        }

        if (this.asOfDate == null) {
            this.asOfDate = new Date();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.customerType != null) {
            outState.putString("cust-type", this.customerType.toString());
        }

        if (this.asOfDate != null) {
            outState.putLong("asof-date", this.asOfDate.getTime());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = this.createContentView(inflater, container, R.layout.page_search, R.id.content_host);

        // The shared search layout's text label is not used on this page.
        searchTextLabel.setVisibility(View.GONE);

        this.orderAdapter = createAdapter();
        listView.setAdapter(orderAdapter);
        listView.setOnItemClickListener(this);

        ContentHost host = this.getContentHost();
        host.setEmptyCaption(R.string.no_orders_found);
        host.setErrorCaption(R.string.msg_order_search_error);
        // The host is given the adapter as its content source, next to captions for the empty and
        // error states.
        host.setContentSource(this.orderAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with no arguments. LoaderManager reuses an existing loader with that id, so
        // onCreateLoader, and with it the current filters, runs only when no such loader exists
        // yet.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.title_ar_invoices);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id < 0) {
            return;
        }

        // The adapter item is read by list position. The id is used only to skip rows whose id is
        // negative.
        Order order = (Order)this.listView.getItemAtPosition(position);
        if (order == null) {
            return;
        }

        // Orders whose ID starts with "C" are listed but never open a detail page.
        if (order.getOrderId().startsWith("C")) {
            return;
        }

        OrderDetailFragment f = new OrderDetailFragment();
        // The detail page is opened as an Invoices order, using both the order ID and its release
        // ID.
        f.setOrder(order.getOrderId(), order.getOrderReleaseId(), OrderManager.OrderType.Invoices);
        this.getNavigator().pushFromCurrent(f);
    }

    @Override
    @NonNull
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // The loading state is shown before the loader exists, and onLoadFinished or onLoaderReset
        // replaces it.
        this.getContentHost().showLoading();

        OrderManager.OrderSearchInfo info = new OrderManager.OrderSearchInfo();
        info.orderType = OrderManager.OrderType.ARInvoices;
        info.searchType = OrderManager.SearchType.All;
        info.arCustomerType = this.customerType;
        info.arAsOfDate = this.asOfDate;
        return OrderManager.getOrderListLoader(this.getActivity(), info);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> orders) {
        // On success a null result list counts as zero orders. On failure the list is cleared and
        // the error caption is shown instead of the empty one.
        if (NovoLoader.loadSucceeded(loader)) {
            orderAdapter.setItems(orders);
            showResultCount(CollectionUtils.itemCount(orders));
            this.getContentHost().showContent();
        } else {
            orderAdapter.setItems((List<Order>)null);
            showResultCount(0);
            this.getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Order>> loader) {
        // After a reset the page shows content with an empty list and hides the count label.
        this.getContentHost().showContent();
        orderAdapter.setItems((List<Order>)null);
        showResultCount(0);
    }

    private void showResultCount(int count) {
        // count is passed twice, once to pick the plural form and once as its format argument. For
        // zero, the helper is given no_orders_found as its separate string, and the label is
        // hidden below anyway.
        String caption = UIUtils.getQuantityString(this.getResources(), R.plurals.orders_found, R.string.no_orders_found, count, count);

        searchCountLabel.setText(caption);
        searchCountLabel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

//    ------------------------------------------------------------------------------------------------------
//    Order Adapter

    private SimpleListAdapter<Order> createAdapter() {
        SimpleListAdapter<Order> adapter = new SimpleListAdapter<>(this.getActivity(),
                                                                  R.layout.list_item_ar_inv,
                                                                  new SimpleListAdapter.ViewBinder<Order>() {
            @Override
            public void bind(View view, Order item, boolean hasFocus) {
                // The holder is created on the first bind of a row view and cached in the view's
                // tag, so later binds skip the view lookups.
                OrderRowHolder h = OrderRowHolder.getHolder(view);
                h.bind(item, getResources());
            }
        });

        return adapter;
    }

    private static class OrderRowHolder extends BaseViewHolder2 {

        @UIOutlet(R.id.oid_view)
        private TextView    orderIdView;

        @UIOutlet(R.id.ship_date_view)
        private TextView    shipDateView;

        @UIOutlet(R.id.cust_name_view)
        private TextView    custNameView;

        @UIOutlet(R.id.cust_po_view)
        private TextView    custPoView;

        @UIOutlet(R.id.total_label)
        private TextView    totalLabel;

        @UIOutlet(R.id.total_view)
        private TextView    totalView;

        @UIOutlet(R.id.balance_label)
        private TextView    balanceLabel;

        @UIOutlet(R.id.balance_view)
        private TextView    balanceView;

        @UIOutlet(R.id.age_view)
        private TextView    ageView;

        private Context     context;

        public static OrderRowHolder getHolder(View view) {
            OrderRowHolder h = (OrderRowHolder)view.getTag();
            if (h == null) {
                h = new OrderRowHolder(view);
                view.setTag(h);
            }

            return h;
        }

        public OrderRowHolder(View view) {
            super(view);
            this.context = view.getContext();
        }

        public void bind(Order order, Resources resources) {
            // A null order binds empty text, a null ship date, no age and zero amounts instead of
            // failing.
            String orgId = (order != null ? order.getOrderReleaseId() : null);
            Date shipDate = (order != null ? order.getShipDate() : null);
            String custName = (order != null ? order.getShipToCustomerName() : null);
            double total = (order != null ? order.getTotal() : 0);
            String custPo = (order != null ? order.getCustomerPo() : null);
            Order.ArAge age = (order != null ? order.getArAge() : null);
            double balance = (order != null ? order.getBalance() : 0);

            orderIdView.setText(orgId);
            // The ship date is formatted by DateFormatter and inserted into the ship_date_label
            // string.
            shipDateView.setText(resources.getString(R.string.ship_date_label, DateFormatter.formatDate(shipDate)));
            custNameView.setText(custName);

            totalView.setText(DateFormatter.formatCurrency(total));
            // The PO line is shown only when the order has a PO, and the age badge only when the
            // age maps to a label.
            bindCustPo(custPo, resources);
            bindAge(age);
            balanceView.setText(DateFormatter.formatCurrency(balance));

            OrderSettings settings = OrderSettings.getInstance(this.context);
            // When pricing is hidden, both amount labels and values are removed from the row.
            if (settings.isHidePricing()) {
                totalLabel.setVisibility(View.GONE);
                totalView.setVisibility(View.GONE);

                balanceLabel.setVisibility(View.GONE);
                balanceView.setVisibility(View.GONE);
            }
        }

        private void bindCustPo(String custPo, Resources resources) {
            if (!StringUtils.isNullOrEmpty(custPo)) {
                custPoView.setVisibility(View.VISIBLE);
                custPoView.setText(resources.getString(R.string.cust_po_value, custPo));
            } else {
                custPoView.setVisibility(View.GONE);
            }
        }

        private void bindAge(Order.ArAge age) {
            String label = null;
            // Defaults are black text, no tint and an enabled badge. Each age case below changes
            // only what differs from these.
            int labelColor = android.R.color.black;
            int background = 0;
            boolean enabled = true;
            if (age != null) {
                switch (age) {
                    case Current:
                        label = "C";
                        background = R.color.age_current;
                        break;

                    case Future:
                        label = "F";
                        background = R.color.age_future;
                        // Future is the only age shown with the badge disabled.
                        enabled = false;
                        break;

                    case Thirty:
                        label = "30";
                        background = R.color.age_thirty;
                        break;

                    case Sixty:
                        label = "60";
                        background = R.color.age_sixty;
                        break;

                    case Ninety:
                        label = "90";
                        background = R.color.age_ninety;
                        // The 90 and 120 badges use white text over their background colour.
                        labelColor = android.R.color.white;
                        break;

                    case OneTwenty:
                        label = "120";
                        background = R.color.age_onetwenty;
                        labelColor = android.R.color.white;
                        break;
                }
            }

            // A null age leaves label null, so the badge is hidden.
            if (!StringUtils.isNullOrEmpty(label)) {
                this.ageView.setVisibility(View.VISIBLE);
                this.ageView.setText(label);
                this.ageView.setTextColor(UIUtils.getColor(this.context, labelColor));
                this.ageView.setEnabled(enabled);

                Drawable d = this.ageView.getBackground();
                // The badge keeps its current background drawable and tints it with the age
                // colour.
                d = UIUtils.tintDrawable(this.context, d, background);
                this.ageView.setBackgroundDrawable(d);

            } else {
                this.ageView.setVisibility(View.GONE);
            }
        }
    }
}
