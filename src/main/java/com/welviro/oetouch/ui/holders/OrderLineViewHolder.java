/*
 * Binds one order line into a product row, as either a nonstock line or a normal line with
 * quantity, availability and prices. The constructor finds the note button, wraps it according to
 * its widget type, and applies order-line defaults: add-to-cart hidden, quantity shown, the given
 * price display and the order label formats. setUseShipQuantity and setNoteVisible only store
 * flags that take effect on the next bindOrderLine. A nonstock bind recolours the price and saves
 * its earlier colour, which the next normal bind restores.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class OrderLineViewHolder extends AbstractProductViewHolder {


	// Wraps the layout's note button, which may be a toggle or a plain image button
	private static interface NoteButton {
		void setClickListener(View.OnClickListener listener);
		void updateNoteButton(boolean visible, boolean hasContent);
	}

	/**
	 * When visible, the toggle's checked state shows whether the line has a comment or serial
	 * numbers. When not visible, the button is GONE and its checked state is left as it was.
	 */
	private static class ToggleNoteButton implements NoteButton {
		private final ToggleButton toggleButton;

		public ToggleNoteButton(ToggleButton toggleButton) {
			this.toggleButton = toggleButton;
		}

		@Override
		public void setClickListener(View.OnClickListener listener) {
			if (toggleButton != null) {
				toggleButton.setOnClickListener(listener);
			}
		}

		@Override
		public void updateNoteButton(boolean visible, boolean hasContent) {
			if (toggleButton == null) {
				return;
			}

			if (visible) {
				toggleButton.setVisibility(View.VISIBLE);
				toggleButton.setChecked(hasContent);
			} else {
				toggleButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Unlike the toggle, this button appears only when it is both allowed and the line has
	 * content; an allowed button with no content is hidden.
	 */
	private static class ImageNoteButton implements NoteButton {
		private final ImageButton button;

		private ImageNoteButton(ImageButton button) {
			this.button = button;
		}

		@Override
		public void setClickListener(View.OnClickListener listener) {
			if (button != null) {
				button.setOnClickListener(listener);
			}
		}

		@Override
		public void updateNoteButton(boolean visible, boolean hasContent) {
			if (button != null) {
				button.setVisibility(visible && hasContent ? View.VISIBLE : View.GONE);
			}
		}
	}


	private NoteButton noteButton;
	private boolean noteVisible;
	/**
	 * Non-null only between a nonstock bind and the next normal bind. It holds the price colour
	 * from before the first nonstock bind, so several nonstock binds in a row keep the original
	 * colour rather than purple.
	 */
	private Integer previousTextColor;
	private boolean useShipQuantity;

	public OrderLineViewHolder(View view, ImageLoader imageLoader, int imageStyle, PriceDisplay priceDisplay) {
		super(view, imageLoader, imageStyle);

		findNoteButton(view);

		setAddToCartVisible(false);
		setQuantityVisible(true);
		setPriceDisplay(priceDisplay);
		setAvailLabelRes(R.string.ord_avail_label);
		setLongPriceLabelRes(R.string.short_price_label);

		noteVisible = false;
	}

	public void setUseShipQuantity(boolean useShipQuantity)
	{
		this.useShipQuantity = useShipQuantity;
	}

	public void setNoteVisible(boolean noteVisible)
	{
		this.noteVisible = noteVisible;
	}

	public void setNoteClickListener(View.OnClickListener listener)
	{
		if (noteButton != null) {
			noteButton.setClickListener(listener);
		}
	}

	public void bindOrderLine(OrderLine orderLine)
	{
		// Both branches rebind the description and quantity, and ship availability is then hidden
		// for every order line.
		if (orderLine.isNonstockLine()) {
			bindNonstockLine(orderLine);
		} else {
			bindAvailableLine(orderLine);
		}
		setShipAvailabilityVisible(false);

		if (noteButton != null) {
			// Serial numbers count as note content, so a line with serial numbers but no comment
			// still marks the button.
			boolean hasContent = !StringUtils.isNullOrEmpty(orderLine.getProductComment()) ||
				!StringUtils.isNullOrEmpty(orderLine.getSerialNumbers());
			noteButton.updateNoteButton(noteVisible, hasContent);
		}
	}

	private void bindAvailableLine(OrderLine orderLine)
	{
		// The (int) casts drop any fractional part; for example, 2.5 is shown as 2.
		int quantity = useShipQuantity ? (int)orderLine.getShipQuantity() : (int)orderLine.getOrderQuantity();

		bindImage(orderLine.getThumbnailURL());
		bindDescription(orderLine.getProductDescription());
		bindOrderAvailability((int)orderLine.getAvailQuantity(), orderLine.getAvailUom(), orderLine.getAvailDate(), orderLine.getAvailCustomMessage());
		bindQuantity(quantity, orderLine.getOrderUom());
		bindPriceWithUnit(orderLine.getUnitPrice(), orderLine.getPriceUom());
		bindExtendedPrice(orderLine.getExtendedPrice());

		// Restore the price color changed by a previously bound nonstock line
		if (previousTextColor != null) {
			priceView.setTextColor(previousTextColor);
			previousTextColor = null;
		}
	}

	private void bindNonstockLine(OrderLine orderLine)
	{
		productImageView.setImageResource(R.drawable.ic_nonstock);
		bindDescription(orderLine.getProductDescription());
		// Only the availability text is cleared; the view's visibility and colour keep whatever an
		// earlier bind set.
		availabilityView.setText(null);
		bindQuantity((int)orderLine.getOrderQuantity(), orderLine.getOrderUom());
		priceView.setText(R.string.title_prod_not_found);
		if (previousTextColor == null) {
			previousTextColor = priceView.getCurrentTextColor();
		}
		priceView.setTextColor(UIUtils.getColor(context, R.color.purple_text));

	}

	/**
	 * A note_button of any other type, or no note_button at all, leaves noteButton null, and the
	 * callers then skip it.
	 */
	private void findNoteButton(View view)
	{
		View btnView = view.findViewById(R.id.note_button);
		if (btnView instanceof ToggleButton) {
			noteButton = new ToggleNoteButton((ToggleButton)btnView);
		} else if (btnView instanceof ImageButton) {
			noteButton = new ImageNoteButton((ImageButton)btnView);
		} else {
			noteButton = null;
		}
	}

}
