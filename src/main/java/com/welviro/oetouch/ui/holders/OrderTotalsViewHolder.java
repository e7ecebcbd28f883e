/*
 * Fills the subtotal, tax, freight, handling, discount and total views for an order. A null
 * release, or a release with no order, shows every amount as zero. When pricing is hidden, all six
 * views show "---" instead; this setting is read from OrderSettings on every call.
 */
package com.welviro.oetouch.ui.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class OrderTotalsViewHolder extends BaseViewHolder2 {

	@UIOutlet(R.id.ord_subtol_view) private TextView subtotalView;
	@UIOutlet(R.id.ord_tax_view) private TextView taxView;
	@UIOutlet(R.id.ord_freight_view) private TextView freightView;
	@UIOutlet(R.id.ord_handling_view) private TextView handlingView;
	@UIOutlet(R.id.ord_discount_view) private TextView discountView;
	@UIOutlet(R.id.ord_total_view) private TextView totalView;


	public OrderTotalsViewHolder(View view) {
		super(view);
	}

	public void bindOrderRelease(OrderRelease orderRelease)
	{
		Order order = orderRelease != null ? orderRelease.getOrder() : null;

		double subtotal;
		double tax;
		double freight;
		double handling;
		double discount;
		double total;

		if (order != null) {
			subtotal = order.getSubtotalAmount();
			tax = order.getTaxAmount();
			freight = order.getFreightAmount();
			handling = order.getHandlingAmount();
			discount = order.getDiscountAmount();
			total = order.getTotal();
		} else {
			subtotal = 0.0;
			tax = 0.0;
			freight = 0.0;
			handling = 0.0;
			discount = 0.0;
			total = 0.0;
		}

		// The settings lookup uses the subtotal view's context, so this holder keeps no Context
		// field.
		Context ctx = subtotalView.getContext();
		if (OrderSettings.getInstance(ctx).isHidePricing()) {
			subtotalView.setText("---");
			taxView.setText("---");
			freightView.setText("---");
			handlingView.setText("---");
			totalView.setText("---");
			discountView.setText("---");
		} else {
			// Each amount is formatted separately by DateFormatter.formatCurrency. The total is
			// the order's own getTotal value, not a sum computed here.
			subtotalView.setText(DateFormatter.formatCurrency(subtotal));
			taxView.setText(DateFormatter.formatCurrency(tax));
			freightView.setText(DateFormatter.formatCurrency(freight));
			handlingView.setText(DateFormatter.formatCurrency(handling));
			totalView.setText(DateFormatter.formatCurrency(total));
			discountView.setText(DateFormatter.formatCurrency(discount));
		}
	}
}
