/*
 * Binds an order summary row: id, a labelled date, ship-to name, customer PO and total. The order
 * type decides which date and which id are shown. The hide-pricing setting and a zero total decide
 * how the total appears.
 */
package com.welviro.oetouch.ui.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Date;

public class OrderViewHolder extends BaseViewHolder2 {
	@UIOutlet(R.id.oid_view) private TextView orderIdView;
	@UIOutlet(R.id.date_view) private TextView dateView;
	@UIOutlet(R.id.cust_name_view) private TextView customerNameView;
	@UIOutlet(R.id.cust_po_view) private TextView customerPoView;
	@UIOutlet(R.id.total_view) private TextView totalView;

	/**
	 * Taken from the item view once in the constructor and used for the label formats; bindOrder
	 * needs a non-null order.
	 */
	private Resources resources;

	public OrderViewHolder(View itemView) {
		super(itemView);
		this.resources = itemView.getResources();
	}

	public void bindOrder(Order order, OrderManager.OrderType orderType)
	{
		int dateLabelId;
		Date date;

		// Bids show the order date under the bid label; every other type shows the ship date under
		// the ship label.
		if (orderType == OrderManager.OrderType.Bids) {
			dateLabelId = R.string.bid_date_label;
			date = order.getOrderDate();
		} else {
			dateLabelId = R.string.ship_date_label;
			date = order.getShipDate();
		}
		String dateLabel = resources.getString(dateLabelId, DateFormatter.formatDate(date));

		// Invoices are identified by their release id, and the other types by their order id.
		String orderId = orderType == OrderManager.OrderType.Invoices ? order.getOrderReleaseId() : order.getOrderId();

		orderIdView.setText(orderId);
		dateView.setText(dateLabel);
		customerNameView.setText(order.getShipToCustomerName());
		customerPoView.setText(resources.getString(R.string.cust_po_value, order.getCustomerPo()));

		double orderTotal = order.getTotal();
		Context ctxt = totalView.getContext();
		// Hidden pricing shows avail_call in the price colour. Otherwise a total of exactly 0.0
		// shows avail_call in the not-available colour, and any other total is formatted as
		// currency.
		if (OrderSettings.getInstance(ctxt).isHidePricing()) {
			totalView.setTextColor(UIUtils.getColor(ctxt, R.color.app_price));
			totalView.setText(totalView.getContext().getResources().getString(R.string.avail_call));

		} else {
			if (orderTotal == 0.0) {
				totalView.setTextColor(UIUtils.getColor(ctxt, R.color.app_not_avail));
				totalView.setText(totalView.getContext().getResources().getString(R.string.avail_call));

			} else {
				totalView.setTextColor(UIUtils.getColor(ctxt, R.color.app_price));
				totalView.setText(DateFormatter.formatCurrency(order.getTotal()));

			}
		}

		// The PO text is set even when the PO is empty, but in that case the view is hidden.
		customerPoView.setVisibility(StringUtils.isNullOrEmpty(order.getCustomerPo()) ? View.GONE : View.VISIBLE);

	}
}
