/*
 * Shows a customer's name, number, address lines, city/state/zip, bill-to name and an editable
 * indicator in a list row. fromView caches one holder per view in the view's tag. setOptions
 * stores display flags that bind reads, so it must run before bind. bind first works out every
 * displayed value, treating a null customer or null address as empty. It then sets text and
 * visibility on each view, so each conditional view's visibility is reset on every call.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Customer;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class CustomerViewHolder extends BaseViewHolder2 {

	public static enum TitleStyle {
		Highlight,
		Underline,
		Plain,
	}

	@UIOutlet(R.id.name_view) public TextView nameView;
	@UIOutlet(R.id.name_underline) public View nameUnderline;
	@UIOutlet(R.id.cn_view) public TextView customerNumberView;
	@UIOutlet(R.id.addr_line1_view) public TextView addressLine1View;
	@UIOutlet(R.id.addr_line2_view) public TextView addressLine2View;
	@UIOutlet(R.id.ctystzip_view) public TextView cityStateZipView;
	@UIOutlet(R.id.editable_indicator) public ImageView editableIndicator;
	@UIOutlet(R.id.bt_name_view) public TextView billToNameView;
	@UIOutlet(R.id.action_button)
	public ImageButton actionButton;


	/**
	 * Set only through setOptions. useIndex makes getDisplayName prefer the customer's index over
	 * the name.
	 */
	private boolean useIndex;
	private boolean showCustomerNumber;
	private boolean showEditableIndicator;
	private TitleStyle style;


	public CustomerViewHolder(View view) {
		super(view);

	}

	public static CustomerViewHolder fromView(View view)
	{
		// The tag must be null or a CustomerViewHolder; any other tag object makes this cast throw
		// ClassCastException.
		CustomerViewHolder vh = (CustomerViewHolder)view.getTag();
		if (vh == null) {
			vh = new CustomerViewHolder(view);
			view.setTag(vh);
		}
		return vh;
	}


	public void setOptions(TitleStyle style, boolean useIndex, boolean showCustomerNumber, boolean showEditableIndicator)
	{
		this.style = style;
		this.useIndex = useIndex;
		this.showCustomerNumber = showCustomerNumber;
		this.showEditableIndicator = showEditableIndicator;
	}

	public void bind(Customer customer)
	{
		String customerId;
		String name;
		String addressLine1;
		String addressLine2;
		String cityStateZip;
		String billToCustomerName;

		if (customer != null) {
			customerId = customer.getCustomerId();
			name = getDisplayName(customer);
			Address address = customer.getAddress();
			if (address != null) {
				addressLine1 = address.getAddressLine1();
				addressLine2 = address.getAddressLine2();
				cityStateZip = formatCityStateZip(address);
			} else {
				addressLine1 = null;
				addressLine2 = null;
				cityStateZip = null;
			}
			billToCustomerName = customer.getBillToCustomerName();
		} else {
			// An empty id, rather than null, still fails the isNullOrEmpty check below, so no
			// customer number is shown.
			customerId = "";
			name = null;
			addressLine1 = null;
			addressLine2 = null;
			cityStateZip = null;
			billToCustomerName = null;
		}

		// True when any of the three address parts is non-empty. It alone controls the visibility
		// of the first address line and the city line, while the second line follows its own
		// emptiness.
		boolean hasAddress = !(StringUtils.isNullOrEmpty(new String[] { addressLine1 }) && StringUtils.isNullOrEmpty(addressLine2) && StringUtils.isNullOrEmpty(cityStateZip));

		nameView.setText(name);


		int nameColorResId;
		boolean drawUnderline = false;
		// Switching on a null style throws NullPointerException, which is why setOptions must come
		// first. Highlight and Underline both use app_primary. Only Underline draws the underline,
		// and only when there is an address.
		switch (style) {
			case Highlight:
				nameColorResId = R.color.app_primary;
				break;
			case Underline:
				nameColorResId = R.color.app_primary;
				drawUnderline = true;
				break;
			case Plain:
			default:
				nameColorResId = android.R.color.black;
				break;
		}

		nameView.setTextColor(UIUtils.getColor(nameView.getContext(), nameColorResId));
		nameUnderline.setVisibility(hasAddress && drawUnderline ? View.VISIBLE : View.GONE);

		addressLine1View.setText(addressLine1);
		addressLine1View.setVisibility(hasAddress ? View.VISIBLE : View.GONE);

		addressLine2View.setText(addressLine2);
		addressLine2View.setVisibility(StringUtils.isNullOrEmpty(addressLine2) ? View.GONE : View.VISIBLE);

		cityStateZipView.setText(cityStateZip);
		cityStateZipView.setVisibility(hasAddress ? View.VISIBLE : View.GONE);

		// Customer Number
		if (showCustomerNumber && !StringUtils.isNullOrEmpty(customerId)) {
			customerNumberView.setVisibility(View.VISIBLE);
			customerNumberView.setText(customerNumberView.getResources().getString(R.string.cn_value, customerId));
		} else {
			customerNumberView.setVisibility(View.GONE);
		}

		// Bill-to Name
		if (StringUtils.isNullOrEmpty(billToCustomerName)) {
			billToNameView.setVisibility(View.GONE);
		} else {
			billToNameView.setText(billToNameView.getResources().getString(R.string.cust_bt_name_label, billToCustomerName));
			billToNameView.setVisibility(View.VISIBLE);
		}

		// Editable Indicator
		editableIndicator.setVisibility(showEditableIndicator ? View.VISIBLE : View.GONE);
	}

	/**
	 * Joins locality, region and postal code, skipping empty parts; the comma appears only when
	 * something follows the locality. Example: "Springfield", "IL", "62701" gives "Springfield, IL
	 * 62701". With no postal code the result is "Springfield, IL " with a trailing space, and with
	 * all three empty it is "".
	 */
	private String formatCityStateZip(Address address)
	{
		StringBuilder buffer = new StringBuilder();

		String locality = address.getLocality();
		String region = address.getRegion();
		String postalCode = address.getPostalCode();

		if (!StringUtils.isNullOrEmpty(locality)) {
			buffer.append(locality);
			if (!StringUtils.isNullOrEmpty(region) || !StringUtils.isNullOrEmpty(postalCode)) {
				buffer.append(',');
			}
			buffer.append(' ');
		}

		if (!StringUtils.isNullOrEmpty(region)) {
			buffer.append(region);
			buffer.append(' ');
		}

		if (!StringUtils.isNullOrEmpty(postalCode)) {
			buffer.append(postalCode);
		}

		return buffer.toString();
	}

	private String getDisplayName(Customer customer)
	{
		String name;
		// Falls back to the name only when the index is null; an empty index is returned as it is.
		if (useIndex) {
			name = customer.getIndex();
			if (name == null) {
				name = customer.getName();
			}
		} else {
			name = customer.getName();
		}
		return name;
	}

}
