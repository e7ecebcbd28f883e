/*
 * Edits the shipping header of an order release (PO, release number, required date, order status
 * and ship via) by writing the user's choices into an OrderOverrides object taken from the host
 * activity's edit session. Fields are filled from those overrides. Each edit (focus loss, spinner
 * pick, date pick) writes back to them and recolours in red any field whose shown value differs
 * from the original order. In the normal mode, saving applies the overrides and navigates back.
 * When approving a bid, saving sends the release as task 1; on an HTTP 409 it reloads the release
 * as task 2, resets the overrides and reports the conflict.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ShipVia;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SpinnerAdapter;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.sdk.rest.ResourceError;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.RequiredFieldManager;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for button clicks, date picks, task results and dialog options, so each
 * callback below switches on a view id, task id or button type.
 */
public class ShipInfoFragment extends BaseFragment implements
        View.OnClickListener, DatePickerFragment.OnDateSelectedListener,
        TaskManager.TaskManagerCallbacks, OptionDialog.OptionSelectedListener {

    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.po_input) private EditText poInput;
    @UIOutlet(R.id.rel_input) private EditText releaseInput;
    @UIOutlet(R.id.reqdt_btn) private Button reqDateButton;
    @UIOutlet(R.id.order_stat_picker) private Spinner orderStatusPicker;
    @UIOutlet(R.id.ship_via_picker) private Spinner shipViaPicker;
    @UIOutlet(R.id.ship_br_picker) private Spinner shipBranchPicker;
    @UIOutlet(R.id.contact_heading) private TextView contactHeading;
    @UIOutlet(R.id.cnt_name_spinner) private Spinner contactNameSpinner;
    @UIOutlet(R.id.cnt_name_input) private EditText contactNameInput;
    @UIOutlet(R.id.cnt_phone_input) private EditText contactPhoneInput;
    @UIOutlet(R.id.cnt_email_input) private EditText contactEmailInput;
    @UIOutlet(R.id.next_btn) private FloatingActionButton nextButton;

    /**
     * Built in onCreateView from the user's PO/release setting; validateFields asks it which
     * required inputs are still empty.
     */
    private RequiredFieldManager requiredFieldManager;
    private OrderEditSession editSession;
    private OrderOverrides orderOverrides;
    /**
     * Replaced by a string resource in onCreateView. In bid mode it also serves as a ship-via id
     * meaning "nothing chosen yet", which validateFields rejects and updateFieldColors paints red.
     */
    private String shipViaPlaceholder = "Select Ship Via";
    /**
     * Cleared after a save or a confirmed discard so the following goBack is not stopped again by
     * the discard dialog in onClearRequested; the home button sets it back to true.
     */
    private boolean shouldConfirmDiscard = true;
    /**
     * While true, updateFieldColors returns at once, so spinner callbacks fired during
     * populateFields do not recolour half-filled views; populateFields recolours once at the end.
     */
    private boolean populating = false;
    private boolean approvingBid = false; // When true -> approving a Bid


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View pageView = createContentView(inflater, container, R.layout.page_checkout_ship_info,
            R.id.content_host);

        // Saved state wins over arguments so the mode survives recreation; arguments are only read
        // on a fresh create.
        if (savedInstanceState != null) {
            approvingBid = savedInstanceState.getBoolean("approving_bid", false);
        } else {
            Bundle arguments = getArguments();

            if (arguments != null) {
                approvingBid = arguments.getBoolean("approving_bid", false);
            }
        }

        // Must be resolved here, before onActivityCreated may store it as the ship-via override.
        shipViaPlaceholder = getResources().getString(R.string.hint_select_svia);

        // Branch and contact fields are hidden
        shipBranchPicker.setVisibility(View.GONE);
        contactHeading.setVisibility(View.GONE);
        contactNameSpinner.setVisibility(View.GONE);
        contactNameInput.setVisibility(View.GONE);
        contactPhoneInput.setVisibility(View.GONE);
        contactEmailInput.setVisibility(View.GONE);

        // In bid mode the status picker is hidden and the floating button becomes the approve
        // action that calls save; otherwise the button is hidden and saving goes through the Done
        // menu item.
        if (approvingBid) {
            titleView.setText(R.string.title_approve_quote);

            orderStatusPicker.setVisibility(View.GONE);
            nextButton.setImageResource(R.drawable.ic_thumb_up);
            nextButton.setOnClickListener(this);
        } else {
            titleView.setText(R.string.title_upd_header);

            nextButton.hide();
        }

        // PO and release text reach the overrides only when the input loses focus, so text still
        // being typed is not yet stored.
        FocusChangeListener focusListener = new FocusChangeListener();
        poInput.setOnFocusChangeListener(focusListener);
        releaseInput.setOnFocusChangeListener(focusListener);

        reqDateButton.setOnClickListener(this);
        orderStatusPicker.setOnItemSelectedListener(new SpinnerSelectionListener());
        shipViaPicker.setOnItemSelectedListener(new SpinnerSelectionListener());

        KeyboardUtils.setupKeyboard(getContext(), poInput, releaseInput, contactNameInput);
        // Needs poInput and releaseInput already bound, since it registers them as required
        // fields.
        setupRequiredFields();

        return pageView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("approving_bid", approvingBid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host is OrderEditActivity; any other host makes this cast throw.
        editSession = ((OrderEditActivity)getActivity()).getEditSession();

        // A fresh start creates new overrides; on recreation the session's existing overrides are
        // reused so in-progress edits are kept. In bid mode the placeholder is preselected so the
        // user must choose a ship via.
        if (savedInstanceState == null) {
            orderOverrides = editSession.newOverrides();

            if (approvingBid) {
                orderOverrides.setShipVia(shipViaPlaceholder);
            }
        } else {
            orderOverrides = editSession.getOverrides();
        }

        populateFields();
        // Registers this fragment to receive results of tasks 1 and 2 in onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState config) {
        config.setTitleResId(R.string.title_order_detail);
        config.setShowLogo(true);
        config.setIcon(R.drawable.ic_close);
        config.setThemeId(R.menu.order_edit_header);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.menu_done);

        if (menuItem != null) {
            // Done is hidden in bid mode because the floating approve button saves there instead.
            menuItem.setVisible(!approvingBid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.menu_done:
                save();
                return true;

            case R.id.menu_edit_note:
                getNavigator().pushFromCurrent(new EditNoteFragment());
                return true;

            case android.R.id.home:
                // Re-arms the discard check so the goBack below passes through onClearRequested
                // with confirmation.
                shouldConfirmDiscard = true;
                getNavigator().goBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClearRequested(ClearCallback action) {
        if (action.getAction() == ClearCallback.Action.DismissCurrent) {
            // Clearing focus first makes FocusChangeListener commit any pending PO or release
            // text, so hasUnsavedChanges sees it.
            UIUtils.clearFocusIfActive(getContext(),
                poInput, releaseInput,
                contactNameInput, contactPhoneInput,
                contactEmailInput);

            // With unsaved changes, navigation is cancelled and the dialog decides. Without them,
            // bid mode closes the whole editing activity rather than popping this page; other
            // actions always proceed.
            if (shouldConfirmDiscard && hasUnsavedChanges()) {
                showDiscardDialog();
                action.cancel();
            } else {
                if (approvingBid) {
                    OrderEditActivity activity = (OrderEditActivity)getActivity();
                    activity.finishEditing();

                    action.cancel();
                } else {
                    action.proceed();
                }
            }
        } else {
            action.proceed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reqdt_btn:
                showRequiredDatePicker();
                break;

            case R.id.next_btn:
                save();
                break;
        }
    }

    @Override
    public void onDateSelected(String tag, Calendar date) {
        // Stores the full Date from the picker; comparisons elsewhere look only at the calendar
        // day.
        orderOverrides.setRequiredDate(date.getTime());
        reqDateButton.setText(DateFormatter.formatDate(orderOverrides.getRequiredDate()));
        updateFieldColors();
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.ButtonType buttonType) {
        // Only the discard button acts. Confirmation is turned off so the goBack that follows is
        // not intercepted by the same dialog again.
        if (buttonType == OptionDialog.ButtonType.DISCARD_CHANGES) {
            editSession.discardChanges();

            shouldConfirmDiscard = false;
            getNavigator().goBack();
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult taskResult) {
        // Task ids are set by the callers: 1 comes from save, 2 from handleSaveResult after a
        // conflict.
        switch (taskId) {
            case 1: // Save
                handleSaveResult(taskResult);
                break;

            case 2: // Reload
                handleConflictResult(taskResult);
                break;
        }
    }

    /**
     * On success the editing activity is closed. On a 409 the current release is fetched by order
     * and release id as task 2, and the loading view stays up. Any other failure shows the error's
     * message.
     */
    private void handleSaveResult(NovoTaskResult taskResult) {
        if (taskResult.succeeded()) {
            getContentHost().showContent();

            // Close the Order Edit screen
            OrderEditActivity activity = (OrderEditActivity)getActivity();
            activity.finishEditing();
        } else {
            if (isConflictError(taskResult)) {
                Order order = editSession.getOrderRelease().getOrder();
                NovoTask task = OrderManager.getReleaseTask(getContext(),
                    order.getOrderId(),
                    order.getOrderReleaseId());

                getTaskManager().startTask(task, 2);
            } else {
                getContentHost().setContentLoadingFailed(taskResult.getError().getMessage());
            }
        }
    }

    /**
     * True only for a ResourceErrorException that carries a ResourceError with status 409; any
     * other exception, or one without a ResourceError, gives false.
     */
    private boolean isConflictError(NovoTaskResult taskResult) {
        Exception error = taskResult.getError();

        if (error instanceof ResourceErrorException) {
            ResourceError er = ((ResourceErrorException)error).getError();

            if (er != null) {
                return er.getStatusCode() == HttpURLConnection.HTTP_CONFLICT;
            }
        }

        return false;
    }

    /**
     * Only reached after a conflicting save in bid mode. It replaces the release with the server
     * copy, builds fresh overrides from it, and re-selects the placeholder so the user must pick a
     * ship via again.
     */
    private void handleConflictResult(NovoTaskResult taskResult) {
        if (taskResult.succeeded()) {
            getContentHost().showContent();

            // Kill any updates the user may have made so far
            editSession.setOrderRelease((OrderRelease)taskResult.getValue());
            orderOverrides = editSession.newOverrides();
            orderOverrides.setShipVia(shipViaPlaceholder);

            populateFields();

            OptionDialog.showErrorMessage(getFragmentManager(),
                R.string.title_upd_conflict,
                R.string.msg_upd_conflict);
        } else {
            getContentHost().setContentLoadingFailed(taskResult.getError().getMessage());
        }
    }

    private void setupRequiredFields() {
        requiredFieldManager = new RequiredFieldManager(getActivity(), R.string.msg_req_field);

        // Only the first character of the user's setting counts: 'P' requires PO, 'R' requires
        // release, 'B' requires both. Any other or empty value requires neither; for example
        // "Both" reads as 'B'.
        String poRelRequired = UserSessionManager.getUser().getPoRelRequired();

        if (!StringUtils.isNullOrEmpty(poRelRequired)) {
            switch (poRelRequired.charAt(0)) {
                case 'P':
                    requiredFieldManager.add(poInput, R.string.ship_info_po);
                    break;

                case 'R':
                    requiredFieldManager.add(releaseInput, R.string.ship_info_rel);
                    break;

                case 'B':
                    requiredFieldManager.add(poInput, R.string.ship_info_po);
                    requiredFieldManager.add(releaseInput, R.string.ship_info_rel);
                    break;
            }
        }
    }

    private boolean validateFields() {
        boolean isValid = true;

        // Required inputs are checked first and the first empty one gets focus. Only if they pass
        // does bid mode also reject the placeholder ship via, with the same message.
        if (requiredFieldManager.areEmptyFields()) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_req_info);

            EditText field = requiredFieldManager.getFirstEmptyField();

            if (field != null) {
                field.requestFocus();
            }

            isValid = false;
        } else if (approvingBid && shipViaPlaceholder.equals(orderOverrides.getShipVia())) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_req_info);

            isValid = false;
        }

        return isValid;
    }

    private void populateFields() {
        // Returns early while overrides are not set yet, that is, before onActivityCreated has
        // run.
        if (orderOverrides == null) {
            return;
        }

        populating = true;

        User user = UserSessionManager.getUser();
        List<String> validStatuses = user.getValidStatuses();

        if (!CollectionUtils.hasItems(validStatuses)) {
            // We must have something
            validStatuses = new ArrayList<>();
            validStatuses.add("B-Bid");
        }

        List<ShipVia> validShipVias = user.getValidShipVias();

        if (!CollectionUtils.hasItems(validShipVias)) {
            // Create a fake entry so we always have something
            ShipVia sv = new ShipVia();
            sv.setId("Use Default");

            validShipVias = new ArrayList<>();
            validShipVias.add(sv);
        }

        // The list is copied before inserting, so the user's stored list is not changed. The
        // placeholder goes at index 0, which is also the picker's fallback selection when no id
        // matches.
        if (approvingBid) {
            ShipVia sv = new ShipVia();
            sv.setId(shipViaPlaceholder);

            validShipVias = new ArrayList<>(validShipVias);
            validShipVias.add(0, sv);
        }

        poInput.setText(orderOverrides.getCustomerPo());
        releaseInput.setText(orderOverrides.getReleaseNumber());
        reqDateButton.setText(DateFormatter.formatDate(orderOverrides.getRequiredDate()));

        setupOrderStatusPicker(orderOverrides.getOrderStatus(), validStatuses);
        setupShipViaPicker(orderOverrides.getShipVia(), validShipVias);

        // Must be reset before updateFieldColors, which returns early while it is true.
        populating = false;

        updateFieldColors();
    }

    /**
     * Compares the shown value against the original order. A null override falls back to the
     * original order's own overrides. For example, with a null PO override, original override "A1"
     * and order PO "A0", "A1" is compared with "A0" and turns red.
     */
    private void updateFieldColors() {
        if (populating || editSession == null || orderOverrides == null) {
            return;
        }

        int red = UIUtils.getColor(getContext(), R.color.red_text);
        int black = UIUtils.getColor(getContext(), android.R.color.black);

        Order originalOrder = editSession.getOriginalOrder();
        OrderOverrides originalOverrides = getOverridesOrEmpty();

        poInput.setTextColor(isStringDifferent(orderOverrides.getCustomerPo(),
            originalOverrides.getCustomerPo(),
            originalOrder.getCustomerPo()) ? red : black);

        releaseInput.setTextColor(isStringDifferent(orderOverrides.getReleaseNumber(),
            originalOverrides.getReleaseNumber(),
            originalOrder.getReleaseNumber()) ? red : black);

        reqDateButton.setTextColor(isDateDifferent(orderOverrides.getRequiredDate(),
            originalOverrides.getRequiredDate(),
            originalOrder.getRequestedDate()) ? red : black);

        ((SpinnerAdapter)orderStatusPicker.getAdapter()).setValueColor(
            isStringDifferent(orderOverrides.getOrderStatus(),
                originalOverrides.getOrderStatus(),
                originalOrder.getOrderStatus()) ? red : black);

        ((SpinnerAdapter)shipViaPicker.getAdapter()).setValueColor(
            isStringDifferent(orderOverrides.getShipVia(),
                originalOverrides.getShipVia(),
                originalOrder.getShipVia()) ? red : black);

        // The placeholder is forced red in bid mode whatever the comparison above gave, marking
        // the still-required choice.
        if (approvingBid && shipViaPlaceholder.equals(orderOverrides.getShipVia())) {
            ((SpinnerAdapter)shipViaPicker.getAdapter()).setValueColor(red);
        }
    }

    private void setupOrderStatusPicker(String currentStatus, List<String> validOrderStatuses) {
        // A null current status or an empty list leaves the picker with no adapter.
        if (currentStatus == null || !CollectionUtils.hasItems(validOrderStatuses)) {
            orderStatusPicker.setAdapter(null);
            return;
        }

        // Stays 0 when nothing matches, so the first status is shown; for example, a current value
        // "Q" with list ["B-Bid"] selects index 0.
        int itemIndex = 0;
        int numItems = validOrderStatuses.size();

        for (int i = 0; i < numItems; i++) {
            String status = validOrderStatuses.get(i);

            // The override may hold only the one-letter code, so "B" matches "B-Bid".
            if (currentStatus.equals(status) || (currentStatus.length() == 1
                    && status != null && status.startsWith(currentStatus))) {
                itemIndex = i;
                break;
            }
        }

        SpinnerAdapter<String> adapter = new SpinnerAdapter<>(getActivity(),
            R.string.ship_info_stat,
            validOrderStatuses);

        orderStatusPicker.setAdapter(adapter);
        orderStatusPicker.setSelection(itemIndex);
    }

    private void setupShipViaPicker(String currentShipVia, List<ShipVia> validShipVias) {
        // Same pattern as the status picker, but matching is by ShipVia id only. The fake "Use
        // Default" entry matches an override holding that id.
        if (currentShipVia == null || !CollectionUtils.hasItems(validShipVias)) {
            shipViaPicker.setAdapter(null);
            return;
        }

        int itemIndex = 0;
        int numItems = validShipVias.size();

        for (int i = 0; i < numItems; i++) {
            if (currentShipVia.equals(validShipVias.get(i).getId())) {
                itemIndex = i;
                break;
            }
        }

        SpinnerAdapter<ShipVia> adapter = new SpinnerAdapter<>(getActivity(),
            R.string.ship_info_method,
            validShipVias);

        adapter.setFormatter(new ShipViaLabelProvider());
        shipViaPicker.setAdapter(adapter);
        shipViaPicker.setSelection(itemIndex);
    }

    private void showDiscardDialog() {
        OptionDialog.showConfirmDiscardChangesDialog(getFragmentManager(), "DISCARD")
            .setOnOptionSelectedListener(this);
    }

    private void showRequiredDatePicker() {
        if (orderOverrides == null) {
            return;
        }

        Date requiredDate = orderOverrides.getRequiredDate();

        // Opens on today's date when no required date is set; the picked value comes back through
        // onDateSelected.
        if (requiredDate == null) {
            requiredDate = new Date();
        }

        DatePickerFragment.open(getFragmentManager(), requiredDate, "REQ_DATE", this);
    }

    /**
     * Gives the overrides stored on the original order, or a new empty object, so callers can call
     * its getters without null checks.
     */
    private OrderOverrides getOverridesOrEmpty() {
        Order order = editSession.getOriginalOrder();
        OrderOverrides overrides = order != null ? order.getOrderOverrides() : null;

        return overrides == null ? new OrderOverrides() : overrides;
    }

    private boolean hasUnsavedChanges() {
        Order originalOrder = editSession.getOriginalOrder();

        // With no original order there is nothing to compare against, so leaving never prompts.
        if (originalOrder == null) {
            return false;
        }

        // Each field is OR-ed in, so one change is enough. Shipping instructions and internal
        // notes are included even though this page shows no inputs for them.
        boolean hasChanges = false;
        OrderOverrides originalOverrides = getOverridesOrEmpty();

        hasChanges |= isStringChanged(orderOverrides.getCustomerPo(),
            originalOverrides.getCustomerPo(),
            originalOrder.getCustomerPo());

        hasChanges |= isStringChanged(orderOverrides.getReleaseNumber(),
            originalOverrides.getReleaseNumber(),
            originalOrder.getReleaseNumber());

        hasChanges |= isDateChanged(orderOverrides.getRequiredDate(),
            originalOverrides.getRequiredDate(),
            originalOrder.getRequestedDate());

        hasChanges |= isStringChanged(orderOverrides.getOrderStatus(),
            originalOverrides.getOrderStatus(),
            originalOrder.getOrderStatus());

        hasChanges |= isStringChanged(orderOverrides.getShipVia(),
            originalOverrides.getShipVia(),
            originalOrder.getShipVia());

        hasChanges |= isStringChanged(orderOverrides.getShippingInstructions(),
            originalOverrides.getShippingInstructions(),
            originalOrder.getShippingInstructions());

        hasChanges |= isStringChanged(orderOverrides.getInternalNotes(),
            originalOverrides.getInternalNotes(),
            originalOrder.getInternalNotes());

        return hasChanges;
    }

    /**
     * The baseline is the original override, or the order's value when that is null. Null against
     * null is unchanged; a null baseline against any value is changed. Otherwise the two are
     * compared, so updated null against baseline "X" counts as changed.
     */
    private boolean isStringChanged(String updatedValue, String overwriteValue, String currentValue) {
        if (overwriteValue == null) {
            overwriteValue = currentValue;
        }

        if (updatedValue == null && overwriteValue == null) {
            return false;
        }

        if (overwriteValue == null) {
            return true;
        }

        return !overwriteValue.equals(updatedValue);
    }

    /**
     * Same baseline rule as isStringChanged, but two non-null dates are compared by calendar day
     * only, so differing times on the same day do not count.
     */
    private boolean isDateChanged(Date updatedValue, Date overwriteValue, Date currentValue) {
        if (overwriteValue == null) {
            overwriteValue = currentValue;
        }

        if (updatedValue == null && overwriteValue == null) {
            return false;
        }

        if (overwriteValue == null) {
            return true;    // Simple case above was a null, null check
        }

        if (updatedValue == null) {
            return true;
        }

        return isDifferentDay(overwriteValue, updatedValue);
    }

    /**
     * Unlike isStringChanged, a null updated value falls back to the original override, and the
     * result is judged against the order's own value. A value that is still null after the
     * fallback is never shown as different.
     */
    private boolean isStringDifferent(String updatedValue, String overwriteValue, String currentValue) {
        if (updatedValue == null) {
            updatedValue = overwriteValue;
        }

        if (updatedValue == null && currentValue == null) {
            return false;
        }

        if (updatedValue == null) {
            return false;
        }

        return !updatedValue.equals(currentValue);
    }

    /**
     * Date form of isStringDifferent. A shown date against a null order date counts as different;
     * otherwise only the calendar day matters.
     */
    private boolean isDateDifferent(Date updatedValue, Date overwriteValue, Date currentValue) {
        if (updatedValue == null) {
            updatedValue = overwriteValue;
        }

        if (updatedValue == null && currentValue == null) {
            return false;
        }

        if (updatedValue == null) {
            return false;
        }

        if (currentValue == null) {
            return true;    // Simple case above was a null, null check
        }

        return isDifferentDay(updatedValue, currentValue);
    }

    private boolean isDifferentDay(Date first, Date second) {
        // Both dates are read in the device's default time zone; year, month and day must all
        // match to count as the same day.
        Calendar c1 = Calendar.getInstance();
        c1.setTime(first);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(second);

        return (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR) ||
            c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH) ||
            c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH));
    }

    private void save() {
        if (validateFields()) {
            // Overrides are applied to the session before either branch, so the bid upload carries
            // them. The normal mode just returns with confirmation turned off.
            editSession.applyOverrides();

            if (approvingBid) {
                getContentHost().showLoading();

                NovoTask task = OrderManager.updateOrderHeaderTask(editSession.getOrderRelease());
                getTaskManager().startTask(task, 1);
            } else {
                shouldConfirmDiscard = false;
                getNavigator().goBack();
            }
        }
    }

    /**
     * Shared by both pickers; it tells them apart by the parent's view id.
     */
    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.order_stat_picker:
                    String status = (String)parent.getItemAtPosition(position);
                    // Only the one-letter code is stored: "B-Bid" becomes "B", and a null or empty
                    // entry becomes "".
                    orderOverrides.setOrderStatus(StringUtils.isNullOrEmpty(status) ? "" : status.substring(0, 1));
                    break;

                case R.id.ship_via_picker:
                    ShipVia via = (ShipVia)parent.getItemAtPosition(position);
                    // Each ship-via item is a ShipVia, including the placeholder and the fake
                    // default, so its id is stored directly.
                    orderOverrides.setShipVia(via.getId());
                    break;
            }

            updateFieldColors();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    }

    private class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Acts only on focus loss, committing the whole text of the input that lost focus.
            if (!hasFocus) {
                TextView textView = (TextView)view;
                updateOverrideField(view.getId(), textView.getText().toString());
            }
        }

        private void updateOverrideField(@IdRes int viewId, String fieldValue) {
            // Ignores focus changes that happen before onActivityCreated has set the overrides.
            if (orderOverrides == null) {
                return;
            }

            switch (viewId) {
                case R.id.po_input:
                    orderOverrides.setCustomerPo(fieldValue);
                    break;

                case R.id.rel_input:
                    orderOverrides.setReleaseNumber(fieldValue);
                    break;
            }

            updateFieldColors();
        }
    }


    /**
     * Labels ship-via items with their description, falling back to the id when the description is
     * null or empty; the placeholder and default entries have only an id.
     */
    private static class ShipViaLabelProvider implements SpinnerAdapter.Formatter<ShipVia> {

        @Override
        public String format(ShipVia entity) {
            String desc = entity.getDescription();
            return StringUtils.isNullOrEmpty(desc) ? entity.getId() : desc;
        }
    }
}
