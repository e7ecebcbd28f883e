/*
 * Builds the cart row holders. The CartItemViewHolder base inflates a layout, connects its
 * annotated outlets and gives subclasses helpers to add or clear a star highlight. Each static
 * factory method returns either an edit-mode holder from CartEditViewHolders or a read-only one
 * from CartItemHolders, depending on the editing flag it receives. CartAdapter calls these methods
 * from createRowHolder, one method per decoded view type.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public abstract class CartViewHolderFactory {



    /** Abstract definition of a ViewHolder for an item row in the cart. **/
    public static abstract class CartItemViewHolder extends BaseViewHolder {

        /**
         * Set in the constructor and used by subclasses for resources and colours.
         */
        protected Context context;

        public CartItemViewHolder(Context ctx, @LayoutRes int layoutId, ViewGroup parent) {
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            super(LayoutInflater.from(ctx).inflate(layoutId, parent, false));
            context = ctx;
            // Fills the @UIOutlet fields right after inflation, so they can be used from subclass
            // constructors onward.
            UIUtils.connectUIOutlets(itemView, this);
        }

        protected void applyPriorityStyle(TextView priceView) {
            // Places the star at the right edge at its intrinsic size and tints it red;
            // clearDrawables removes it again.
            priceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
            UIUtils.tintCompoundDrawables(context, priceView, R.color.red_text);
        }

        protected void clearDrawables(TextView priceView) {
            // Removes all four compound drawables from the view.
            priceView.setCompoundDrawables(null, null, null, null);
        }

        /**
         * Called on every bind, including on recycled holders, so implementations must reset any
         * view they change only in some cases.
         */
        abstract public void bindItem(CartRow item, SalespersonSettings settings);

    }


    //================================
    // Static ViewHolder Factories
    //--------------------------------

    public static CartItemViewHolder createDefaultHolder(
            Context context,
            ViewGroup parent) {
        // Used for view type 1, the rows with product id "C".
        return new CartItemHolders.CommentHolder(context, parent);
    }

    public static CartItemViewHolder createEditHolder(
            Context context,
            ImageLoader viewConfig,
            ViewGroup parent,
            boolean editing) {
        // Used for view type 2. Editing gives the not-found edit holder; otherwise a
        // NonStockHolder is returned.
        return editing
                ? new CartEditViewHolders.NotFoundViewHolder(context, viewConfig, parent)
                : new CartItemHolders.NonStockHolder(context, viewConfig, parent);
    }

    public static CartItemViewHolder createPriceHolder(
            Context context,
            ImageLoader settings,
            ViewGroup parent,
            boolean editing) {
        // Used for view type 3, the plain price layout, which is also used whenever pricing is
        // hidden.
        return editing
                ? new CartEditViewHolders.HiddenPriceViewHolder(context, settings, parent)
                : new CartItemHolders.HiddenPriceHolder(context, settings, parent);
    }

    public static CartItemViewHolder createCogsHolder(
            Context context,
            ImageLoader settings,
            ViewGroup parent,
            boolean editing) {
        // Passing true selects the COGS figures; createCostHolder passes false to select the
        // commission cost.
        return editing
                ? new CartEditViewHolders.CogsOrCostViewHolder(context, settings, parent, true)
                : new CartItemHolders.CogsOrCostHolder(context, settings, parent, true);
    }

    public static CartItemViewHolder createCostHolder(
            Context context,
            ImageLoader settings,
            ViewGroup parent,
            boolean editing) {
        return editing
                ? new CartEditViewHolders.CogsOrCostViewHolder(context, settings, parent, false)
                : new CartItemHolders.CogsOrCostHolder(context, settings, parent, false);
    }

    public static CartItemViewHolder createFormulaHolder(
            Context context,
            ImageLoader settings,
            ViewGroup parent,
            boolean editing) {
        // Used for view type 6, the basis, formula and price layout.
        return editing
                ? new CartEditViewHolders.FormulaViewHolder(context, settings, parent)
                : new CartItemHolders.PriceBasisHolder(context, settings, parent);
    }

    public static CartItemViewHolder createBlankHolder(Context context, ViewGroup parent) {
        // Used for view type 0, the closing entry after a row's children.
        return new CartItemHolders.SectionHeaderHolder(context, parent);
    }



}
