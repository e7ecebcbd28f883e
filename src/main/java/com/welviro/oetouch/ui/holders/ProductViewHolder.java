/*
 * Binds a Product into a row with the add-to-cart button shown and the quantity hidden, and
 * reports that product to a listener when the button is tapped. bindProduct stores the product
 * before filling the views, so a later click reports the product bound last.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.util.images.ImageLoader;

public class ProductViewHolder extends AbstractProductViewHolder implements View.OnClickListener {

	public static interface ProductClickListener {
		public void onProductSelected(Product product);
	}

	private ProductClickListener listener;
	private Product product;

	public ProductViewHolder(View view, ImageLoader imageLoader, int imageStyle) {
		super(view, imageLoader, imageStyle);

		setAddToCartVisible(true);
		setQuantityVisible(false);

		if (addToCartButton != null) {
			addToCartButton.setOnClickListener(this);
		}
	}

	public void setClickListener(ProductClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * product must be non-null, since its getters are called directly.
	 */
	public void bindProduct(Product product)
	{
		this.product = product;
		bindImage(product.getThumbnailURL());
		bindDescription(product.getDescription());
		bindPrice(product);
		bindProductAvailability(product);
		bindShipAvailability(product);
		bindCustomerPartNumber(product.getCustomerPartNumber());
	}

	@Override
	public void onClick(View view)
	{
		// A tap before any bind, or with no listener set, does nothing.
		if (listener != null && product != null) {
			listener.onProductSelected(product);
		}
	}
}
