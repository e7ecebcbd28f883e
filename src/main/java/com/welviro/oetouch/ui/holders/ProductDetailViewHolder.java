/*
 * Holds six public text views of product details, including upcView and epnView, which callers
 * fill directly; it has no binding code.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class ProductDetailViewHolder extends BaseViewHolder2 {

	@UIOutlet(R.id.prd_desc_view) public TextView descriptionView;
	@UIOutlet(R.id.upc_view) public TextView upcView;
	@UIOutlet(R.id.epn_view) public TextView epnView;
	@UIOutlet(R.id.cat_num_view) public TextView catalogNumberView;
	@UIOutlet(R.id.nstk_msg_view) public TextView nonstockMessageView;
	@UIOutlet(R.id.cust_po_view) public TextView customerPoView;

	public ProductDetailViewHolder(View view) {
		super(view);
	}
}
