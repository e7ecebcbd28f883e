/*
 * Feeds a RecyclerView with cart lines by flattening each top-level CartRow into a list of rows.
 * The row itself comes first, its children follow only when it is expanded, and a second entry for
 * the same row, flagged true, closes any row that has children. setItems stores the list and
 * rebuildRows recomputes the flat rows. getItemViewType packs the row kind, the pricing view and
 * the editing flag into one integer, which createRowHolder decodes to pick a holder from
 * CartViewHolderFactory. The editing flag survives instance-state saves, and changing it or the
 * view type redraws all rows without rebuilding them.
 */
package com.welviro.oetouch.ui.cart.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.welviro.oetouch.util.CartResultHelper;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CartAdapter extends BaseAdapter {

    /**
     * Passed to every priced holder the factory creates; the adapter itself never reads it.
     */
    private final ImageLoader viewConfig;

    private List<CartRow> items;
    /**
     * Flat display list: first is the cart row, and second is true only for the closing entry
     * added after a row's children.
     */
    private List<Pair<CartRow,Boolean>> rows;

    /**
     * Chooses among the price, COGS, commission-cost and formula layouts when pricing is not
     * hidden.
     */
    private OrderView.ViewType viewType;
    /**
     * Read once at construction; its hide-pricing flag forces the plain price layout, and the same
     * object is handed to each holder on bind.
     */
    private SalespersonSettings salespersonSettings;

    private boolean editing;

    /** Instantiates a new CartAdapter. */
    public CartAdapter(Context context, OrderView.ViewType type, ImageLoader viewConfig, Bundle state) {
        super(context, state);
        this.viewConfig = viewConfig;
        viewType = type;
        salespersonSettings = OrderSettings.getSalespersonSettings(context);
        // Stable ids come from getItemId, which keeps a row and its closing entry apart even
        // though both hold the same CartRow.
        setHasStableIds(true);
    }

    public void setViewType(OrderView.ViewType type) {
        viewType = type;
        // A full refresh makes RecyclerView ask getItemViewType again, so holders of the new
        // layout are created.
        notifyDataSetChanged();
    }

    public void setEditing(boolean edit) {
        editing = edit;
        // Rows are not rebuilt here; only the view types change, and the full refresh picks that
        // up.
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    @Override
    public void saveInstanceState(Bundle state) {
        super.saveInstanceState(state);

        state.putBoolean("CartAdapter.isEditing", editing);
    }

    @Override
    public void restoreInstanceState(Bundle state) {
        super.restoreInstanceState(state);

        // Bundle.getBoolean returns false when the key is absent, so state saved without it
        // restores out of edit mode.
        editing = state.getBoolean("CartAdapter.isEditing");
    }

    /**
     * Sets the cart items and rebuilds the displayed rows.
     *
     * @param newItems the items
     */
    public void setItems(List<CartRow> newItems) {
        items = newItems;
        rebuildRows();
    }

    public List<CartRow> getItems() {
        // Returns a copy, so callers cannot change the adapter's list; with no items an immutable
        // empty list comes back.
        if (CollectionUtils.hasItems(items))
            return new ArrayList<>(items);
        else
            return Collections.emptyList();
    }

    /**
     * Lists each parent followed by all of its children, whether or not the parent is expanded,
     * and leaves out the closing entries that rows contains.
     */
    public List<CartRow> getFlatItems() {
        List<CartRow> result = new ArrayList<>();
        if (CollectionUtils.hasItems(items)) {
            for (CartRow item : items) {
                result.add(item);
                if (CollectionUtils.hasItems(item.children))
                    result.addAll(item.children);
            }
        }
        return result;
    }

    public CartRow getItemAt(int position) {
        // Out-of-range positions, including -1 from indexOfItem, give null rather than an
        // exception.
        if (position < 0 || position >= rows.size())
            return null;
        return rows.get(position).first;
    }

    /**
     * Matches on cartItemId with equals, so a different CartRow instance for the same line is
     * still found. The first hit is the row's own entry, because its closing entry comes after its
     * children. Returns -1 when nothing matches.
     */
    public int indexOfItem(CartRow item) {
        int index = 0;
        for (Pair<CartRow,Boolean> row : rows) {
            CartRow cartRow = row.first;
            if (item.cartItemId.equals(cartRow.cartItemId))
                return index;
            index++;
        }
        return -1;
    }

    public boolean isHeaderRow(int index) {
        // True for view type 0, which getItemViewType gives only to the entries flagged true in
        // rows.
        return getItemViewType(index) == 0;
    }

    public void rebuildRows() {
        List<Pair<CartRow,Boolean>> list = new ArrayList<>();
        if (CollectionUtils.hasItems(items)) {
            for (CartRow item : items) {
                list.add(Pair.create(item, false));
                if (CollectionUtils.hasItems(item.children)) {
                    if (item.expanded) {
                        for (CartRow row : item.children) {
                            list.add(Pair.create(row, false));
                        }
                    }
                    // Added for every row with children, even a collapsed one. For example, a row
                    // with three children takes five positions when expanded and two when
                    // collapsed.
                    list.add(Pair.create(item, true));
                }
            }
        }
        // The finished list is swapped in in one step before the refresh, so the adapter never
        // sees a half-built list.
        rows = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.itemCount(rows);
    }

    @Override
    public long getItemId(int position) {
        Pair<CartRow,Boolean> row = rows.get(position);
        CartRow item = row.first;
        if (isHeaderRow(position)) {
            // Adds 2^32 so the closing entry, which shares its CartRow with the row it closes,
            // gets its own stable id. For example, cartItemId 42 gives 42 for the row and
            // 4294967338 for its closing entry.
            return 0x100000000L + item.cartItemId;
        }
        else {
            return item.cartItemId;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Pair<CartRow,Boolean> row = rows.get(position);
        CartRow item = row.first;
        boolean footerRow = CartResultHelper.isTrue(row.second);
        String code = (item != null ? item.productId : null);

        // Closing entries map to 0, and rows with product id "C" map to 1, before the editing
        // offset is applied. These two types are therefore the same in both modes.
        if (footerRow) {
            return 0;
        }
        if ("C".equals(code)) {
            return 1;
        }

        // Editing adds 6, so edit-mode types (8 to 12) never equal read-only types (2 to 6), and
        // RecyclerView cannot reuse a holder built for the other mode. createRowHolder removes the
        // 6 again.
        int result = (editing ? 6 : 0);

        if ("***ProductNotFound***".equals(code)) {
            return result + 2;
        }
        else if (salespersonSettings.isHidePricing()) {
            return result + 3;
        }
        else {
            switch (viewType) {
                case ExtPrc: return result + 3;
                case PrcCogsGp: return result + 4;
                case PrcCommGp: return result + 5;
                case PrcFormula: return result + 6;
            }
        }
        // Reached only when viewType matches none of the cases; it falls back to the price layout.
        return result + 3;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {
        return createRowHolder(parent, viewType);
    }

    @NonNull
    public CartViewHolderFactory.CartItemViewHolder createRowHolder(@NonNull ViewGroup parent, int viewType) {
        // Removes the editing offset, so 10 becomes 4. A 6 is left alone because it is already the
        // read-only formula type.
        if (viewType > 6)
            viewType -= 6;

        // Whether the edit or the read-only variant is built depends on the adapter's current
        // editing flag, not on the type number.
        switch (viewType) {
            case 0: return CartViewHolderFactory
                    .createBlankHolder(context, parent);

            case 1: return CartViewHolderFactory
                    .createDefaultHolder(context, parent);

            case 2: return CartViewHolderFactory
                    .createEditHolder(context, viewConfig, parent, editing);

            case 3: return CartViewHolderFactory
                    .createPriceHolder(context, viewConfig, parent, editing);

            case 4: return CartViewHolderFactory
                    .createCogsHolder(context, viewConfig, parent, editing);

            case 5: return CartViewHolderFactory
                    .createCostHolder(context, viewConfig, parent, editing);

            case 6: return CartViewHolderFactory
                    .createFormulaHolder(context, viewConfig, parent, editing);

            // Any number outside 0 to 6 gets the price layout.
            default: return CartViewHolderFactory
                    .createPriceHolder(context, viewConfig, parent, editing);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRow((CartViewHolderFactory.CartItemViewHolder) holder, position);
    }

    public void bindRow(@NonNull CartViewHolderFactory.CartItemViewHolder holder, int position) {
        // A closing entry binds the same CartRow as its parent row, but through view type 0 it
        // gets the blank holder.
        Pair<CartRow,Boolean> row = rows.get(position);
        holder.bindItem(row.first, salespersonSettings);
    }

}
