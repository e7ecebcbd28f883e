/*
 * Holds the views of a contact row, with its name and its phone and email rows and buttons. from
 * keeps the holder in the view's tag, so outlets are looked up only the first time a view is
 * bound.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class ContactViewHolder extends BaseViewHolder2 {
    @UIOutlet(R.id.name_view) public TextView nameView;
    @UIOutlet(R.id.phone_button) public ImageButton phoneButton;
    @UIOutlet(R.id.phone_view) public TextView phoneView;
    @UIOutlet(R.id.email_button) public ImageButton emailButton;
    @UIOutlet(R.id.email_view) public TextView emailView;
    @UIOutlet(R.id.phone_row) public View phoneRow;
    @UIOutlet(R.id.email_row) public View emailRow;

    public ContactViewHolder(View view) {
        super(view);
    }

    /**
     * The tag is cast without a check, so a view's tag must be empty or already hold a
     * ContactViewHolder.
     */
    public static ContactViewHolder from(View view) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        if (holder == null) {
            holder = new ContactViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }
}
