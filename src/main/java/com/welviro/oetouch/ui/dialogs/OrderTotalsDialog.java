/*
 * Shows an order's subtotal and, optionally, two cost sections, each with a cost and a
 * gross-profit percentage. open stores the subtotal, both costs and two visibility flags in
 * fields. onSaveInstanceState writes all five to the bundle and onCreateDialog reads them back
 * first, so the dialog redraws the same after recreation. Each section is shown or hidden as a
 * block of five views, and its percentage comes from calculateGpPercent measured against the
 * subtotal.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.text.NumberFormat;

public class OrderTotalsDialog extends DialogFragment
{
    /**
     * Each outlet is used only after connectUIOutlets runs on the inflated layout in
     * onCreateDialog.
     */
    @UIOutlet(R.id.ord_subtol_view)
    private TextView subtotalView;

    @UIOutlet(R.id.cogs_label)
    private TextView cogsLabel;
    @UIOutlet(R.id.cogs_cost_label)
    private TextView cogsCostLabel;
    @UIOutlet(R.id.cogs_cost_view)
    private TextView cogsCostView;
    @UIOutlet(R.id.cogs_gp_label)
    private TextView cogsGpLabel;
    @UIOutlet(R.id.cogs_gp_view)
    private TextView cogsGpView;

    @UIOutlet(R.id.comm_label)
    private TextView commLabel;
    @UIOutlet(R.id.comm_cost_label)
    private TextView commCostLabel;
    @UIOutlet(R.id.comm_cost_view)
    private TextView commCostView;
    @UIOutlet(R.id.comm_gp_label)
    private TextView commGpLabel;
    @UIOutlet(R.id.comm_gp_view)
    private TextView commGpView;

    /**
     * Amounts are kept as raw doubles; they are turned into text only through
     * DateFormatter.formatCurrency when the dialog is built.
     */
    private double subtotal;
    private double cogsCost;
    private double commCost;
    private boolean cogsVisible;
    private boolean commVisible;

    public static void open(FragmentManager fm, double subtotal, boolean cogsVis, double cogsCost,
                            boolean commVis, double commCost)
    {
        OrderTotalsDialog dialog = new OrderTotalsDialog();
        dialog.subtotal = subtotal;
        dialog.cogsVisible = cogsVis;
        dialog.cogsCost = cogsCost;
        dialog.commVisible = commVis;
        dialog.commCost = commCost;
        dialog.show(fm, "order_total_det");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            subtotal = savedInstanceState.getDouble("subtotal");
            // A missing visibility key falls back to false, which hides that section.
            cogsVisible = savedInstanceState.getBoolean("cogs_vis", false);
            cogsCost = savedInstanceState.getDouble("cogs_cost");
            commVisible = savedInstanceState.getBoolean("comm_vis", false);
            commCost = savedInstanceState.getDouble("comm_cost");
        }

        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_order_total_det, null, false);
        UIUtils.connectUIOutlets(dialogView, this);

        // Percentages always show exactly one decimal digit in the default locale, for example
        // 37.5 or 40.0.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);

        subtotalView.setText(DateFormatter.formatCurrency(subtotal));
        // All five views of a section are switched together, so no label is left showing without
        // its value.
        if (cogsVisible)
        {
            cogsLabel.setVisibility(View.VISIBLE);
            cogsCostLabel.setVisibility(View.VISIBLE);
            cogsCostView.setVisibility(View.VISIBLE);
            cogsCostView.setText(DateFormatter.formatCurrency(cogsCost));
            cogsGpLabel.setVisibility(View.VISIBLE);
            cogsGpView.setVisibility(View.VISIBLE);
            cogsGpView.setText(nf.format(calculateGpPercent(cogsCost)));
        }
        else
        {
            cogsLabel.setVisibility(View.GONE);
            cogsCostLabel.setVisibility(View.GONE);
            cogsCostView.setVisibility(View.GONE);
            cogsGpLabel.setVisibility(View.GONE);
            cogsGpView.setVisibility(View.GONE);
        }

        // Same pattern as the first section, using the second cost and its own flag.
        if (commVisible)
        {
            commLabel.setVisibility(View.VISIBLE);
            commCostLabel.setVisibility(View.VISIBLE);
            commCostView.setVisibility(View.VISIBLE);
            commCostView.setText(DateFormatter.formatCurrency(commCost));
            commGpLabel.setVisibility(View.VISIBLE);
            commGpView.setVisibility(View.VISIBLE);
            commGpView.setText(nf.format(calculateGpPercent(commCost)));
        }
        else
        {
            commLabel.setVisibility(View.GONE);
            commCostLabel.setVisibility(View.GONE);
            commCostView.setVisibility(View.GONE);
            commGpLabel.setVisibility(View.GONE);
            commGpView.setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setTitle(R.string.title_order_totals)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putDouble("subtotal", subtotal);
        outState.putBoolean("cogs_vis", cogsVisible);
        outState.putDouble("cogs_cost", cogsCost);
        outState.putBoolean("comm_vis", commVisible);
        outState.putDouble("comm_cost", commCost);
    }

    /**
     * Gross profit as a percent of subtotal. A subtotal of 200 with a cost of 125 gives (200 -
     * 125) / 200 * 100 = 37.5. A zero subtotal returns 0 rather than dividing, which for doubles
     * would yield infinity or NaN. A cost above the subtotal gives a negative percent.
     */
    private double calculateGpPercent(double amount)
    {
        if (subtotal != 0.0)
        {
            return (subtotal - amount) / subtotal * 100.0;
        }
        return 0.0;
    }
}
