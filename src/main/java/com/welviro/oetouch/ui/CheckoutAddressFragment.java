/*
 * Shows the active order's ship-to company and address in editable fields and copies each address
 * edit back into the loaded order submittal. A loader supplies the order: when it finishes, the
 * fields are filled while a populating flag keeps the text watcher from writing half-filled values
 * back, and when it resets, the order is dropped and the fields cleared. Whether the address
 * fields are editable and required both depend on the session user's ship-to edit permission. When
 * navigation asks to leave, the required fields are checked and either a save task for the order
 * is submitted or leaving is cancelled.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welviro.oetouch.helpers.AddressFieldHelper;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.RequiredFieldManager;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class CheckoutAddressFragment extends BaseFragment
	implements LoaderManager.LoaderCallbacks<OrderSubmittal>, TextWatcher, View.OnClickListener
{

	@UIOutlet(R.id.comp_name_view)
	private EditText companyNameInput;

	@UIOutlet(R.id.addr_line1_input)
	private EditText addressLine1Input;

	@UIOutlet(R.id.addr_line2_input)
	private EditText addressLine2Input;

	@UIOutlet(R.id.city_input)
	private EditText cityInput;

	@UIOutlet(R.id.state_input)
	private EditText stateInput;

	@UIOutlet(R.id.zip_input)
	private EditText zipInput;

	@UIOutlet(R.id.bottom_separator)	// change addr bar
	private View bottomSeparator;

	/**
	 * Shown only when the session user has more than one ship-to, together with the separator
	 * above it.
	 */
	@UIOutlet(R.id.bottom_bar)		// change addr bar
	private View bottomBar;

	@UIOutlet(R.id.change_addr_btn)	// change addr button
	private Button changeAddressButton;


	/**
	 * Order delivered by the loader; null before the first load and after a reset, and while null,
	 * edits are not saved anywhere.
	 */
	private OrderSubmittal orderSubmittal;
	/**
	 * True while populateFields writes into the inputs, so onTextChanged does not copy those
	 * programmatic changes into the order.
	 */
	private boolean populating;
	private RequiredFieldManager requiredFields;


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = createContentView(inflater, container, R.layout.page_checkout_address);

		// The company name input gets no watcher, so edits to it are never copied into the order.
		addressLine1Input.addTextChangedListener(this);
		addressLine2Input.addTextChangedListener(this);
		cityInput.addTextChangedListener(this);
		stateInput.addTextChangedListener(this);
		zipInput.addTextChangedListener(this);

		changeAddressButton.setOnClickListener(this);

		AddressFieldHelper.configureAddressFields(getContext(), addressLine1Input, addressLine2Input,
			cityInput, stateInput);

		// Enabled state and required fields are decided here from the session user;
		// setupRequiredFields also needs the outlets bound by createContentView above.
		updateFieldsEnabled();
		setupRequiredFields();

		return layout;
	}


	// BaseFragment.configureToolbar()

	@Override
	protected void configureToolbar(ActionBarState actionBarState) {
		actionBarState.setTitleResId(R.string.title_checkout);
	}


	// Fragment.onActivityCreated()

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// Loader id 0 with this fragment as callbacks, so the loaded order arrives in
		// onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}


	// ClearSource.onClearRequested()

	@Override
	public void onClearRequested(ClearCallback clearCallback) {
		// The order is saved only when every registered required field has text; otherwise the
		// error dialog from validateRequiredFields is shown and navigation is cancelled.
		if (validateRequiredFields())
			clearCallback.submit(OrderManager.saveOrderTask(orderSubmittal), false, -1, R.string.msg_addl_upd_error);
		else
			clearCallback.cancel();
	}


	// TextWatcher methods

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}	// no-op

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every character typed into a watched field rewrites the whole shipping address from the
		// form.
		if (!populating)
			saveShippingAddress();
	}

	@Override
	public void afterTextChanged(Editable s) { }	// no-op


	// OnClickListener.onClick()

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.change_addr_btn)
			showShipToSelector();
	}


	// LoaderManager.LoaderCallbacks implementation (OrderSubmittal)

	@Override
	@NonNull
	public Loader<OrderSubmittal> onCreateLoader(int id, Bundle args) { return OrderManager.getOrderLoader(getActivity()); }

	@Override
	public void onLoadFinished(@NonNull Loader<OrderSubmittal> orderSubmittalLoader, OrderSubmittal orderSubmittal) {
		this.orderSubmittal = orderSubmittal;
		populateFields();
	}

	@Override
	public void onLoaderReset(@NonNull Loader<OrderSubmittal> orderSubmittalLoader) {
		this.orderSubmittal = null;
		// The order is nulled before clearing, so the watcher calls triggered by clearFields reach
		// saveShippingAddress and return without touching the old order.
		clearFields();
	}


	/** Clears all of the fields to be populated. */
	private void clearFields() {
		companyNameInput.setText(null);
		addressLine1Input.setText(null);
		addressLine2Input.setText(null);
		cityInput.setText(null);
		stateInput.setText(null);
		zipInput.setText(null);
	}

	/** Populates the UI with values from the active order and shows the change address bar if there are multiple ship tos. */
	private void populateFields() {
		// make sure fields are defined
		if (companyNameInput == null) return;

		populating = true;
		clearFields();

		// With no order loaded, the fields stay empty and the change-address bar is left as it
		// was.
		if (orderSubmittal == null) return;

		Customer c = UserSessionManager.getSelectedCustomer();
		if( c!= null ) {
			// The company name comes from the session's selected customer, not from the order.
			companyNameInput.setText( c.getName());
		}


		// populate shipping address
		Address addr = orderSubmittal.getShippingAddress();
		if (addr != null) {
			addressLine1Input.setText(addr.getAddressLine1());
			addressLine2Input.setText(addr.getAddressLine2());
			cityInput.setText(addr.getLocality());
			stateInput.setText(addr.getRegion());
			zipInput.setText(addr.getPostalCode());
		}

		// Visibility changes below do not fire text watchers, so saving may resume from here.
		populating = false;

		// prepare and display change shipping address option if we have multiple ship tos
		boolean showChangeAddress = false;
		// For example, two ship-tos show the bar; one ship-to or a null list hides it.
		List<Customer> shipTos = UserSessionManager.getUser().getShipTos();
		if( shipTos != null && shipTos.size() > 1)
			showChangeAddress = true;

		bottomSeparator.setVisibility( showChangeAddress ? View.VISIBLE : View.GONE);
		bottomBar.setVisibility( showChangeAddress ? View.VISIBLE : View.GONE );
	}


	/** Saves updates to the shipping address back to the order submittal. */
	private void saveShippingAddress() {
		// make sure we have an order submittal to update
		if (orderSubmittal == null)
			return;

		// get the order's shipping address object
		Address shippingAddress = orderSubmittal.getShippingAddress();
		// An order without an address gets a new one on the first edit, attached before its fields
		// are set.
		if (shippingAddress == null) {
			shippingAddress = new Address();
			orderSubmittal.setShippingAddress(shippingAddress);
		}

		// copy updated address information over
		shippingAddress.setAddressLine1(addressLine1Input.getText().toString());
		// All five fields are copied on each change, so the stored address always matches the
		// whole form, with empty inputs stored as empty strings.
		shippingAddress.setAddressLine2(addressLine2Input.getText().toString());
		shippingAddress.setLocality(cityInput.getText().toString());
		shippingAddress.setRegion(stateInput.getText().toString());
		shippingAddress.setPostalCode(zipInput.getText().toString());
	}


	/** Enables the address fields only if the current user may edit the ship-to address. */
	private void updateFieldsEnabled() {
		final EditText[] fields = new EditText[] {
			addressLine1Input, addressLine2Input,
			cityInput, stateInput, zipInput
		};

		// Decided once for all five address fields; the company name input is not touched here.
		boolean uoeable = isShipToEditAllowed();

		for( EditText etv: fields )
			etv.setEnabled(uoeable);
	}


	/** Indicates whether editing the ship-to address has been allowed by the current user. */
	private boolean isShipToEditAllowed() {
		User user = UserSessionManager.getUser();
		if (user != null) {
			Boolean edit = user.getEditShipToRestricted();
			// A null flag or false allows editing, true forbids it, and without a session user
			// editing is not allowed.
			return (edit == null || !edit);
		}
		else return false;
	}


	private void showShipToSelector() {
		User user = UserSessionManager.getUser();
		List<Customer> shipTos = user.getShipTos();
		// The selector opens only with a loaded order and more than one ship-to, matching when the
		// change-address bar is shown.
		if (orderSubmittal != null && CollectionUtils.itemCount(shipTos) > 1) {
			// find ship to representing current address
			Customer selectedShipTo = null;
			for (Customer shipTo : shipTos) {
				// Ship-tos are matched to the order by customer id; if none matches, null is
				// passed as the current selection.
				if (shipTo.getCustomerId().equals(orderSubmittal.getCustomerId())) {
					selectedShipTo = shipTo;
					break;
				}
			}
			getMainActivity().selectShipTo(shipTos, selectedShipTo);

		}
	}


	private void setupRequiredFields() {
		requiredFields = new RequiredFieldManager(getActivity(), R.string.msg_req_field);

		if( isShipToEditAllowed() ) {
			requiredFields.add( addressLine1Input, R.string.ship_addr_addr1 );
			requiredFields.add( cityInput, R.string.ship_addr_city );
			requiredFields.add( stateInput, R.string.ship_addr_st );
			requiredFields.add( zipInput, R.string.ship_addr_zip );
		}
	}

	public boolean validateRequiredFields() {
		if( requiredFields.areEmptyFields() ) {
			// The message is shown before focus moves, and the first empty field, if any, receives
			// focus so the user lands on it.
			OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_req_info);

			EditText emptyField = requiredFields.getFirstEmptyField();
			if( emptyField != null )
				emptyField.requestFocus();

			return false;
		}
		else return true;
	}
}
