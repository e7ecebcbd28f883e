/*
 * Binds product and order-line data into a row's image, description, unit and extended price,
 * availability, shipping and customer part-number views, for subclasses that call the protected
 * bind methods. The constructor sets the defaults: unit-price display, label format resources and
 * a hide-pricing flag read from OrderSettings. Subclasses change these through the setters before
 * binding. Outlets declared with required = false may be null, and the methods that touch them
 * check first. Both availability binders end by colouring the availability text from a quantity.
 */
package com.welviro.oetouch.ui.holders;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.ui.views.AddToCartIcon;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Date;

public class AbstractProductViewHolder extends BaseViewHolder2 {

	/**
	 * Chooses which price views setPriceDisplay shows: UnitPrice shows only priceView,
	 * ExtendedPrice shows only extendedPriceView, and Both shows the two of them.
	 */
	public static enum PriceDisplay {
		UnitPrice,
		ExtendedPrice,
		Both
	}

	@UIOutlet(R.id.prod_img_view) protected ImageView productImageView;
	@UIOutlet(R.id.prod_desc_view) protected TextView descriptionView;
	@UIOutlet(R.id.prod_price_view) protected TextView priceView;
	@UIOutlet(value = R.id.ext_price_view, required = false) protected TextView extendedPriceView;
	@UIOutlet(R.id.prod_avail_view) protected TextView availabilityView;
	@UIOutlet(value = R.id.ship_avail_view, required = false) protected TextView shipAvailabilityView;
	@UIOutlet(value = R.id.qty_view, required = false) protected TextView quantityView;
	@UIOutlet(value = R.id.add_to_cart_button, required = false) protected View addToCartButton;
	@UIOutlet(value = R.id.cust_po_view, required = false) protected TextView customerPoView;

	protected ImageLoader imageLoader;
	protected int imageStyle;
	protected Context context;
	/**
	 * Defaults to UnitPrice, but the constructor changes no view visibility. Visibility is applied
	 * only by setPriceDisplay, which bindExtendedPrice also runs again.
	 */
	protected PriceDisplay priceDisplay;
	/**
	 * Format-string resource ids. availLabelRes wraps availability text, longPriceLabelRes is
	 * passed to ProductHelper for unit prices, and extPriceLabelRes takes the formatted extended
	 * price and has no setter here.
	 */
	protected int availLabelRes;
	protected int longPriceLabelRes;
	protected int extPriceLabelRes;
	/**
	 * Copied from OrderSettings once in the constructor. Nothing in this class reads the setting
	 * again, so a holder keeps the value it was built with.
	 */
	protected boolean hiddenPrices;

	public AbstractProductViewHolder(View view, ImageLoader imageLoader, int imageStyle) {
		super(view);

		this.imageLoader = imageLoader;
		this.imageStyle = imageStyle;
		this.context = view.getContext();
		this.priceDisplay = PriceDisplay.UnitPrice;
		this.availLabelRes = R.string.full_avail_label;
		this.longPriceLabelRes = R.string.long_price_label;
		this.extPriceLabelRes = R.string.ext_price_label;
		this.hiddenPrices = OrderSettings.getInstance(view.getContext()).isHidePricing();

		// instanceof is false for null, so a layout without the button, or with a plain View in
		// its place, skips the icon adjustment.
		if (addToCartButton instanceof ImageButton) {
			AddToCartIcon.fixIcon(view.getContext(), ((ImageButton)addToCartButton));
		}

	}

	public void setAvailLabelRes(int availLabelRes)
	{
		this.availLabelRes = availLabelRes;
	}

	public void setLongPriceLabelRes(int longPriceLabelRes)
	{
		this.longPriceLabelRes = longPriceLabelRes;
	}

	public void setAddToCartVisible(boolean visible)
	{
		if (addToCartButton != null) {
			addToCartButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setQuantityVisible(boolean visible)
	{
		if (quantityView != null) {
			quantityView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setAvailabilityVisible(boolean visible)
	{
		if (availabilityView != null) {
			availabilityView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setShipAvailabilityVisible(boolean visible)
	{
		if (shipAvailabilityView != null) {
			shipAvailabilityView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setPriceDisplay(PriceDisplay priceDisplay) {
		this.priceDisplay = priceDisplay;

		int extendedPriceVisible;
		int unitPriceVisible;

		switch (priceDisplay) {
			case UnitPrice:
				extendedPriceVisible = View.GONE;
				unitPriceVisible = View.VISIBLE;
				break;

			case ExtendedPrice:
				extendedPriceVisible = View.VISIBLE;
				unitPriceVisible = View.GONE;
				break;

			case Both:
				extendedPriceVisible = View.VISIBLE;
				unitPriceVisible = View.VISIBLE;
				break;

			// Returns before touching any view; none of the three current constants reaches this
			// branch.
			default:
				return;
		}

		// The null checks let layouts without one of the price views use the same call. For
		// example, Both sets each present view to VISIBLE.
		if (priceView != null) {
			priceView.setVisibility(unitPriceVisible);
		}

		if (extendedPriceView != null) {
			extendedPriceView.setVisibility(extendedPriceVisible);
		}
	}

	public void bindQuantity(int quantity, String uom)
	{
		if (quantityView != null) {
			// Formats order_qty_label with the quantity as the first argument and the unit as the
			// second.
			String qtyText = quantityView.getResources().getString(R.string.order_qty_label, quantity, uom);
			quantityView.setText(qtyText);
		}
	}

	protected void bindImage(String imageUrl)
	{
		imageLoader.loadImage(imageUrl, productImageView, imageStyle);
	}

	protected void bindDescription(String description)
	{
		if (descriptionView != null) {
			descriptionView.setText(description);
		}
	}

	/**
	 * priceView is used without a null check, so the layout must supply prod_price_view. With
	 * hidden pricing the hidden label replaces the price. Otherwise ProductHelper builds the text
	 * from longPriceLabelRes, with the hidden label passed as its other resource.
	 */
	protected void bindPrice(Product product)
	{
		if (hiddenPrices) {
			priceView.setText(R.string.hidden_price_label);
		} else {
			String price = ProductHelper.getPriceText(product, context, longPriceLabelRes, R.string.hidden_price_label);
			priceView.setText(price);
		}
	}

	/**
	 * Follows the same hidden-pricing rule as bindPrice, but formats an explicit price and unit
	 * instead of reading them from a Product.
	 */
	protected void bindPriceWithUnit(Double price, String uom)
	{
		if (hiddenPrices) {
			priceView.setText(R.string.hidden_price_label);
		} else {
			String prizeText = ProductHelper.formatUnitPrice(price, uom, context, longPriceLabelRes, R.string.hidden_price_label);
			priceView.setText(prizeText);
		}
	}


	protected void bindExtendedPrice(Double extendedPrice)
	{
		if (extendedPriceView == null) {
			return;
		}

		// Reapplies the display mode first because the branches below may set this view to GONE,
		// and a reused holder must start from the mode's own visibility.
		setPriceDisplay(priceDisplay);

		// Null is checked before the unboxing comparison with 0. With Both, a missing or zero
		// total hides the view. With ExtendedPrice it stays visible and shows the hidden-price
		// label.
		if (extendedPrice == null || extendedPrice == 0) {
			if (priceDisplay == PriceDisplay.Both) {
				extendedPriceView.setVisibility(View.GONE);
			}
			extendedPriceView.setText(R.string.hidden_price_label);

		} else {
			// With hidden pricing, Both hides the view and leaves its text untouched, while the
			// other modes put the hidden label in it.
			if (hiddenPrices) {
				if (priceDisplay == PriceDisplay.Both) {
					extendedPriceView.setVisibility(View.GONE);
				} else {
					extendedPriceView.setText(R.string.hidden_price_label);
				}

			} else {
				// The value formatted by DateFormatter.formatPrice fills the placeholder in
				// extPriceLabelRes.
				String formatted = context.getResources().getString(extPriceLabelRes, DateFormatter.formatPrice(extendedPrice));
				extendedPriceView.setText(formatted);
			}
		}
	}

	protected void bindProductAvailability(Product product)
	{
		// availabilityView is used without a null check here and in bindOrderAvailability, so the
		// layout must contain it.
		Resources resources = availabilityView.getResources();
		String text;

		// Some availability texts are shown as they are, the others get the availability label
		if (ProductHelper.hasCustomAvailability(product)) {
			text = ProductHelper.getAvailabilityText(product, context);
		} else {
			String availText = ProductHelper.getAvailabilityText(product, context);
			if (StringUtils.isNullOrEmpty(availText)) {
				text = null;
			} else {
				text = resources.getString(availLabelRes, availText);
			}
		}

		// Empty text hides the view. Non-empty text sets it to VISIBLE again, which undoes a hide
		// left by an earlier bind of a reused holder.
		if (StringUtils.isNullOrEmpty(text)) {
			availabilityView.setVisibility(View.GONE);
		} else {
			availabilityView.setText(text);
			availabilityView.setVisibility(View.VISIBLE);
		}

		// A null product or a null availability yields -1, which applyAvailabilityColor passes to
		// ProductHelper.isAvailable like any other quantity.
		int qty;
		if (product != null) {
			ProductAvailability avail = product.getAvailability();
			qty = avail != null ? avail.getQuantity() : -1;
		} else {
			qty = -1;
		}
		applyAvailabilityColor(qty);
	}

	protected void bindOrderAvailability(int quantity, String uom, Date availDate, String customMessage)
	{
		Resources resources = availabilityView.getResources();
		String text;

		// Here the test is on the quantity: text for a plain quantity is shown as it is, and other
		// text is wrapped in availLabelRes. The colour then follows the same quantity.
		if (ProductHelper.isPlainQuantity(quantity)) {
			text = ProductHelper.formatAvailability(quantity, uom, availDate, customMessage, context);
		} else {
			String availText = ProductHelper.formatAvailability(quantity, uom, availDate, customMessage, context);
			if (StringUtils.isNullOrEmpty(availText)) {
				text = null;
			} else {
				text = resources.getString(availLabelRes, availText);
			}
		}

		if (StringUtils.isNullOrEmpty(text)) {
			availabilityView.setVisibility(View.GONE);
		} else {
			availabilityView.setText(text);
			availabilityView.setVisibility(View.VISIBLE);
		}
		applyAvailabilityColor(quantity);
	}

	/**
	 * Uses app_avail when ProductHelper reports the quantity as available, otherwise
	 * app_not_avail.
	 */
	private void applyAvailabilityColor(int quantity)
	{
		int colorId = ProductHelper.isAvailable(quantity) ? R.color.app_avail : R.color.app_not_avail;
		int color = UIUtils.getColor(context, colorId);
		availabilityView.setTextColor(color);
	}




	protected void bindShipAvailability(Product product)
	{
		if (shipAvailabilityView == null) {
			return;
		}

		if (product.getProductId().equals("452")) {
			Log.d("tag", "tag");
		}

		// Null or empty shipping text hides the view, and non-empty text makes it visible again.
		String text = ProductHelper.getShippingText(product);
		if (StringUtils.isNullOrEmpty(text)) {
			shipAvailabilityView.setVisibility(View.GONE);
		} else {
			shipAvailabilityView.setVisibility(View.VISIBLE);
			shipAvailabilityView.setText(text);
		}
	}


	protected void bindCustomerPartNumber(String partNumber)
	{
		if (customerPoView == null) {
			return;
		}

		// A non-empty part number is shown through the your_pn format; a null or empty one hides
		// the view.
		if (!StringUtils.isNullOrEmpty(partNumber)) {
			customerPoView.setVisibility(View.VISIBLE);
			String text = context.getResources().getString(R.string.your_pn, partNumber);
			customerPoView.setText(text);
		} else {
			customerPoView.setVisibility(View.GONE);
		}
	}


}
