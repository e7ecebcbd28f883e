/*
 * Binds cart rows to list row views for several cart layouts. CartItemHolder fills the shared row:
 * description, unit and extended price, quantity, a pack-size warning, the first comment line and
 * required-product styling. Its subclasses set display flags in their constructors (image, unit
 * price, price detail, pack rule, price color), and the base bindItem reads them. Most subclasses
 * call super.bindItem first and then fill the three heading/value pairs or override texts.
 * HiddenPriceHolder instead sets its flag before calling super. Section headers and order comments
 * use their own layouts and do not share the row logic.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.cart.adapter.CartViewHolderFactory.CartItemViewHolder;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import static com.welviro.oetouch.util.DateFormatter.formatCurrency;
import static com.welviro.oetouch.util.DateFormatter.formatInteger;
import static com.welviro.oetouch.util.DateFormatter.formatNumber;
import static com.welviro.oetouch.util.DateFormatter.formatPercent;

abstract class CartItemHolders {

    /**
     * Shows basis, formula and unit price in the price detail area, so the short unit-price line
     * is turned off.
     */
    static class PriceBasisHolder extends CartItemHolder {

        public PriceBasisHolder(Context context, ImageLoader imageLoader, ViewGroup parent) {
            super(context, imageLoader, parent);
            showPriceDetail = true;
            showUnitPrice = false;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            super.bindItem(item, settings);
            heading1View.setText(R.string.basis_hdg);
            value1View.setText(item.currentBasis);
            heading2View.setText(R.string.formula_hdg);
            value2View.setText(item.currentFormula);
            heading3View.setText(R.string.price_hdg);
            // An overridden price gets the priority style on its heading only; the base bind
            // cleared all three headings first.
            value3View.setText(unitPriceText(context.getResources(), item.unitPrice, item.priceUom));
            if (item.priceOverridden) {
                applyPriorityStyle(heading3View);
            }
        }
    }

    /**
     * Shows price, cost and gross profit. The constructor flag fixes once which cost and GP pair
     * of the row is used: COGS or commission.
     */
    static class CogsOrCostHolder extends CartItemHolder {
        private final boolean useCogs;

        public CogsOrCostHolder(Context context, ImageLoader imageLoader, ViewGroup parent, boolean useCogs) {
            super(context, imageLoader, parent);
            this.useCogs = useCogs;
            showPriceDetail = true;
            showUnitPrice = false;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            super.bindItem(item, settings);
            @StringRes int label;
            double cost;
            double gp;
            if (useCogs) {
                label = R.string.cogs_hdg;
                cost = item.unitCogsCost;
                gp = item.cogsGp;
            }
            else {
                label = R.string.cost_hdg;
                cost = item.unitCommCost;
                gp = item.commGp;
            }
            // A zero cost shows "---" for both cost and GP, because a GP against no cost is not
            // shown. For example, with a unit cost of 0.0 both value2 and value3 read "---".
            String costStr = cost == 0.0 ? "---" : formatCurrency(cost);
            String gpStr = cost == 0.0 ? "---" : formatPercent(gp);
            heading1View.setText(R.string.price_hdg);
            value1View.setText(unitPriceText(context.getResources(), item.unitPrice, item.priceUom));
            heading2View.setText(label);
            value2View.setText(costStr);
            heading3View.setText(R.string.gp_hdg);
            value3View.setText(gpStr);
            if (item.priceOverridden) {
                applyPriorityStyle(heading1View);
            }
        }
    }

    /**
     * Hides prices when the salesperson settings say so, or when the extended price works out to
     * zero.
     */
    static class HiddenPriceHolder extends CartItemHolder {

        public HiddenPriceHolder(Context context, ImageLoader imageLoader, ViewGroup parent) {
            super(context, imageLoader, parent);
            showPriceDetail = false;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            double ext = ProductHelper.extendedPrice(item.quantity, item.uomQty, item.price);
            // Computes the same extended price that the base bind formats, so a zero total and
            // hidden pricing both end in the hidden label.
            boolean hidePrice = settings.isHidePricing() || ext == 0.0;
            // the unit price is shown only when the price isn't hidden
            showUnitPrice = !hidePrice;
            // The base bind sets the extended price text, so the hidden label has to be written
            // after it to replace that text.
            super.bindItem(item, settings);
            if (hidePrice) {
                extPriceView.setText(R.string.hidden_price_label);
            }
        }
    }

    /**
     * A row for a product that was not found. It has no catalog image, pack warning or price
     * detail, and its price text is purple.
     */
    static class NonStockHolder extends CartItemHolder {

        public NonStockHolder(Context context, ImageLoader imageLoader, ViewGroup parent) {
            super(context, imageLoader, parent);
            packRuleEnabled = false;
            showImage = false;
            showPriceDetail = false;
            showUnitPrice = false;
            // These assignments come after super(), so they replace the defaults set in the base
            // constructor, including the pack rule read from the user.
            priceColor = R.color.purple_text;
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            super.bindItem(item, settings);
            // Drawn after super.bindItem. showImage is false, so the image loader never touches
            // this view and the fixed icon stays.
            productImage.setImageResource(R.drawable.ic_nonstock);
            extPriceView.setText(R.string.title_prod_not_found);
        }
    }

    static class SectionHeaderHolder extends CartItemViewHolder {
        @UIOutlet(android.R.id.text1) private TextView headerText;
        @UIOutlet(android.R.id.icon1) private ImageView headerIcon;

        public SectionHeaderHolder(Context context, ViewGroup parent) {
            super(context, R.layout.list_item_section_header, parent);
        }

        /**
         * The text and arrow are chosen by item.expanded. An expanded section offers "collapse"
         * with the less arrow; a collapsed one offers "expand" with the more arrow.
         */
        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            headerIcon.setVisibility(View.VISIBLE);
            if (item.expanded) {
                headerText.setText(R.string.collapse_required);
                headerIcon.setImageResource(R.drawable.ic_expand_less);
            }
            else {
                headerText.setText(R.string.expand_required);
                headerIcon.setImageResource(R.drawable.ic_expand_more);
            }
        }
    }

    static class CommentHolder extends CartItemViewHolder {
        @UIOutlet(R.id.cmt_desc_view) private TextView commentView;

        public CommentHolder(Context context, ViewGroup view) {
            super(context, R.layout.list_item_cart_ord_cmt, view);
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            commentView.setText(item.comment);
        }
    }

    /**
     * Base cart row holder with the list_item_cart_view layout. Outlet fields are filled by the
     * view-holder base, and the protected flags control what bindItem shows.
     */
    static class CartItemHolder extends CartItemViewHolder {
        @UIOutlet(R.id.prod_img_view) protected ImageView productImage;
        @UIOutlet(R.id.note_button) protected ToggleButton noteToggle;
        @UIOutlet(R.id.prod_desc_view) protected TextView descriptionView;
        @UIOutlet(R.id.price_detail) protected View priceDetailView;
        @UIOutlet(R.id.heading1) protected TextView heading1View;
        @UIOutlet(R.id.heading2) protected TextView heading2View;
        @UIOutlet(R.id.heading3) protected TextView heading3View;
        @UIOutlet(R.id.value1) protected TextView value1View;
        @UIOutlet(R.id.value2) protected TextView value2View;
        @UIOutlet(R.id.value3) protected TextView value3View;
        @UIOutlet(R.id.unit_price_view) protected TextView unitPriceView;
        @UIOutlet(R.id.ext_price_view) protected TextView extPriceView;
        @UIOutlet(R.id.qty_view) protected TextView qtyView;
        @UIOutlet(R.id.warn_icon) protected ImageView warnIcon;
        @UIOutlet(R.id.item_cmt_view) protected TextView itemCommentView;

        /**
         * Shared by every row, so the image is loaded into the view rather than kept in the
         * holder.
         */
        protected final ImageLoader imageLoader;
        protected boolean packRuleEnabled;
        protected boolean showImage;
        protected boolean showUnitPrice;
        protected boolean showPriceDetail;
        @ColorRes protected int priceColor;

        /**
         * Defaults: image and unit price shown, standard price color. showPriceDetail keeps the
         * boolean default false unless a subclass sets it.
         */
        public CartItemHolder(Context context, ImageLoader imageLoader, ViewGroup parent) {
            super(context, R.layout.list_item_cart_view, parent);
            this.imageLoader = imageLoader;
            showImage = true;
            showUnitPrice = true;
            priceColor = R.color.app_price;
            User user = UserSessionManager.getUser();
            String sellPackRule = (user != null) ? user.getSellPackRule() : null;
            // The pack rule is active only when the user has a non-empty rule that does not start
            // with 'N'. For example, "Y" turns it on, while "N", an empty rule or no user turns it
            // off.
            packRuleEnabled = !StringUtils.isNullOrEmpty(sellPackRule) && sellPackRule.charAt(0) != 'N';
        }

        @Override
        public void bindItem(CartRow item, SalespersonSettings settings) {
            boolean hasComment = !StringUtils.isNullOrEmpty(item.comment);
            Resources res = context.getResources();
            // Both price strings are built up front. A zero unit price becomes the
            // call-for-availability text, and a zero extended price leaves the label's value
            // empty.
            String unitPrice = res.getString(R.string.short_price_label, unitPriceText(res, item.unitPrice, item.priceUom));
            String extPrice = res.getString(R.string.ext_price_label, extendedPriceText(item.quantity, item.uomQty, item.price));
            if (showImage) imageLoader.loadImage(item.imageUrl, productImage);
            descriptionView.setText(item.productDescription);
            priceDetailView.setVisibility(showPriceDetail ? View.VISIBLE : View.GONE);
            unitPriceView.setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);
            unitPriceView.setText(unitPrice);
            extPriceView.setTextColor(UIUtils.getColor(context, priceColor));
            extPriceView.setText(extPrice);
            qtyView.setText(String.format("%s %s", formatInteger(item.quantity), item.uom));
            // Warns when the total units ordered are not a whole number of sell packs. For
            // example, quantity 3 with uomQty 4 is 12 units; against sellPackQty 5 the remainder
            // is 2, so the icon shows.
            boolean warnIconVisible = packRuleEnabled && ((item.quantity * item.uomQty) % item.sellPackQty) != 0;
            warnIcon.setVisibility(warnIconVisible ? View.VISIBLE : View.GONE);
            noteToggle.setChecked(hasComment);
            // The toggle reflects any comment. The inline text appears only when the settings
            // allow it, and then only the first line.
            if (hasComment && settings.isDisplayItemComments()) {
                itemCommentView.setText(firstLine(item.comment));
                itemCommentView.setVisibility(View.VISIBLE);
            }
            else {
                itemCommentView.setVisibility(View.GONE);
            }
            // Runs before subclass bind code, which calls applyPriorityStyle only when the price
            // is overridden, so each bind starts from cleared headings.
            clearDrawables(heading1View);
            clearDrawables(heading2View);
            clearDrawables(heading3View);
            // A row with a parent id is a required product. It gets the required-product
            // background, and its checked indicator is disabled and hidden. Both branches set the
            // background and indicator, so neither depends on an earlier bind.
            if (item.parentId != null) {
                itemView.setBackgroundColor(UIUtils.getColor(context, R.color.required_prod));
                View indicator = getCheckedIndicator();
                if (indicator != null) {
                    indicator.setEnabled(false);
                    indicator.setVisibility(View.INVISIBLE);
                }
            }
            else {
                itemView.setBackgroundColor(UIUtils.getColor(context, android.R.color.white));
                View indicator = getCheckedIndicator();
                if (indicator != null) {
                    indicator.setEnabled(true);
                    indicator.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Zero means no price, which shows the call-for-availability string. Any other value is
         * formatted with its price unit.
         */
        protected String unitPriceText(Resources res, double unitPrice, String priceUnit) {
            if (unitPrice == 0.0) return res.getString(R.string.avail_call);
            return res.getString(R.string.unit_price_value, formatNumber(unitPrice), priceUnit);
        }

        /**
         * The extended price comes from ProductHelper using quantity, units per case and price. A
         * zero result gives an empty string rather than a formatted zero.
         */
        protected String extendedPriceText(int quantity, int unitsPerCase, double price) {
            double extPrice = ProductHelper.extendedPrice(quantity, unitsPerCase, price);
            return (extPrice != 0.0) ? formatCurrency(extPrice) : "";
        }

        @Override
        protected void configureViewActions() {
            super.configureViewActions();
            watchButton(noteToggle);
        }

        @Override
        protected int getViewEventId(@IdRes int viewId) {
            switch (viewId) {
            case R.id.note_button:
                // Inverts the toggle's checked state before reporting the event; bindItem sets it
                // from whether a comment exists.
                noteToggle.setChecked(!noteToggle.isChecked());
                // event id of the note button
                return 11;
            default:
                return super.getViewEventId(viewId);
            }
        }

        protected String firstLine(String s) {
            // Splits on any run of CR or LF characters. For example, "Call first\r\nLeave at dock"
            // gives "Call first".
            String[] lines = s.split("[\\r\\n]+");
            return lines.length > 0 ? lines[0] : s;
        }
    }
}
