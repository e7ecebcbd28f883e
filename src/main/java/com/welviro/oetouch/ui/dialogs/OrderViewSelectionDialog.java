/*
 * Lists order views as single-choice items, marks the currently selected one, and reports the
 * tapped view to a listener. open copies the list into an ArrayList, stores the selection,
 * registers the listener, shows the dialog and returns it. The list and the selection are saved as
 * Parcelables and restored in onCreateDialog, and the listener is fetched again in
 * onActivityCreated.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.oetouch.model.OrderView;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class OrderViewSelectionDialog extends ListenerDialogFragment
        implements DialogInterface.OnClickListener
{
    private ArrayList<OrderView> orderViews;
    private OrderView selectedView;
    private OnOrderViewSelectedListener listener;

    public static OrderViewSelectionDialog open(FragmentManager fm, List<OrderView> views, OrderView selected,
                                                OnOrderViewSelectedListener listener)
    {
        OrderViewSelectionDialog dialog = new OrderViewSelectionDialog();
        // The copy decouples the dialog from later changes to the caller's list, and it gives the
        // ArrayList type that putParcelableArrayList requires.
        dialog.orderViews = new ArrayList<>(views);
        dialog.selectedView = selected;
        dialog.setListener(listener);

        dialog.show(fm, "order-view-selection");

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            this.orderViews = savedInstanceState.getParcelableArrayList("all-order-views");
            this.selectedView = savedInstanceState.getParcelable("sel-order-view");
        }

        String[] items = new String[orderViews.size()];
        // Falls back to the first item when nothing matches; if several views match, the last one
        // wins because the loop keeps overwriting.
        int checkedItem = 0;
        int index = 0;

        for (OrderView orderView : orderViews)
        {
            // Matching uses equals rather than identity, and selectedView may be null here.
            if (orderView.equals(selectedView))
            {
                checkedItem = index;
            }

            items[index++] = orderView.getViewName();
        }

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_order_views)
               .setSingleChoiceItems(items, checkedItem, this);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("all-order-views", orderViews);
        if (selectedView != null)
        {
            // Stored only when present; without it, a restore leaves selectedView null and the
            // first item is checked.
            outState.putParcelable("sel-order-view", selectedView);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        listener = getListener(OnOrderViewSelectedListener.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any tap closes the dialog before the listener is told; the range check keeps an index
        // outside the list from reaching get.
        dialog.dismiss();
        if (listener != null && which >= 0 && which < orderViews.size())
        {
            listener.onOrderViewSelected(orderViews.get(which));
        }
    }

    public interface OnOrderViewSelectedListener
    {
        void onOrderViewSelected(OrderView orderView);
    }
}
