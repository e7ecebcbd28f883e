/*
 * Shows a list dialog with one formatted line per quantity break. show copies each break's
 * quantity and price into two parallel primitive arrays. onSaveInstanceState stores these arrays
 * in the bundle, and onCreateDialog reads them back after recreation, then turns each pair into a
 * line.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.util.DateFormatter;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * Lists a product's quantity breaks, one line per break: the quantity from which it applies and
 * the price from there on. It only informs; any tap closes it.
 */
public class QtyBreaksDialog extends DialogFragment {

    private int[] quantities;
    /**
     * NaN where the break has no price.
     */
    private double[] prices;

    /**
     * qtyBreaks must not be null; an empty list gives a dialog with no lines.
     */
    public static QtyBreaksDialog show(FragmentManager fm, List<Product.QtyBreak> qtyBreaks, String tag) {
        QtyBreaksDialog dialog = new QtyBreaksDialog();
        int count = qtyBreaks.size();
        dialog.quantities = new int[count];
        dialog.prices = new double[count];
        for (int i = 0; i < count; i++) {
            Product.QtyBreak qtyBreak = qtyBreaks.get(i);
            dialog.quantities[i] = qtyBreak.getQuantity();
            // A null price becomes NaN, since a double array cannot hold null.
            dialog.prices[i] = (qtyBreak.getPrice() != null) ? qtyBreak.getPrice() : Double.NaN;
        }
        dialog.show(fm, tag);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            quantities = savedInstanceState.getIntArray("QtyBreaksDialog_qtys");
            prices = savedInstanceState.getDoubleArray("QtyBreaksDialog_prices");
        }

        String[] lines = new String[quantities.length];
        for (int i = 0; i < quantities.length; i++) {
            // Position i of both arrays belongs to the same break. For example, a break at 12 with
            // no price gets the no-price text instead of a formatted amount.
            String price = Double.isNaN(prices[i])
                    ? getString(R.string.qty_break_no_price)
                    : DateFormatter.formatUnitPrice(prices[i]);
            lines[i] = getString(R.string.qty_break_line, DateFormatter.formatInteger(quantities[i]), price);
        }

        // There is no item listener, so tapping a line reports nothing.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_qty_breaks)
                .setItems(lines, null)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray("QtyBreaksDialog_qtys", quantities);
        outState.putDoubleArray("QtyBreaksDialog_prices", prices);
    }
}
