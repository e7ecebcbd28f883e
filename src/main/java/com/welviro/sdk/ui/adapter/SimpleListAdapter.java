package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter to use for a list of items of a given type. An adapter can only have
 * one view type.
 * @param <T> The list item data type
 */
public class SimpleListAdapter<T> extends BaseAdapter
    implements Filter.ChangeListener {

    /**
     * Stateless view binder to use with the list adapter that binds a list item data
     * to its view and then returns it
     * @param <D> the data type of this binder
     */
    public interface ViewBinder<D> {

        /**
         * Binds the data item to a view
         * @param view the view to bind to
         * @param data the list item data to bind
         * @param dropDown true if binding a drop down item
         */
        void bind(View view, D data, boolean dropDown);
    }

    private int layoutRes;
    /**
     * Null means drop-down views come from BaseAdapter's default.
     */
    private Integer dropDownLayoutRes;
    private ViewBinder<T> viewBinder;

    // filtering
    private Filter<T> filter;

    protected Context context;

    // data
    protected List<T> items;
    /**
     * Either the same list as items, when no filter applies, or a new list rebuilt on each
     * notifyDataSetChanged. Positions in getView and indexOf refer to this list.
     */
    private List<T> filteredItems;

    /**
     * Creates an adapter that inflates the given layout for list items
     * @param context the application context
     * @param layoutRes the layout resource to use as the list item's layout
     * @param viewBinder the view binder to use to bind the list item view
     */
    public SimpleListAdapter(Context context, int layoutRes, ViewBinder<T> viewBinder) {
        this(context, layoutRes, (List<T>) null, viewBinder);
    }

    /**
     * Creates an adapter that inflates the given layout for list items
     * @param context the application context
     * @param layoutRes the layout resource to use as the list item's layout
     * @param items the initial list items to use
     * @param viewBinder the view binder to use to bind the list item view
     */
    public SimpleListAdapter(Context context, int layoutRes, List<T> items, ViewBinder<T> viewBinder) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        // No filter exists yet, so the source list is shown as it is.
        filteredItems = items; // start with no filter
        this.viewBinder = viewBinder;
    }

    /**
     * Sets the underlying (unfiltered) source items for the adapter
     * @param items the source items
     */
    public void setItems(List<T> items) {
        // The list is kept by reference; later changes to it show only after notifyDataSetChanged.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Gets the original source items underlying this adapter (i.e. without filter applied).
     * @return the list items
     */
    public List<T> getItems() {
        // A copy, so callers cannot change the adapter's source list.
        return items != null ? new ArrayList<T>(items) : new ArrayList<T>();
    }

    /**
     * Gets the filtered items for this adapter based on the current filter in effect
     * @return the filtered list
     */
    public List<T> getFilteredItems() {
        // return only items that match current filter
        return filteredItems != null ? new ArrayList<T>(filteredItems) : new ArrayList<T>();
    }

    /**
     * Sets the binder to apply to list item views
     * @param viewBinder the view binder
     */
    public void setViewBinder(ViewBinder<T> viewBinder) {
        // Replaces the binder used by getView and getDropDownView and refreshes the list.
        this.viewBinder = viewBinder;
        notifyDataSetChanged();
    }

    /**
     * Sets a separate view layout to use for drop-down items.
     * @param resource the drop down layout resource
     */
    public void setDropDownResource(int resource) {
        // Takes effect on the next getDropDownView call; no refresh is triggered.
        this.dropDownLayoutRes = resource;
    }

    /**
     * Gets the index of the given item in the adapter. Based on identity comparison
     * @param item the item to find
     * @return the index, or -1 if item not found in adapter
     */
    public int indexOf(T item) {
        // The position is within the filtered list, matching what the list view shows. An equal
        // but distinct object is not found.
        int index = -1;
        if (item != null && filteredItems != null) {
            int count = filteredItems.size();

            for (int i = 0; i < count; i++) {
                if (filteredItems.get(i) == item) {
                    // found
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Sets the item filter to apply to list items. Set to null to remove filter.
     * @param filter the filter to attach. Set to null to clear.
     */
    public void setItemFilter(Filter<T> filter) {
        // The old filter is detached first, so its later changes no longer refresh this adapter.
        if (this.filter != null) {
            this.filter.setListener(null);
        }

        this.filter = filter;
        if (this.filter != null) {
            this.filter.setListener(this);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onChanged() {
        notifyDataSetChanged();
    }

    /**
     * Every refresh filters first, so counts and positions match the current filter before views
     * are requested.
     */
    @Override
    public void notifyDataSetChanged() {
        applyFilter();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return CollectionUtils.itemCount(filteredItems);
    }

    @Override
    public T getItem(int i) {
        return CollectionUtils.hasItems(filteredItems) ? filteredItems.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return CollectionUtils.hasItems(filteredItems) ? i : -1;
    }

    @Override
    public int getViewTypeCount() {
        // one view type only
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        // one view type only
        return 0;
    }

    /**
     * Row views are reused through the view argument, so the binder must set every field; the view
     * may still show an older item.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (viewBinder == null) {
            throw new IllegalStateException("ViewBinder cannot be null!");
        }

        T data = filteredItems.get(i);
        if (view == null) {
            view = getInflater().inflate(layoutRes, viewGroup, false);
        }

        viewBinder.bind(view, data, false);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Without a drop-down layout, BaseAdapter's default applies, which goes through getView.
        if (dropDownLayoutRes == null) {
            return super.getDropDownView(position, convertView, parent);
        }

        if (viewBinder == null) {
            throw new IllegalStateException("ViewBinder cannot be null!");
        }

        T data = filteredItems.get(position);
        if (convertView == null) {
            convertView = getInflater().inflate(dropDownLayoutRes, parent, false);
        }

        viewBinder.bind(convertView, data, true);
        return convertView;
    }

    protected LayoutInflater getInflater() {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * With a filter, a new list is built on each refresh, at one matches call per source item.
     * With no filter or no items, the source list is used directly.
     */
    public int applyFilter() {
        if (filter != null && items != null) {
            // filter is attached, apply filter to items
            List<T> newItems = new ArrayList<>();
            for (T item : items) {
                if (filter.matches(item)) {
                    newItems.add(item);
                }
            }

            // assign new filtered list
            filteredItems = newItems;
        } else {
            // no filter
            filteredItems = items;
        }
        return CollectionUtils.itemCount(filteredItems);
    }
}
