/*
 * Holds a row's icon, title, subtitle and count views as public fields for callers to fill
 * directly; it has no binding code of its own.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class IconTitleViewHolder extends BaseViewHolder2 {

	@UIOutlet(R.id.icon_view) public ImageView iconView;
	@UIOutlet(R.id.title_view) public TextView titleView;
	@UIOutlet(R.id.subtitle_view) public TextView subtitleView;
	@UIOutlet(R.id.count_view) public TextView countView;

	public IconTitleViewHolder(View view) {
		super(view);
	}

}
