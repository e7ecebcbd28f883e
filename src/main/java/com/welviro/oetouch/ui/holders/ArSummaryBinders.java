/*
 * Binds an accounts-receivable summary into three panels: aging buckets, deposits and sales, and
 * credit. Each factory reuses the holder kept in the view's tag or creates one and stores it, so
 * outlets are connected once per view. Every bind accepts a null summary and then shows zeros. It
 * also checks the hide-pricing order setting and shows "---" in place of money values when that
 * setting is on.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.Date;
import java.util.List;

import static com.welviro.oetouch.util.DateFormatter.formatCurrency;
import static com.welviro.oetouch.util.DateFormatter.formatDate;
import static com.welviro.oetouch.util.DateFormatter.formatInteger;

public class ArSummaryBinders {

    /**
     * Each factory casts the tag to its own holder type, so a view must go through the same
     * factory every time.
     */
    public static ArSummaryView forAgingBuckets(View view) {
        AgingBucketsHolder holder = (AgingBucketsHolder) view.getTag();
        if (holder == null) {
            holder = new AgingBucketsHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public static ArSummaryView forDeposits(View view) {
        DepositsSummaryHolder holder = (DepositsSummaryHolder) view.getTag();
        if (holder == null) {
            holder = new DepositsSummaryHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public static ArSummaryView forCredit(View view) {
        CreditSummaryHolder holder = (CreditSummaryHolder) view.getTag();
        if (holder == null) {
            holder = new CreditSummaryHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    private static class AgingBucketsHolder extends BaseViewHolder2 implements ArSummaryView {
        @UIOutlet(R.id.future_label) private TextView futureLabelView;
        @UIOutlet(R.id.future_value) private TextView futureValueView;

        @UIOutlet(R.id.current_label) private TextView currentLabelView;
        @UIOutlet(R.id.current_value) private TextView currentValueView;

        @UIOutlet(R.id.thirty_label) private TextView thirtyLabelView;
        @UIOutlet(R.id.thirty_value) private TextView thirtyValueView;

        @UIOutlet(R.id.sixty_label) private TextView sixtyLabelView;
        @UIOutlet(R.id.sixty_value) private TextView sixtyValueView;

        @UIOutlet(R.id.ninety_label) private TextView ninetyLabelView;
        @UIOutlet(R.id.ninety_value) private TextView ninetyValueView;

        @UIOutlet(R.id.onetwenty_label) private TextView onetwentyLabelView;
        @UIOutlet(R.id.onetwenty_value) private TextView onetwentyValueView;

        @UIOutlet(R.id.total_value) private TextView totalValueView;

        public AgingBucketsHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ARSummary summary) {
            // Bucket labels come from the summary and are set in order for up to six labels. Extra
            // names are ignored. With fewer names, the remaining labels keep their current text,
            // and a null summary leaves all six unchanged.
            List<String> bucketNames = summary == null ? null : summary.getArBucketNames();
            TextView[] labels = {futureLabelView, currentLabelView, thirtyLabelView, sixtyLabelView, ninetyLabelView, onetwentyLabelView};
            for (int i = 0, n = CollectionUtils.itemCount(bucketNames); i < n && i < labels.length; ++i) {
                labels[i].setText(bucketNames.get(i));
            }
            double future = 0.0, current = 0.0, thirty = 0.0, sixty = 0.0, ninety = 0.0, oneTwenty = 0.0, total = 0.0;
            if (summary != null) {
                future = summary.getFuture();
                current = summary.getCurrent();
                thirty = summary.getThirty();
                sixty = summary.getSixty();
                ninety = summary.getNinety();
                oneTwenty = summary.getOnetwenty();
                total = summary.getTotal();
            }
            // The setting is read on every bind, so a change takes effect the next time the panel
            // is bound.
            if (OrderSettings.getInstance(futureValueView.getContext()).isHidePricing()) {
                futureValueView.setText("---");
                currentValueView.setText("---");
                thirtyValueView.setText("---");
                sixtyValueView.setText("---");
                ninetyValueView.setText("---");
                onetwentyValueView.setText("---");
                totalValueView.setText("---");
            }
            else {
                futureValueView.setText(formatCurrency(future));
                currentValueView.setText(formatCurrency(current));
                thirtyValueView.setText(formatCurrency(thirty));
                sixtyValueView.setText(formatCurrency(sixty));
                ninetyValueView.setText(formatCurrency(ninety));
                onetwentyValueView.setText(formatCurrency(oneTwenty));
                totalValueView.setText(formatCurrency(total));
            }
        }
    }

    private static class DepositsSummaryHolder extends BaseViewHolder2 implements ArSummaryView {
        @UIOutlet(R.id.deposits_value) private TextView depositsView;
        @UIOutlet(R.id.open_value) private TextView openOrdersView;
        @UIOutlet(R.id.mtd_sales_value) private TextView mtdSalesView;
        @UIOutlet(R.id.ytd_sales_value) private TextView ytdSalesView;
        @UIOutlet(R.id.days_to_pay_value) private TextView daysToPayView;

        public DepositsSummaryHolder(View view) {
            super(view);
        }

        /**
         * Money values follow the hide-pricing setting. Days to pay is not a money value and is
         * always shown.
         */
        @Override
        public void bind(ARSummary summary) {
            double deposits = 0.0, openOrders = 0.0, mtdSales = 0.0, ytdSales = 0.0, daysToPay = 0.0;
            if (summary != null) {
                deposits = summary.getDeposits();
                openOrders = summary.getOpenOrdersAmount();
                mtdSales = summary.getMtdAmount();
                ytdSales = summary.getYtdAmount();
                daysToPay = summary.getDaysToPay();
            }
            if (OrderSettings.getInstance(depositsView.getContext()).isHidePricing()) {
                depositsView.setText("---");
                openOrdersView.setText("---");
                mtdSalesView.setText("---");
                ytdSalesView.setText("---");
            }
            else {
                depositsView.setText(formatCurrency(deposits));
                openOrdersView.setText(formatCurrency(openOrders));
                mtdSalesView.setText(formatCurrency(mtdSales));
                ytdSalesView.setText(formatCurrency(ytdSales));
            }
            // The cast truncates toward zero. For example, 12.7 days shows as 12.
            daysToPayView.setText(formatInteger((int) daysToPay));
        }
    }

    private static class CreditSummaryHolder extends BaseViewHolder2 implements ArSummaryView {
        @UIOutlet(R.id.cred_limit_value) private TextView creditLimitView;
        @UIOutlet(R.id.cred_avail_value) private TextView creditAvailView;
        @UIOutlet(R.id.last_sale_value) private TextView lastSaleView;
        @UIOutlet(R.id.last_sale_amt_value) private TextView lastSaleAmountView;
        @UIOutlet(R.id.last_pay_value) private TextView lastPaymentView;
        @UIOutlet(R.id.last_pay_amt_value) private TextView lastPaymentAmountView;
        @UIOutlet(R.id.cred_msg_value) private TextView creditMessageView;

        public CreditSummaryHolder(View view) {
            super(view);
        }

        /**
         * Last sale and last payment dates are hidden along with the amounts, but the credit
         * message is shown either way.
         */
        @Override
        public void bind(ARSummary summary) {
            double creditLimit = 0.0, creditAvail = 0.0, lastSaleAmount = 0.0, lastPaymentAmount = 0.0;
            Date lastSale = null, lastPayment = null;
            String creditMessage = null;
            if (summary != null) {
                creditLimit = summary.getCreditLimit();
                creditAvail = summary.getCreditAvail();
                lastSale = summary.getLastSale();
                lastSaleAmount = summary.getLastSaleAmount();
                lastPayment = summary.getLastPayment();
                lastPaymentAmount = summary.getLastPaymentAmount();
                creditMessage = summary.getCreditMessage();
            }
            if (OrderSettings.getInstance(creditLimitView.getContext()).isHidePricing()) {
                creditLimitView.setText("---");
                creditAvailView.setText("---");
                lastSaleView.setText("---");
                lastSaleAmountView.setText("---");
                lastPaymentView.setText("---");
                lastPaymentAmountView.setText("---");
            }
            else {
                creditLimitView.setText(formatCurrency(creditLimit));
                creditAvailView.setText(formatCurrency(creditAvail));
                lastSaleView.setText(formatDate(lastSale));
                lastSaleAmountView.setText(formatCurrency(lastSaleAmount));
                lastPaymentView.setText(formatDate(lastPayment));
                lastPaymentAmountView.setText(formatCurrency(lastPaymentAmount));
            }
            // "++" is replaced before "+", so a double plus gives a single line break. For
            // example, "Hold++Call AR+Ext 4" becomes three lines, not four.
            creditMessageView.setText(creditMessage == null ? "" : creditMessage.replaceAll("\\+\\+", "\n").replaceAll("\\+", "\n"));  // '+' separators become line breaks
        }
    }

    /**
     * The common binding contract for the three panels. Each implementation treats a null summary
     * as all zeros.
     */
    public interface ArSummaryView {
        void bind(ARSummary summary);
    }
}
