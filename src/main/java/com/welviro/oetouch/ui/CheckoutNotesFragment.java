/*
 * Edits two free-text parts of the order in checkout, shipping instructions and internal notes,
 * shown as two tabs over one shared page. The order comes from a loader, and each load or reset
 * refills both inputs while `updating` is set, so the text watcher does not write those changes
 * back. User typing goes the other way: every change copies the inputs straight into the loaded
 * order object. Customer logins see no tab bar and never write internal notes. A clear request
 * hands OrderManager's save task for that same object to the navigation callback.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.oetouch.ui.animation.SlideTransitionBase;
import com.welviro.oetouch.ui.views.RuledEditText;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * Checkout wizard shipping instructions and internal notes.
 */
public class CheckoutNotesFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<OrderSubmittal>, TextWatcher {

    @UIOutlet(R.id.tab_view)
    private TabHost tabHost;
    @UIOutlet(android.R.id.tabs)
    private TabWidget tabWidget;
    @UIOutlet(R.id.instrs_input)
    private RuledEditText instructionsInput;
    @UIOutlet(R.id.notes_input)
    private RuledEditText notesInput;

    /**
     * Order being edited, null until the loader delivers it and again after a reset; edits are
     * written into this instance, so saving it carries the typed text.
     */
    private OrderSubmittal order;
    /**
     * True only while populateFields sets text, so onTextChanged ignores those programmatic
     * changes.
     */
    private boolean updating;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = createContentView(inflater, container, R.layout.page_checkout_notes);
        setupTabs();
        // Both inputs share one watcher, and any keystroke in either copies both fields.
        instructionsInput.addTextChangedListener(this);
        notesInput.addTextChangedListener(this);
        KeyboardUtils.setupKeyboard(getContext(), instructionsInput, notesInput);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with no arguments; the callbacks below keep `order` and the inputs in step
        // with its result.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.ship_info_instrs);
    }

    @Override
    public void onClearRequested(ClearCallback clearCallback) {
        // The keyboard is hidden before the save task for the current order is handed to the
        // callback.
        UIUtils.hideKeyboard(this);
        clearCallback.submit(OrderManager.saveOrderTask(order), false, -1, R.string.msg_addl_upd_error);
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
        populateFields();
    }

    private void setupTabs() {
        FragmentActivity activity = getActivity();
        // A TabHost found in a layout rather than in a TabActivity must have setup() called before
        // tabs are added.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("ship_instrs");
        spec.setIndicator(TabViewFactory.newTabView(activity, R.string.ship_info_instrs));
        // Each tab's content is an existing input, looked up by its id, so switching tabs only
        // switches which input shows.
        spec.setContent(R.id.instrs_input);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("int_notes");
        spec.setIndicator(TabViewFactory.newTabView(activity, R.string.ship_info_notes));
        spec.setContent(R.id.notes_input);
        tabHost.addTab(spec);

        // Without the tab bar, customers can only reach the first tab, which holds the shipping
        // instructions.
        if (UserSessionManager.isCustomerLogin()) {
            tabWidget.setVisibility(View.GONE);
        }

        tabHost.setOnTabChangedListener(new TabChangeAnimator());
    }

    private void populateFields() {
        // Returns while the input views are not yet bound; a later call fills them.
        if (instructionsInput == null) {
            return;
        }

        updating = true;
        if (order != null) {
            instructionsInput.setText(order.getShipInstr());
            notesInput.setText(order.getInternalNotes());
        } else {
            // After a reset both inputs are emptied.
            instructionsInput.setText(null);
            notesInput.setText(null);
        }
        updating = false;
    }

    private void copyFieldsToOrder() {
        if (order == null){
            return;
        }

        // The order gets an empty string instead of null when the input has no text.
        order.setShipInstr(StringUtils.emptyIfNull(UIUtils.getText(instructionsInput)));
        // Customers never write internal notes, so notes already on the order are kept for them.
        if (!UserSessionManager.isCustomerLogin()) {
            order.setInternalNotes(StringUtils.emptyIfNull(UIUtils.getText(notesInput)));
        }
    }

    /**
     * Slides the inputs on tab changes: moving to the notes tab slides instructions out to the
     * left and notes in from the right, and any other tab id plays the reverse.
     */
    private class TabChangeAnimator extends SlideTransitionBase
            implements TabHost.OnTabChangeListener {

        private TabChangeAnimator() {
            super(CheckoutNotesFragment.this.getActivity());
        }

        @Override
        public void onTabChanged(String tabId) {
            if ("int_notes".equals(tabId)) {
                instructionsInput.setAnimation(outToLeft());
                notesInput.setAnimation(inFromRight());
            } else {
                instructionsInput.setAnimation(inFromLeft());
                notesInput.setAnimation(outToRight());
            }
        }
    }
}
