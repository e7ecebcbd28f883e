/*
 * Shows an order line's comment text and serial numbers in a read-only dialog with a single OK
 * button. open stores the OrderLine in a field, which is saved as a Parcelable and read back in
 * onCreateDialog after recreation. The layout has two heading and text pairs. Which pairs are
 * used, and what they hold, depends on whether the line is an order comment line and on which of
 * comment and serial numbers have text.
 */
package com.welviro.oetouch.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.model.OrderLine;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class OrderLineCommentsDialog extends DialogFragment
{
    /**
     * Used only after connectUIOutlets runs on the inflated view in onCreateDialog.
     */
    @UIOutlet(R.id.heading1)
    private TextView commentTitle;
    @UIOutlet(R.id.comment1)
    private TextView comment;

    @UIOutlet(R.id.heading2)
    private TextView serialTitle;
    @UIOutlet(R.id.comment2)
    private TextView serialNumbers;

    private OrderLine orderLine;

    public static void open(FragmentManager fm, OrderLine orderLine)
    {
        OrderLineCommentsDialog dialog = new OrderLineCommentsDialog();
        dialog.orderLine = orderLine;
        dialog.show(fm, "order_line_cmts_dialog");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            orderLine = savedInstanceState.getParcelable("order_line");
        }

        View view = LayoutInflater.from(getContext())
                                  .inflate(R.layout.dialog_order_line_cmts, null, false);
        UIUtils.connectUIOutlets(view, this);

        // These two flags, together with isOrderCommentLine, choose one of five arrangements
        // below.
        boolean lineCmtPresent = !StringUtils.isNullOrEmpty(orderLine.getProductComment());
        boolean serialNumPresent = !StringUtils.isNullOrEmpty(orderLine.getSerialNumbers());

        // An order comment line takes precedence over both flags: its text comes from the product
        // description and the second pair is hidden.
        if (orderLine.isOrderCommentLine())
        {
            commentTitle.setText(R.string.title_order_cmt);
            comment.setText(orderLine.getProductDescription());

            serialTitle.setVisibility(View.GONE);
            serialNumbers.setVisibility(View.GONE);
        }
        else if (lineCmtPresent && serialNumPresent)
        {
            // Both present: the first pair shows the comment and the second pair the serial
            // numbers.
            commentTitle.setText(R.string.title_line_cmts);
            comment.setText(orderLine.getProductComment());

            serialTitle.setText(R.string.title_serial_nums);
            serialNumbers.setText(orderLine.getSerialNumbers());
        }
        else if (lineCmtPresent)
        {
            commentTitle.setText(R.string.title_line_cmts);
            comment.setText(orderLine.getProductComment());

            serialTitle.setVisibility(View.GONE);
            serialNumbers.setVisibility(View.GONE);
        }
        else if (serialNumPresent)
        {
            // Only serial numbers present: they move into the first pair under the serial heading,
            // so the second pair can be hidden.
            commentTitle.setText(R.string.title_serial_nums);
            comment.setText(orderLine.getSerialNumbers());

            serialTitle.setVisibility(View.GONE);
            serialNumbers.setVisibility(View.GONE);
        }
        else
        {
            // Neither present: the comment heading is still shown with empty text.
            commentTitle.setText(R.string.title_line_cmts);
            comment.setText("");

            serialTitle.setVisibility(View.GONE);
            serialNumbers.setVisibility(View.GONE);
        }

        // The OK button has a null click listener, so tapping it simply closes the dialog.
        return new android.support.v7.app.AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved only when set; onCreateDialog reads it back with getParcelable.
        if (orderLine != null)
        {
            outState.putParcelable("order_line", orderLine);
        }
    }
}
