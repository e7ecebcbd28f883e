package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A RecyclerView adapter for rows built from BaseViewHolders. It keeps which rows are checked,
 * by stable item id, saves that with its state, and hands the holders' control events to a
 * listener.
 */
public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnViewEventListener {
        /**
         * A control of the row at position reported eventId (see BaseViewHolder and the
         * subclasses' getViewEventId).
         */
        void onViewEvent(int eventId, int position, View view);
    }

    protected final Context context;
    private final Set<Long> checkedItemIds = new HashSet<>();
    private OnViewEventListener viewEventListener;

    /**
     * A non-null state, as written by saveInstanceState, is restored at once.
     */
    protected BaseAdapter(Context context, Bundle state) {
        this.context = context;
        if (state != null) {
            restoreInstanceState(state);
        }
    }

    public void setOnViewEventListener(OnViewEventListener listener) {
        viewEventListener = listener;
    }

    /**
     * The stable ids of the checked rows.
     */
    public Set<Long> getCheckedItemIds() {
        return new HashSet<>(checkedItemIds);
    }

    /**
     * Subclasses call through, then add their own values.
     */
    public void saveInstanceState(Bundle state) {
        long[] ids = new long[checkedItemIds.size()];
        int i = 0;
        for (Long id : checkedItemIds) {
            ids[i++] = id;
        }
        state.putLongArray("BaseAdapter.checkedIds", ids);
    }

    public void restoreInstanceState(Bundle state) {
        checkedItemIds.clear();
        long[] ids = state.getLongArray("BaseAdapter.checkedIds");
        if (ids != null) {
            for (long id : ids) {
                checkedItemIds.add(id);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (holder instanceof BaseViewHolder) {
            BaseViewHolder baseHolder = (BaseViewHolder) holder;
            baseHolder.attach(this);
            View indicator = baseHolder.getCheckedIndicator();
            if (indicator instanceof Checkable) {
                ((Checkable) indicator).setChecked(hasStableIds() && checkedItemIds.contains(getItemId(position)));
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    void onViewEvent(int eventId, int position, View view) {
        if (eventId == BaseViewHolder.EVENT_CHECK_TOGGLED && hasStableIds()) {
            long id = getItemId(position);
            if (!checkedItemIds.remove(id)) {
                checkedItemIds.add(id);
            }
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(checkedItemIds.contains(id));
            }
        }
        if (viewEventListener != null) {
            viewEventListener.onViewEvent(eventId, position, view);
        }
    }
}
