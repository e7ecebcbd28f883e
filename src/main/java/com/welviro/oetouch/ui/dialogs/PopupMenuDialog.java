/*
 * Shows a list of menu items, each with an optional icon, tint, text and text color, and reports
 * the tapped item's stored position value to a listener before closing. Callers build the list
 * with addItem and the Item setters before showing the dialog. Items extend JsonParcelable, so the
 * list is saved in onSaveInstanceState and restored in onCreateDialog. A SimpleListAdapter draws
 * each row through bind, which fills an IconTextHolder from the item. setItemClickListener
 * registers the listener with the base class, and onActivityCreated fetches it back.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;

public class PopupMenuDialog extends ListenerDialogFragment
        implements AdapterView.OnItemClickListener, SimpleListAdapter.ViewBinder<PopupMenuDialog.Item>
{
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private ArrayList<Item> items = new ArrayList<>();
    private OnItemSelectedListener itemClickListener;

    /**
     * The position argument is a caller-chosen value handed back by onItemSelected, not the row
     * index; rows appear in the order they were added.
     */
    public Item addItem(int position)
    {
        Item item = new Item(position);
        items.add(item);
        return item;
    }

    /**
     * Passes the listener to the base class; itemClickListener itself is filled only in
     * onActivityCreated through getListener.
     */
    public void setItemClickListener(OnItemSelectedListener listener)
    {
        setListener(listener);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            items = savedInstanceState.getParcelableArrayList("popup_items");
        }

        Context ctx = getContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.simple_list, null);
        UIUtils.connectUIOutlets(view, this);

        SimpleListAdapter<Item> adapter = new SimpleListAdapter<>(ctx, R.layout.simple_popup_item, items, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return new android.support.v7.app.AlertDialog.Builder(ctx).setView(view).create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("popup_items", items);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        itemClickListener = getListener(OnItemSelectedListener.class);
    }

    @Override
    public void bind(View view, Item item, boolean lastItem)
    {
        Context ctx = getContext();
        IconTextHolder holder = IconTextHolder.from(view);

        // Every attribute has an else branch that resets it, so a row view bound again keeps
        // nothing from an earlier item.
        if (item.iconRes != null)
        {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(item.iconRes);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the icon's space, so row text stays aligned whether
            // or not an item has an icon.
            holder.icon.setVisibility(View.INVISIBLE);
        }

        if (item.tintRes != null)
        {
            UIUtils.tintIcon(ctx, holder.icon, item.tintRes);
        }
        else
        {
            UIUtils.clearTint(holder.icon);
        }

        if (item.textRes != null)
        {
            holder.title.setText(item.textRes);
        }
        else
        {
            holder.title.setText("");
        }

        if (item.textColorRes != null)
        {
            holder.title.setTextColor(UIUtils.getColor(ctx, item.textColorRes));
        }
        else
        {
            // Rows with no text color set fall back to black.
            holder.title.setTextColor(UIUtils.getColor(ctx, android.R.color.black));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (itemClickListener != null)
        {
            // The row index picks the item, but the listener gets the item's stored value: an item
            // made with addItem(7) and shown in row 0 reports 7.
            Item item = items.get(position);
            itemClickListener.onItemSelected(item.position);
        }
        // The dialog closes on every tap, whether or not a listener is present.
        dismiss();
    }

    public static class Item extends JsonParcelable
    {
        /**
         * Built by JsonParcelable.createCreator; used to rebuild items from the saved list.
         */
        public static Parcelable.Creator<Item> CREATOR = JsonParcelable.createCreator(Item.class);
        private int position;

        /**
         * Null means unset, and bind checks each of these for null to pick a default.
         */
        private Integer iconRes = null;
        private Integer tintRes = null;
        private Integer textRes = null;
        private Integer textColorRes = null;


        public Item(int position)
        {
            this.position = position;
        }

        public Item setIcon(@DrawableRes int iconRes, @ColorRes int tintRes)
        {
            this.iconRes = iconRes;
            this.tintRes = tintRes;
            return this;
        }

        /**
         * Clears any earlier text color, so bind falls back to black for this item.
         */
        public Item setText(@StringRes int textRes)
        {
            this.textRes = textRes;
            this.textColorRes = null;
            return this;
        }

        public Item setTextAndColor(@StringRes int textRes, @ColorRes int textColorRes)
        {
            this.textRes = textRes;
            this.textColorRes = textColorRes;
            return this;
        }
    }

    public interface OnItemSelectedListener
    {
        void onItemSelected(int tag);
    }
}
