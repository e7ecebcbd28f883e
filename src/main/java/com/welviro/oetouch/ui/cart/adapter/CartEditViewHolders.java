/*
 * Provides the cart row holders used in edit mode, all built on the list_item_cart_edit layout.
 * EditViewHolder binds the description, unit and extended price, the quantity controls and a
 * highlight for rows that have a parent. What it shows is driven by display flags that each
 * subclass sets in its constructor. The subclasses run the base bind and then change views for
 * their own layout: a not-found message, hidden price text, price with COGS or commission cost and
 * gross profit, or basis, formula and price. Each subclass also maps its own input view ids to
 * numeric event ids in getViewEventId.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * Serves only as a container for the edit-mode holder classes.
 */
abstract class CartEditViewHolders {


    /** Cart item view holder shown when cart is in 'edit' mode. */
    static class EditViewHolder extends CartViewHolderFactory.CartItemViewHolder {

        /**
         * Filled by UIUtils.connectUIOutlets in the base constructor from the ids given here.
         */
        @UIOutlet(R.id.prod_desc_view) protected TextView descriptionView;
        @UIOutlet(R.id.price_detail) protected View priceDetail;
        @UIOutlet(R.id.heading1) protected TextView firstHeading;
        @UIOutlet(R.id.heading2) protected TextView secondHeading;
        @UIOutlet(R.id.heading3) protected TextView thirdHeading;
        @UIOutlet(R.id.input1) protected EditText basisInput;
        @UIOutlet(R.id.button1) protected Button actionButton;
        @UIOutlet(R.id.input2) protected EditText formulaInput;
        @UIOutlet(R.id.value2) protected TextView formulaValue;
        @UIOutlet(R.id.input3) protected EditText priceInput;
        @UIOutlet(R.id.qty_label) protected TextView qtyLabel;
        @UIOutlet(R.id.qty_down_btn) protected ImageButton qtyDownButton;
        @UIOutlet(R.id.qty_up_btn) protected ImageButton qtyUpButton;
        @UIOutlet(R.id.qty_input) protected EditText qtyInput;
        @UIOutlet(R.id.unit_price_view) protected TextView unitPriceView;
        @UIOutlet(R.id.ext_price_view) protected TextView extPriceView;

        protected final ImageLoader settingsHolder;
        /**
         * Read once from UserSessionManager when the holder is built, so a later change in price
         * permission reaches only holders created afterwards.
         */
        protected final boolean canEdit;

        /**
         * Subclasses set these flags in their constructors (HiddenPriceViewHolder also sets one on
         * each bind), and bindItem reads them. showPriceDetail starts false, so the base holder
         * shows the extended price and hides the detail block.
         */
        protected boolean showQtyLabel;
        protected boolean showPriceDetail;
        protected boolean showUnitPrice;
        protected @ColorRes int priceColorRes;

        public EditViewHolder(Context context, ImageLoader settings, ViewGroup parent) {
            super(context, R.layout.list_item_cart_edit, parent);

            setItemIsClickable(false);
            this.context = context;
            settingsHolder = settings;

            showQtyLabel = false;
            showUnitPrice = true;
            priceColorRes = R.color.app_price;
            canEdit = UserSessionManager.canChangePrice();
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void bindItem(CartRow item, SalespersonSettings settings) {
            Resources r = context.getResources();

            // ProductHelper combines quantity, unit-of-measure quantity and unit price; the result
            // feeds the extended price label.
            double extPrice = ProductHelper.extendedPrice(item.quantity, item.uomQty, item.price);

            // A zero price shows the avail_call text instead of a formatted unit price with its
            // unit of measure.
            String unitPrice = (item.price == 0
                    ? r.getString(R.string.avail_call)
                    : r.getString(R.string.short_price_label,
                        r.getString(R.string.unit_price_value, DateFormatter.formatUnitPrice(item.price), item.uom)));

            String extPriceLabel = r.getString(R.string.ext_price_label, DateFormatter.formatCurrency(extPrice));

            descriptionView.setText(item.productDescription);

            priceDetail.setVisibility(showPriceDetail ? View.VISIBLE : View.GONE);
            unitPriceView.setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);
            unitPriceView.setText(unitPrice);
            // The extended price and the price-detail block are driven by the same flag in
            // opposite directions, so exactly one of them is visible.
            extPriceView.setVisibility(showPriceDetail ? View.GONE : View.VISIBLE);
            extPriceView.setTextColor(UIUtils.getColor(context, priceColorRes));
            extPriceView.setText(extPriceLabel);

            // INVISIBLE still reserves the label's space in the layout, unlike GONE.
            qtyLabel.setVisibility(showQtyLabel ? View.VISIBLE : View.INVISIBLE);
            qtyInput.setText(Integer.toString(item.quantity));

            // Price inputs follow the session permission. Subclasses may narrow this further, as
            // CogsOrCostViewHolder does for the GP input.
            basisInput.setEnabled(canEdit);
            formulaInput.setEnabled(canEdit);
            priceInput.setEnabled(canEdit);
            actionButton.setEnabled(canEdit);

            // Removes any star left from an earlier bind, since holders are recycled and
            // applyPriorityStyle runs only when the price is overridden.
            clearDrawables(firstHeading);
            clearDrawables(secondHeading);
            clearDrawables(thirdHeading);

            // A row with a parent id gets the required-product background, no selection indicator
            // and a locked quantity. The else branch restores each of these, which a recycled
            // holder needs.
            if (item.parentId != null) {
                itemView.setBackgroundColor(UIUtils.getColor(context, R.color.required_prod));

                // getCheckedIndicator can return null, hence the checks in both branches.
                View checkedIndicator = getCheckedIndicator();
                if (checkedIndicator != null) {
                    checkedIndicator.setEnabled(false);
                    checkedIndicator.setVisibility(View.INVISIBLE);
                }

                qtyUpButton.setVisibility(View.INVISIBLE);
                qtyDownButton.setVisibility(View.INVISIBLE);
                qtyInput.setEnabled(false);
            }
            else {
                itemView.setBackgroundColor(UIUtils.getColor(context, android.R.color.white));

                View checkedIndicator = getCheckedIndicator();
                if (checkedIndicator != null) {
                    checkedIndicator.setEnabled(true);
                    checkedIndicator.setVisibility(View.VISIBLE);
                }

                qtyUpButton.setVisibility(View.VISIBLE);
                qtyDownButton.setVisibility(View.VISIBLE);
                qtyInput.setEnabled(true);
            }
        }


        @Override
        protected void configureViewActions() {
            super.configureViewActions();

            // Hooks the editable views up through the base holder's watch helpers.
            watchInput(basisInput);
            watchInput(formulaInput);
            watchInput(priceInput);
            watchButton(actionButton);
            watchQtyInput(qtyInput, qtyUpButton, qtyDownButton);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                // Quantity edits map to 3 in every subclass, since none of them overrides
                // qty_input.
                case R.id.qty_input:    return 3;
                default:                return super.getViewEventId(viewId);
            }
        }
    }

    /**
     * Edit view holder shown for line items whose product was not found.
     */
    static class NotFoundViewHolder extends EditViewHolder {

        public NotFoundViewHolder(Context context, ImageLoader settings, ViewGroup parent) {
            super(context, settings, parent);
            // No detail block and no unit price; the extended price slot is reused for the
            // not-found message in purple.
            showPriceDetail = false;
            showUnitPrice = false;
            priceColorRes = R.color.purple_text;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            super.bindItem(item, settings);

            // Overwrites the extended price label set by the base bind.
            extPriceView.setText(R.string.title_prod_not_found);
        }
    }

    /**
     * Edit view holder for price rows; the price is hidden when the salesperson's settings
     * hide pricing or the extended price is zero.
     */
    static class HiddenPriceViewHolder extends EditViewHolder {

        public HiddenPriceViewHolder(Context context, ImageLoader settings, ViewGroup parent) {
            super(context, settings, parent);
            showPriceDetail = false;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            // Computes the extended price the same way the base bind does, so the hide decision is
            // made before the base bind runs.
            double extPrice = ProductHelper.extendedPrice(item.quantity, item.uomQty, item.price);
            boolean hide = (settings.isHidePricing() || extPrice == 0);
            // Set on every bind, before the base bind reads it, because a recycled holder still
            // holds the value from its previous row.
            showUnitPrice = !hide;

            super.bindItem(item, settings);

            if (hide) {
                // Replaces the extended price label from the base bind with the hidden-price text.
                extPriceView.setText(R.string.hidden_price_label);
            }
        }
    }

    /**
     * Edit view holder for line items showing price, COGS or cost, and gross profit.
     */
    static class CogsOrCostViewHolder extends EditViewHolder {

        /**
         * True picks cogsCost and cogsGp, false picks commCost and commGp; it also selects the GP
         * input's event id.
         */
        private final boolean useCogs;

        public CogsOrCostViewHolder(
                Context context,
                ImageLoader settings,
                ViewGroup parent,
                boolean forCogs) {
            super(context, settings, parent);

            useCogs = forCogs;
            // Shows the quantity label and the three-column detail block in place of the unit
            // price.
            showQtyLabel = true;
            showPriceDetail = true;
            showUnitPrice = false;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            super.bindItem(item, settings);

            int labelResId;
            String costLabel, gpLabel;
            boolean canEditGp;
            double cost, gp;

            if (useCogs) {
                labelResId = R.string.cogs_hdg;
                cost = item.cogsCost;
                gp = item.cogsGp;
            }
            else {
                labelResId = R.string.cost_hdg;
                cost = item.commCost;
                gp = item.commGp;
            }

            // A zero cost shows "---" for both cost and GP and locks the GP input. For example,
            // commCost 0 gives "---" twice and a disabled field even when the user may change
            // prices.
            costLabel = (cost == 0 ? "---" : DateFormatter.formatCurrency(cost));
            gpLabel = (cost == 0 ? "---" : DateFormatter.formatPercent(gp));
            canEditGp = (canEdit && cost != 0);

            String priceLabel = (item.price == 0
                    ? context.getResources().getString(R.string.avail_call)
                    : DateFormatter.formatPrice(item.price));

            firstHeading.setText(R.string.price_hdg);
            basisInput.setVisibility(View.VISIBLE);
            basisInput.setText(priceLabel);
            // In this layout the first column is a decimal price field, while the action button
            // and the formula input are hidden.
            basisInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            actionButton.setVisibility(View.GONE);

            secondHeading.setText(labelResId);
            formulaValue.setVisibility(View.VISIBLE);
            formulaValue.setText(costLabel);
            formulaInput.setVisibility(View.GONE);


            thirdHeading.setText(R.string.gp_hdg);
            priceInput.setText(gpLabel);
            // Set after the base bind, so it overrides the base enable state for the third input.
            priceInput.setEnabled(canEditGp);
            priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Stars the price heading when the price was overridden; the base bind has already
            // cleared any earlier star.
            if (item.priceOverridden)
                applyPriorityStyle(firstHeading);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                // Price edits use 6, the same number FormulaViewHolder uses for its price input.
                // GP edits use 17 or 18 depending on the cost kind.
                case R.id.input1:       return 6;
                case R.id.input3:       return useCogs
                            ? 17
                            : 18;
                default:                return super.getViewEventId(viewId);
            }
        }
    }

    /**
     * Edit view holder for line items showing price basis, formula and price.
     */
    static class FormulaViewHolder extends EditViewHolder {

        public FormulaViewHolder(Context context, ImageLoader settings, ViewGroup parent) {
            super(context, settings, parent);

            // Uses the same detail-block layout as CogsOrCostViewHolder, but with basis, formula
            // and price columns.
            showQtyLabel = true;
            showPriceDetail = true;
            showUnitPrice = false;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            super.bindItem(item, settings);

            String priceLabel = (item.price == 0
                    ? context.getResources().getString(R.string.avail_call)
                    : DateFormatter.formatPrice(item.price));

            // The basis column shows a button labelled with the current basis in place of the
            // basis input.
            firstHeading.setText(R.string.basis_hdg);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(item.currentBasis);
            basisInput.setVisibility(View.GONE);

            secondHeading.setText(R.string.formula_hdg);
            formulaInput.setVisibility(View.VISIBLE);
            formulaInput.setText(item.currentFormula);
            // The formula is free text with suggestions turned off, unlike the numeric price
            // field.
            formulaInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            formulaValue.setVisibility(View.GONE);

            thirdHeading.setText(R.string.price_hdg);
            // A zero price puts the avail_call text into the price input.
            priceInput.setText(priceLabel);
            priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Here the star goes on the price heading, which is the third column.
            if (item.priceOverridden)
                applyPriorityStyle(thirdHeading);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
                // Basis button presses use 19, formula edits use 20 and price edits use 6.
                case R.id.button1:      return 19;
                case R.id.input2:       return 20;
                case R.id.input3:       return 6;
                default:                return super.getViewEventId(viewId);
            }
        }
    }

}
