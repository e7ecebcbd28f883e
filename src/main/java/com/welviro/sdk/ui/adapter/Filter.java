package com.welviro.sdk.ui.adapter;

/**
 * Filter implementation for the SimpleListAdapter
 * @param <T> the list data type to filter
 */
public abstract class Filter<T> {

    /**
     * Interface to implement to receive change notifications
     */
    public interface ChangeListener {

        /**
         * Indicates that the filter parameters have changed
         */
        void onChanged();
    }

    /**
     * Holds at most one listener; SimpleListAdapter registers itself here and clears it when the
     * filter is replaced.
     */
    private ChangeListener listener;

    /**
     * Implement this abstract method to filter items
     * @param item the item to match
     * @return true to allow item to show, false otherwise
     */
    public abstract boolean matches(T item);

    /**
     * Set the change listener to receive change notifications from this filter
     * @param listener the listener. Set to null to remove.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener that the filter parameters have been changed
     */
    protected void notifyChanged() {
        // Subclasses call this after changing criteria, so the adapter re-runs matches on every
        // source item.
        if (listener != null) {
            listener.onChanged();
        }
    }
}
