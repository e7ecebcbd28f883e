/*
 * Runs an advanced order search form whose single OrderSearchInfo is filled with defaults in
 * onCreate, kept across recreation through the instance state, and copied into the spinners, text
 * fields and date buttons by updateViews. User edits travel back the other way: onItemSelected,
 * the two text watchers and the date picker callback write into searchInfo, and the floating
 * button hands that same object to an order results page. In ProdId product mode the product field
 * stops taking typed input and instead opens a product search page, and applyProduct writes the
 * chosen product back. updateViews does nothing until onCreateView has connected the views, and it
 * reads the customers list that onCreateView builds.
 */
package com.welviro.oetouch.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.managers.OrderManager.OrderSearchInfo;
import com.welviro.oetouch.managers.OrderManager.OrderType;
import com.welviro.oetouch.managers.OrderManager.ProductSearchType;
import com.welviro.oetouch.managers.OrderManager.SearchType;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SpinnerAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own buttons, spinners and date picker, so every callback tells its sources apart
 * by view id or by tag.
 */
public class OrderSearchFragment2 extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, DatePickerFragment.OnDateSelectedListener {

    @UIOutlet(R.id.ord_search_type_picker)
    private Spinner orderSearchTypePicker;

    @UIOutlet(R.id.ord_search_input)
    private EditText orderSearchInput;

    @UIOutlet(R.id.ord_type_picker)
    private Spinner orderTypePicker;

    @UIOutlet(R.id.prd_search_type_picker)
    private Spinner productSearchTypePicker;

    @UIOutlet(R.id.prd_search_input)
    private EditText productSearchInput;

    @UIOutlet(R.id.st_dt_btn)
    private Button stDateButton;

    @UIOutlet(R.id.end_dt_btn)
    private Button endDateButton;

    @UIOutlet(R.id.st_picker)
    private Spinner shipToPicker;

    @UIOutlet(R.id.start_search_btn)
    private FloatingActionButton startSearchButton;

    /**
     * Shared, mutable search criteria that every handler edits in place and that openOrderSearch
     * passes on as is.
     */
    private OrderSearchInfo searchInfo;
    /**
     * Ship-to choices in spinner order, where index 0 is the synthetic "include all" entry, so
     * list indexes equal spinner positions.
     */
    private List<Customer> customers;

    /**
     * May run before the view exists, in which case the refresh waits for onCreateView or
     * onResume; a saved instance state read in onCreate still replaces the value set here.
     */
    public void setSearchInfo(OrderSearchInfo searchInfo) {
        this.searchInfo = searchInfo;
        if (this.orderTypePicker != null) {
            updateViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            searchInfo = savedInstanceState.getParcelable("search_info");
        }

        // Setup defaults
        if (searchInfo == null) {
            searchInfo = new OrderSearchInfo();
        }

        // The order type spinner offers only Open, Bids and Invoices, so All is turned into
        // Invoices to give it a position to show.
        if (searchInfo.orderType == OrderType.All) {
            searchInfo.orderType = OrderType.Invoices;
        }

        // The search type spinner has no All entry either, so All falls back to OrderId, its first
        // position.
        if (searchInfo.searchType == SearchType.All) {
            searchInfo.searchType = SearchType.OrderId;
        }

        // Without a start date, the range begins one calendar month before the current time and,
        // below, ends at the current time.
        if (searchInfo.startDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            searchInfo.startDate = cal.getTime();
        }

        if (searchInfo.endDate == null) {
            Calendar cal = Calendar.getInstance();
            searchInfo.endDate = cal.getTime();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (searchInfo != null) {
            outState.putParcelable("search_info", searchInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_order_search_adv, container, false);
        // Outlets must be connected here, before any of the annotated fields below are used.
        UIUtils.connectUIOutlets(view, this);
        setupSpinner(orderTypePicker, R.string.adv_order_type_label, R.array.adv_order_type_choice);
        setupSpinner(orderSearchTypePicker, R.string.adv_ord_search_title, R.array.adv_ord_search_type_choice);
        setupSpinner(productSearchTypePicker, R.string.adv_prd_search_title, R.array.adv_prd_search_type_choice);
        // Builds customers before the updateViews call below, which reads that list when a
        // customerId is set.
        setupShipToPicker();
        stDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        startSearchButton.setOnClickListener(this);
        
        // Each watcher knows its field by id; the setText calls in updateViews also fire these
        // watchers, which write the same text back into searchInfo.
        orderSearchInput.addTextChangedListener(new SearchTextWatcher(R.id.ord_search_input));
        productSearchInput.addTextChangedListener(new SearchTextWatcher(R.id.prd_search_input));
        KeyboardUtils.setupKeyboard(getContext(), orderSearchInput, productSearchInput);
        updateViews();
        return view;
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.title_order_search_adv);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onFocusChanged(boolean focused) {
        // Shows the search button only while this page has focus, and hides it otherwise.
        if (focused) {
            startSearchButton.show();
        }
        else {
            startSearchButton.hide();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.st_dt_btn:
                showDatePicker("st_dt");
                break;

            case R.id.end_dt_btn:
                showDatePicker("end_dt");
                break;

            // This view gets this listener only in ProdId mode, and the mode is checked again
            // because the listener is cleared only when updateViews next runs.
            case R.id.prd_search_input:
                if (searchInfo.productSearchType == ProductSearchType.ProdId) {
                    openProductSearch();
                }
                break;

            case R.id.start_search_btn:
                openOrderSearch();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a null parent before reading its id.
        if (parent == null) {
            return;
        }

        switch (parent.getId()) {
            case R.id.ord_type_picker:
                setOrderType(position);
                break;

            case R.id.ord_search_type_picker:
                setOrderSearchType(position);
                break;

            case R.id.prd_search_type_picker:
                setProductSearchType(position);
                break;

            case R.id.st_picker:
                setCustomerSelection(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDateSelected(String tag, Calendar date) {
        applyDate(tag, date.getTime());
    }

    /**
     * Maps searchInfo onto the widgets as the inverse of the setOrderType, setOrderSearchType and
     * setProductSearchType positions; setSelection can fire onItemSelected, which stores the same
     * value again.
     */
    private void updateViews() {
        if (searchInfo == null || orderTypePicker == null) {
            return;
        }

        int hintResId = 0, selIndex = 0;
        // Any order type other than Open or Bids, All included, shows position 2, Invoices.
        switch (searchInfo.orderType) {
            case Open:
                selIndex = 0;
                break;
            case Bids:
                selIndex = 1;
                break;
            case Invoices:
                selIndex = 2;
                break;
            default:
                selIndex = 2;
                break;
        }
        orderTypePicker.setSelection(selIndex);

        hintResId = R.string.adv_oid_hint;
        selIndex = 0;
        // There is no default here, so a search type other than the three listed keeps position 0
        // and the order id hint.
        switch (searchInfo.searchType) {
            case OrderId:
                selIndex = 0;
                break;
            case RelNum:
                selIndex = 2;
                hintResId = R.string.adv_rel_num_hint;
                break;
            case CustPO:
                selIndex = 1;
                hintResId = R.string.adv_cust_po_hint;
                break;
        }
        orderSearchTypePicker.setSelection(selIndex);
        orderSearchInput.setText(searchInfo.searchText);
        orderSearchInput.setHint(hintResId);

        hintResId = R.string.adv_product_hint;
        selIndex = 0;
        switch (searchInfo.productSearchType) {
            case ProdId:
                selIndex = 0;
                break;
            case Keyword:
                hintResId = R.string.adv_keyword_hint;
                selIndex = 1;
                break;
            case CatNum:
                hintResId = R.string.adv_cat_num_hint;
                selIndex = 2;
                break;
            case CustPN:
                hintResId = R.string.adv_custpn_hint;
                selIndex = 3;
                break;
        }
        productSearchTypePicker.setSelection(selIndex);
        productSearchInput.setHint(hintResId);
        productSearchInput.setText(searchInfo.productText);

        // Prevent the product field from gaining focus and capturing the soft keyboard input
        // if the product search type is ProdId. Disable text editing, and allow the
        // field to be clickable.
        if (searchInfo.productSearchType == ProductSearchType.ProdId) {
            // Clicks on the field go to onClick, which opens the product search page.
            productSearchInput.setOnClickListener(this);
            productSearchInput.setInputType(InputType.TYPE_NULL);
            productSearchInput.setFocusable(false);
            productSearchInput.setFocusableInTouchMode(false);
        }
        else {
            // The font is saved first because setInputType with a password variation can switch
            // the field to a monospace typeface; restoring it keeps the look unchanged.
            Typeface tf = productSearchInput.getTypeface();
            productSearchInput.setOnClickListener(null);
            productSearchInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            productSearchInput.setFocusable(true);
            productSearchInput.setFocusableInTouchMode(true);
            productSearchInput.setTypeface(tf);
        }

        stDateButton.setText(DateFormatter.format(searchInfo.startDate));
        endDateButton.setText(DateFormatter.format(searchInfo.endDate));

        // Finds the spinner position of the stored ship-to; for example, a match on the second
        // real ship-to returns index 2, because index 0 is the "include all" entry. With no match,
        // the code falls through to position 0.
        if (searchInfo.customerId != null) {
            int index = 0;
            for(Customer customer : customers) {
                if(customer.getCustomerId().equals(searchInfo.customerId)) {
                    shipToPicker.setSelection(index);
                    return;
                }
                index++;
            }
        }
        shipToPicker.setSelection(0);
    }

    /**
     * Each choice spinner gets a titled adapter built from an array resource and reports to
     * onItemSelected.
     */
    private void setupSpinner(Spinner spinner, @StringRes int titleResId, @ArrayRes int itemResId) {
        SpinnerAdapter adapter = SpinnerAdapter.createFromResource(getActivity(), titleResId, itemResId);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    private void setupShipToPicker() {
        // The "-1" id marks the "include all" entry; setCustomerSelection stores null for position
        // 0, so this id never reaches searchInfo.
        Customer all = new Customer();
        all.setCustomerId("-1");
        all.setName(getResources().getString(R.string.adv_include_all_st));

        customers = new ArrayList<>();
        customers.add(all);
        customers.addAll(UserSessionManager.getUser().getShipTos());
        SpinnerAdapter<Customer> adapter = new SpinnerAdapter<>(getActivity(), R.string.adv_shipto_label, customers);
        adapter.setFormatter(new SpinnerAdapter.Formatter<Customer>() {
            @Override
            public String format(Customer value) {
                // Null entries render as empty text instead of throwing.
                return (value != null ? value.getName() : "");
            }
        });
        shipToPicker.setAdapter(adapter);
        shipToPicker.setOnItemSelectedListener(this);
    }

    /**
     * The tag chooses which date seeds the picker and comes back through onDateSelected to
     * applyDate; a null date opens no picker.
     */
    private void showDatePicker(String tag) {
        Date date;
        if (tag.equals("st_dt")) {
            date = searchInfo.startDate;
        }
        else {
            date = searchInfo.endDate;
        }
        if (date != null) {
            DatePickerFragment.open(getFragmentManager(), date, tag, this);
        }
    }

    /**
     * Positions 0 to 2 follow the order of adv_order_type_choice that updateViews assumes; any
     * other position leaves the type unchanged.
     */
    private void setOrderType(int position) {
        if (searchInfo == null) {
            return;
        }

        switch (position) {
            case 0:
                searchInfo.orderType = OrderType.Open;
                break;
            case 1:
                searchInfo.orderType = OrderType.Bids;
                break;
            case 2:
                searchInfo.orderType = OrderType.Invoices;
                break;
        }
    }

    private void setOrderSearchType(int position) {
        if (searchInfo == null) {
            return;
        }

        switch (position) {
            case 0:
                searchInfo.searchType = SearchType.OrderId;
                break;
            case 1:
                searchInfo.searchType = SearchType.CustPO;
                break;
            case 2:
                searchInfo.searchType = SearchType.RelNum;
                break;
        }
    }

    private void setProductSearchType(int position) {
        if (searchInfo == null) {
            return;
        }

        // Text is cleared only when the selection moves into or out of ProdId, because in ProdId
        // mode itemText holds a product id and productText holds a description. For example,
        // moving from ProdId to Keyword gives old true and cur false, so both are cleared and
        // updateViews reconfigures the field, while moving from Keyword to CatNum keeps the text.
        boolean old = searchInfo.productSearchType == ProductSearchType.ProdId;

        switch (position) {
            case 0:
                searchInfo.productSearchType = ProductSearchType.ProdId;
                break;
            case 1:
                searchInfo.productSearchType = ProductSearchType.Keyword;
                break;
            case 2:
                searchInfo.productSearchType = ProductSearchType.CatNum;
                break;
            case 3:
                searchInfo.productSearchType = ProductSearchType.CustPN;
                break;
        }

        boolean cur = searchInfo.productSearchType == ProductSearchType.ProdId;
        if (old != cur) {
            searchInfo.itemText = null;
            searchInfo.productText = null;
            updateViews();
        }
    }

    private void applyDate(String tag, Date date) {
        if (searchInfo == null) {
            return;
        }

        // Keeps the start date at or before the end date by dragging the other bound along. For
        // example, picking a start after the current end moves the end to that same date.
        if (tag.equals("st_dt")) {
            searchInfo.startDate = date;
            if (date.getTime() > searchInfo.endDate.getTime()) {
                searchInfo.endDate = date;
            }
        }
        else {
            searchInfo.endDate = date;
            if (date.getTime() < searchInfo.startDate.getTime()) {
                searchInfo.startDate = date;
            }
        }

        updateViews();
    }

    private void setCustomerSelection(int position) {
        if (searchInfo == null) {
            return;
        }

        // Position 0 is the "include all" entry, so no customer filter is stored.
        if (position == 0) {
            searchInfo.customerId = null;
        }
        else {
            Customer customer = (Customer) shipToPicker.getItemAtPosition(position);
            searchInfo.customerId = customer.getCustomerId();
        }
    }

    void openOrderSearch() {
        // The results page receives this fragment's own searchInfo instance.
        OrderSearchFragment page = new OrderSearchFragment();
        page.setSearchInfo(searchInfo);
        getNavigator().pushFromCurrent(page);
    }

    void openProductSearch() {
        // The product search page is seeded with the text currently shown in the product field.
        OrderProductSearchPage page = new OrderProductSearchPage();
        page.setSearchText(searchInfo.productText);
        getNavigator().pushFromCurrent(page);
    }

    /**
     * Stores the product id as the search key and its description as the shown text; the watcher
     * ignores the resulting setText in ProdId mode, so itemText keeps the id.
     */
    void applyProduct(Product product) {
        searchInfo.itemText = product.getProductId();
        searchInfo.productText = product.getDescription();
        updateViews();
    }

    /**
     * Copies typed text into searchInfo, choosing the target fields by the input id given at
     * construction.
     */
    private class SearchTextWatcher implements TextWatcher {

        private int inputId;

        public SearchTextWatcher(int inputId) {
            this.inputId = inputId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (searchInfo == null) {
                return;
            }

            switch (inputId) {
                case R.id.ord_search_input:
                    searchInfo.searchText = s.toString();
                    break;

                case R.id.prd_search_input:
                    // In ProdId mode the field's text is the description set by applyProduct, so
                    // it is ignored to keep itemText as the product id; in the other modes the
                    // typed text is both the key and the shown text.
                    if (searchInfo.productSearchType != ProductSearchType.ProdId) {
                        searchInfo.itemText = s.toString();
                        searchInfo.productText = searchInfo.itemText;
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
