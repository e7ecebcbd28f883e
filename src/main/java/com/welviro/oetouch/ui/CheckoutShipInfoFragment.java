/*
 * Collects the shipping details of the order in checkout: PO, release number, required date, order
 * status, ship method, shipping branch and the ordered-by contact. The order comes from a loader,
 * and populateFields fills every view while `updating` is true. Each text change or spinner
 * selection then calls copyFieldsToOrder, which rewrites all fields into that same order object.
 * The session user's order-approval flag hides the contact section and skips the PO/release rules,
 * the bid follow-up and the instructions menu. Whether the login is a customer's, and whether the
 * user has authorized buyers, decides how the ordered-by value is shown and stored. The next
 * button validates, may ask for a bid follow-up, then opens the review page.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.AuthorizedBuyer;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SpinnerAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.dialogs.FollowupDialog;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.RequiredFieldManager;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Checkout wizard shipping info fragment.
 */
public class CheckoutShipInfoFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<OrderSubmittal>, TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener,
        DatePickerFragment.OnDateSelectedListener, FollowupDialog.FollowupListener {

    @UIOutlet(R.id.po_input)
    private EditText poInput;
    @UIOutlet(R.id.rel_input)
    private EditText relInput;
    @UIOutlet(R.id.reqdt_btn)
    private Button reqDateButton;
    @UIOutlet(R.id.order_stat_picker)
    private Spinner orderStatusPicker;
    @UIOutlet(R.id.ship_via_picker)
    private Spinner shipViaPicker;
    @UIOutlet(R.id.ship_br_picker)
    private Spinner shipBranchPicker;
    @UIOutlet(R.id.contact_heading)
    private TextView contactHeading;
    @UIOutlet(R.id.cnt_name_spinner)
    private Spinner contactNameSpinner;
    @UIOutlet(R.id.cnt_name_input)
    private EditText contactNameInput;
    @UIOutlet(R.id.cnt_phone_input)
    private EditText contactPhoneInput;
    @UIOutlet(R.id.cnt_email_input)
    private EditText contactEmailInput;
    @UIOutlet(R.id.next_btn)
    private FloatingActionButton nextButton;

    /**
     * Built once in onCreateView from the user's PO/release setting, and checked by
     * validateRequiredFields when Next is pressed.
     */
    private RequiredFieldManager requiredFields;
    private OrderSubmittal order;
    /**
     * True while views are filled from the order, so the text, selection and contact-fill
     * listeners skip writing back.
     */
    private boolean updating;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = createContentView(inflater, container, R.layout.page_checkout_ship_info, R.id.content_host);
        poInput.addTextChangedListener(this);
        relInput.addTextChangedListener(this);
        contactNameInput.addTextChangedListener(this);
        contactPhoneInput.addTextChangedListener(this);
        contactEmailInput.addTextChangedListener(this);
        // Only PO, release and contact name get the keyboard setup; phone and email keep the
        // default.
        KeyboardUtils.setupKeyboard(getContext(), poInput, relInput, contactNameInput);
        reqDateButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        orderStatusPicker.setOnItemSelectedListener(this);
        shipViaPicker.setOnItemSelectedListener(this);
        shipBranchPicker.setOnItemSelectedListener(this);
        contactNameSpinner.setOnItemSelectedListener(this);
        User user = UserSessionManager.getUser();
        // A null flag counts as not hidden.
        if (user != null && user.getHideOrderStatus() == Boolean.TRUE) {
            orderStatusPicker.setVisibility(View.GONE);
        }
        // Required fields and contact visibility are set up before populateFields, which shows the
        // order if the loader has already delivered one.
        setupRequiredFields();
        updateContactVisibility();
        populateFields();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.title_checkout);
        // The edit-instructions menu, and so the notes page, is offered only without order
        // approval.
        if (!usesOrderApproval()) {
            state.setThemeId(R.menu.checkout_instrs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit_instrs) {
            showInstructions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClearRequested(ClearCallback clearCallback) {
        // Nothing is saved before the order loads; otherwise the latest view values are copied in
        // first, so the save sees unsaved edits.
        if (order != null) {
            copyFieldsToOrder();
            clearCallback.submit(OrderManager.saveOrderTask(order), false, -1, R.string.msg_addl_upd_error);
        }
    }

    @Override
    public void onFocusChanged(boolean shown) {
        if (shown) {
            nextButton.show();
        } else {
            nextButton.hide();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!updating) {
            copyFieldsToOrder();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reqdt_btn:
                // The tag passed here is the one onDateSelected matches on.
                DatePickerFragment.open(getFragmentManager(), order.getRequiredDate(),
                        "INSTRS_REQ_DT", this);
                break;
            case R.id.next_btn:
                UIUtils.hideKeyboard(this);
                // A failed check keeps the page open. With approval the page moves on directly;
                // otherwise a bid needing follow-up opens the dialog, whose two callbacks both
                // move on.
                if (validateRequiredFields()) {
                    if (usesOrderApproval()) {
                        goToNextStep();
                    } else if (needsBidFollowup()) {
                        showBidFollowupDialog();
                    } else {
                        goToNextStep();
                    }
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!updating) {
            // Picking a buyer first fills phone and email from that buyer, so the copy right after
            // stores them too.
            if (parent.getId() == R.id.cnt_name_spinner) {
                AuthorizedBuyer buyer = (AuthorizedBuyer)parent.getItemAtPosition(position);
                fillContactFromBuyer(buyer);
            }
            copyFieldsToOrder();
            // A new ship method can change whether the branch may be overridden, so the branch
            // picker is shown or hidden again.
            if (parent.getId() == R.id.ship_via_picker) {
                updateShipBranchVisibility();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (!updating) {
            copyFieldsToOrder();
        }
    }

    @Override
    public void onDateSelected(String tag, Calendar cal) {
        // Only the required-date picker opened by this page is handled. The date goes into the
        // order directly, not through copyFieldsToOrder.
        if (tag.equals("INSTRS_REQ_DT")) {
            Date date = cal.getTime();
            order.setRequiredDate(date);
            reqDateButton.setText(DateFormatter.format(date));
        }
    }

    @Override
    public void onScheduled(Date date, String notes) {
        // A scheduled follow-up stores its date and notes; onNotScheduled clears both before
        // moving on.
        order.setBidFollowupDate(date);
        order.setBidFollowupNotes(notes);
        goToNextStep();
    }

    @Override
    public void onNotScheduled() {
        order.setBidFollowupDate(null);
        order.setBidFollowupNotes(null);
        goToNextStep();
    }

    @NonNull
    @Override
    public Loader<OrderSubmittal> onCreateLoader(int id, @Nullable Bundle args) {
        return OrderManager.getOrderLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<OrderSubmittal> loader, OrderSubmittal data) {
        order = data;
        populateFields();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<OrderSubmittal> loader) {
        order = null;
        clearFields();
    }

    private void setupRequiredFields() {
        requiredFields = new RequiredFieldManager(getActivity(), R.string.msg_req_field);
        // Only the first character counts: 'P' requires the PO, 'R' the release number and 'B'
        // both; for example, "PR" requires only the PO. Any other letter, and order approval, add
        // no rule.
        String poRelRequired = UserSessionManager.getUser().getPoRelRequired();
        if (!StringUtils.isNullOrEmpty(poRelRequired) && !usesOrderApproval()) {
            switch(poRelRequired.charAt(0)) {
                case 'P':
                    requiredFields.add(poInput, R.string.ship_info_po);
                    break;
                case 'R':
                    requiredFields.add(relInput, R.string.ship_info_rel);
                    break;
                case 'B':
                    requiredFields.add(poInput, R.string.ship_info_po);
                    requiredFields.add(relInput, R.string.ship_info_rel);
                    break;
            }
        }
    }

    public boolean validateRequiredFields() {
        // Shows a single error, then focuses the first empty required input if there is one.
        if (requiredFields.areEmptyFields()) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_req_info);
            EditText input = requiredFields.getFirstEmptyField();
            if (input != null) {
                input.requestFocus();
            }
            return false;
        }
        return true;
    }

    private void clearFields() {
        poInput.setText(null);
        relInput.setText(null);
        reqDateButton.setText(null);
        // Without an adapter a spinner's selected item is null, which copyFieldsToOrder writes as
        // a null status or leaves the ship method unchanged.
        orderStatusPicker.setAdapter(null);
        shipViaPicker.setAdapter(null);
        contactNameSpinner.setAdapter(null);
        contactNameInput.setText(null);
        contactPhoneInput.setText(null);
        contactEmailInput.setText(null);
    }

    private void populateFields() {
        if (poInput == null) {
            return;
        }
        // Set before clearFields, so blanking the inputs does not copy empty values into the
        // order.
        updating = true;
        clearFields();
        if (order == null) {
            return;
        }

        User user = UserSessionManager.getUser();
        List<String> orderStatusList = user.getValidStatuses();
        // A user with no valid statuses gets the single choice "B-Bid".
        if (!CollectionUtils.hasItems(orderStatusList)) {
            orderStatusList = new ArrayList<>();
            orderStatusList.add("B-Bid");
        }
        List<ShipVia> shipMethodList = user.getValidShipVias();
        // With no ship methods, one entry with id "Use Default" is offered instead.
        if (!CollectionUtils.hasItems(shipMethodList)) {
            ShipVia item = new ShipVia();
            item.setId("Use Default");
            shipMethodList = new ArrayList<>();
            shipMethodList.add(item);
        }

        poInput.setText(order.getCustomerPo());
        relInput.setText(order.getReleaseNumber());
        reqDateButton.setText(DateFormatter.format(order.getRequiredDate()));
        setupStatusSpinner(order.getOrderStatus(), orderStatusList);
        setupShipViaSpinner(order.getShipVia(), shipMethodList);
        setupBranchSpinner();
        // Runs after the ship method spinner is set, since visibility depends on its selection.
        updateShipBranchVisibility();
        setupContactFields();

        updating = false;
    }

    private void setupStatusSpinner(String status, List<String> statusList) {
        // A null status or an empty list leaves the picker without an adapter.
        if (status == null || !CollectionUtils.hasItems(statusList)) {
            orderStatusPicker.setAdapter(null);
            return;
        }

        // The first exact match is selected, and index 0 is used when none matches. For example,
        // status "X" against ["B-Bid", "X"] selects index 1.
        int selectedIx = 0;
        int itemCt = statusList.size();
        for (int ix = 0; ix < itemCt; ix++) {
            if (status.equals(statusList.get(ix))) {
                selectedIx = ix;
                break;
            }
        }

        SpinnerAdapter<String> adapter = new SpinnerAdapter<>(getActivity(),
                R.string.ship_info_stat, statusList);
        orderStatusPicker.setAdapter(adapter);
        orderStatusPicker.setSelection(selectedIx);
    }

    private void setupShipViaSpinner(String shipVia, List<ShipVia> shipViaList) {
        if (shipVia == null || !CollectionUtils.hasItems(shipViaList)) {
            shipViaPicker.setAdapter(null);
            return;
        }

        int selectedIx = 0;
        int itemCt = shipViaList.size();
        for (int ix = 0; ix < itemCt; ix++) {
            // Ship methods match on id, while the formatter chooses the label.
            if (shipVia.equals(shipViaList.get(ix).getId())) {
                selectedIx = ix;
                break;
            }
        }

        SpinnerAdapter<ShipVia> adapter = new SpinnerAdapter<>(getActivity(),
                R.string.ship_info_method, shipViaList);
        adapter.setFormatter(new ShipViaLabelProvider());
        shipViaPicker.setAdapter(adapter);
        shipViaPicker.setSelection(selectedIx);
    }

    private void setupBranchSpinner() {
        List<AuthBranch> branchList = null;
        User user = UserSessionManager.getUser();
        if (user != null) {
            branchList = user.getAuthorizedBranches();
        }

        // With no authorized branches, a single default entry with id and name "Use Default" is
        // offered.
        if (!CollectionUtils.hasItems(branchList)) {
            AuthBranch branch = new AuthBranch();
            branch.setId("Use Default");
            branch.setName("Use Default");
            branch.setDefault(true);
            branchList = new ArrayList<>();
            branchList.add(branch);
        }

        // The order's branch is picked when present; with duplicate ids the last match wins.
        // Otherwise the last branch flagged default is used, else index 0. For example, [A
        // default, B, C default] with no order branch selects C.
        String branchId = order != null? order.getShipBranch() : null;
        int selectedIx = -1;
        int defaultIx = 0;
        int itemCt = branchList.size();
        for (int ix = 0; ix < itemCt; ix++) {
            AuthBranch item = branchList.get(ix);
            if (branchId != null) {
                if (branchId.equals(item.getId())) {
                    selectedIx = ix;
                }
            }
            if (item.isDefault()) {
                defaultIx = ix;
            }
        }
        if (selectedIx < 0) {
            selectedIx = defaultIx;
        }

        SpinnerAdapter<AuthBranch> adapter = new SpinnerAdapter<>(getContext(),
                R.string.ship_info_br, branchList);
        adapter.setFormatter(new BranchLabelProvider());
        adapter.setLabelColor(UIUtils.getColor(getContext(), R.color.red_text));
        shipBranchPicker.setAdapter(adapter);
        shipBranchPicker.setSelection(selectedIx);
    }

    private void setupContactFields() {
        // With approval the contact views are hidden and are not filled.
        if (usesOrderApproval()) {
            return;
        }

        User user = UserSessionManager.getUser();
        String buyerId = order.getOrderByOverride();

        // A customer with a contact first name sees "First Last" read-only; without one, the
        // stored override is shown and can be edited. copyFieldsToOrder follows the same split.
        if (UserSessionManager.isCustomerLogin()) {
            if (StringUtils.isNullOrEmpty(user.getContactFirstName())) {
                contactNameInput.setText(buyerId);
                contactNameInput.setEnabled(true);
            } else {
                String buyerName = String.format("%s %s", user.getContactFirstName(),
                        user.getContactLastName());
                contactNameInput.setText(buyerName);
                contactNameInput.setEnabled(false);
            }
        } else if (UserSessionManager.hasAuthorizedBuyers()) {
            List<AuthorizedBuyer> buyerList = user.getAuthorizedBuyers();
            int selectedIx = 0;
            int itemCt = buyerList.size();
            // The match compares against the contact id when present, falling back to the buyer,
            // as copyFieldsToOrder stores it; the buyer is also accepted. No match selects the
            // first buyer.
            for (int ix = 0; ix < itemCt; ix++) {
                AuthorizedBuyer buyer = buyerList.get(ix);
                if (buyerId != null && (buyerId.equals(buyer.getBuyer())
                        || buyerId.equals(StringUtils.firstNonEmpty(buyer.getContactId(), buyer.getBuyer())))) {
                    selectedIx = ix;
                }
            }

            SpinnerAdapter<AuthorizedBuyer> adapter = new SpinnerAdapter<>(getActivity(),
                    R.string.title_name, buyerList);
            adapter.setFormatter(new BuyerLabelProvider());
            contactNameSpinner.setAdapter(adapter);
            contactNameSpinner.setSelection(selectedIx);
        } else {
            // Employees without authorized buyers edit the override as free text.
            contactNameInput.setText(buyerId);
        }
        // Phone and email come from the order in every case except approval.
        contactPhoneInput.setText(order.getOrderByPhone());
        contactEmailInput.setText(order.getOrderByEmail());
    }

    private boolean isShipBranchOverridable() {
        ShipVia shipVia = (ShipVia) shipViaPicker.getSelectedItem();
        // Without a selected ship method, the branch cannot be overridden.
        return shipVia != null && shipVia.getCanOverrideShipBranch();
    }

    private void updateShipBranchVisibility() {
        int vis = isShipBranchOverridable()? View.VISIBLE : View.GONE;
        shipBranchPicker.setVisibility(vis);
    }

    private void copyFieldsToOrder() {
        if (order == null){
            return;
        }

        order.setCustomerPo(poInput.getText().toString());
        order.setReleaseNumber(relInput.getText().toString());
        // Null when the status picker has no adapter.
        order.setOrderStatus((String)orderStatusPicker.getSelectedItem());
        ShipVia selectedShipVia = (ShipVia)shipViaPicker.getSelectedItem();
        if (selectedShipVia != null) {
            order.setShipVia(selectedShipVia.getId());
        }
        // Without override, and without approval, shipBranch stays null, which clears any branch
        // already on the order.
        String shipBranch = null;
        if (isShipBranchOverridable()) {
            AuthBranch item = (AuthBranch) shipBranchPicker.getSelectedItem();
            if (item != null) {
                shipBranch = item.getId();
            }
        }
        if (usesOrderApproval() && StringUtils.isNullOrEmpty(shipBranch)) { // with order approval, fall back to the selected branch
            AuthBranch item = (AuthBranch) shipBranchPicker.getSelectedItem();
            if (item != null) {
                shipBranch = item.getId();
            }
        }
        order.setShipBranch(shipBranch);


        User user = UserSessionManager.getUser();
        // A customer with a named contact keeps the override as loaded. A buyer choice stores the
        // contact id if non-empty, else the buyer, which setupContactFields matches when
        // selecting.
        if (UserSessionManager.isCustomerLogin()) {
            if (StringUtils.isNullOrEmpty(user.getContactFirstName())) {
                order.setOrderByOverride(contactNameInput.getText().toString());
            }
        } else if(UserSessionManager.hasAuthorizedBuyers()) {
            AuthorizedBuyer buyer = (AuthorizedBuyer)contactNameSpinner.getSelectedItem();
            if (buyer != null) {
                order.setOrderByOverride(StringUtils.firstNonEmpty(buyer.getContactId(), buyer.getBuyer()));
            }
        } else {
            order.setOrderByOverride(contactNameInput.getText().toString());
        }
        // Phone and email are always written, even while hidden under approval.
        order.setOrderByPhone(contactPhoneInput.getText().toString());
        order.setOrderByEmail(contactEmailInput.getText().toString());
    }

    private void goToNextStep() {
        CheckoutReviewFragment nextFragment = new CheckoutReviewFragment();
        getNavigator().pushFromCurrent(nextFragment);
    }

    private void showInstructions() {
        CheckoutNotesFragment fragment = new CheckoutNotesFragment();
        getNavigator().pushFromCurrent(fragment);
    }

    private boolean needsBidFollowup() {
        // Follow-up is asked only for bid orders and when the app setting enables it.
        return order.isBid() && OrderSettings.getInstance(getContext()).isBidFollowupEnabled();
    }

    private void showBidFollowupDialog() {
        // The dialog opens with any follow-up date and notes already on the order.
        FollowupDialog.open(getFragmentManager(), order.getBidFollowupDate(),
                order.getBidFollowupNotes(), this);
    }

    private void updateContactVisibility() {
        // Under approval every contact view is hidden; both branches set the same next icon.
        if (usesOrderApproval()) {
            contactHeading.setVisibility(View.GONE);
            contactNameSpinner.setVisibility(View.GONE);
            contactNameInput.setVisibility(View.GONE);
            contactPhoneInput.setVisibility(View.GONE);
            contactEmailInput.setVisibility(View.GONE);
            nextButton.setImageResource(R.drawable.ic_fab_next);
        } else {
            boolean useSpinner = UserSessionManager.hasAuthorizedBuyers();
            int headingId = UserSessionManager.isCustomerLogin()?
                    R.string.section_orderby_cust : R.string.section_orderby_emp;
            contactHeading.setText(headingId);
            contactHeading.setVisibility(View.VISIBLE);
            contactNameSpinner.setVisibility(useSpinner? View.VISIBLE : View.GONE);
            contactNameInput.setVisibility(useSpinner? View.GONE : View.VISIBLE);
            contactPhoneInput.setVisibility(View.VISIBLE);
            contactEmailInput.setVisibility(View.VISIBLE);
            nextButton.setImageResource(R.drawable.ic_fab_next);
        }
    }

    private boolean usesOrderApproval() {
        User user = UserSessionManager.getUser();
        // A missing user or a null flag means no order approval.
        return user != null && user.getUseOrderApproval() == Boolean.TRUE;
    }

    private void fillContactFromBuyer(AuthorizedBuyer buyer) {
        // Sets `updating` so the two setText calls do not each trigger a copy; the caller copies
        // once afterwards.
        if (!updating) {
            updating = true;
            contactPhoneInput.setText(buyer.getPhone());
            contactEmailInput.setText(buyer.getEmail());
            updating = false;
        }
    }

    private static class ShipViaLabelProvider implements SpinnerAdapter.Formatter<ShipVia> {
        @Override
        public String format(ShipVia item) {
            String desc = item.getDescription();
            // Falls back to the id when there is no description, so the "Use Default" method shows
            // its id.
            return StringUtils.isNullOrEmpty(desc) ? item.getId() : desc;
        }
    }

    private static class BranchLabelProvider implements SpinnerAdapter.Formatter<AuthBranch> {
        @Override
        public String format(AuthBranch item) {
            String name = item.getName();
            // Falls back to the id when the branch has no name.
            return StringUtils.isNullOrEmpty(name) ? item.getId() : name;
        }
    }

    private static class BuyerLabelProvider implements SpinnerAdapter.Formatter<AuthorizedBuyer> {
        @Override
        public String format(AuthorizedBuyer item) {
            // The label shows only the buyer value, never the contact id.
            return item.getBuyer();
        }
    }
}
