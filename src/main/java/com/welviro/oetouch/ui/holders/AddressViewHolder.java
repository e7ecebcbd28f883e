/*
 * Holds the views of an address row and keeps it in the view's tag, so outlets are connected once
 * per view. Each call to from tints the phone button's compound drawables with the primary color,
 * whether the holder is new or reused.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class AddressViewHolder extends BaseViewHolder2 {
    @UIOutlet(R.id.name_view) public TextView nameView;
    @UIOutlet(R.id.qty_view) public TextView qtyView;
    @UIOutlet(R.id.addr_line1_view) public TextView addressLine1View;
    @UIOutlet(R.id.addr_line2_view) public TextView addressLine2View;
    @UIOutlet(R.id.phone_btn) public Button phoneButton;
    @UIOutlet(R.id.dist_view) public TextView distView;
    @UIOutlet(required = false, value = R.id.dflt_br_view) public TextView defaultBranchView;

    public AddressViewHolder(View view) {
        super(view);
    }

    /**
     * A view passed here must carry either no tag or an AddressViewHolder, because the tag is cast
     * without a check.
     */
    public static AddressViewHolder from(View view) {
        AddressViewHolder holder = (AddressViewHolder) view.getTag();
        if (holder == null) {
            holder = new AddressViewHolder(view);
            view.setTag(holder);
        }
        if (holder.phoneButton != null) UIUtils.tintCompoundDrawables(view.getContext(), holder.phoneButton, R.color.app_primary);
        return holder;
    }
}
