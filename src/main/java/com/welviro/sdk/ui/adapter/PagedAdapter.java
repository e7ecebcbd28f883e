package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

/**
 * Simple paged list adapter that shows a loading item at the end of the list while
 * more results are available
 * @param <D> the list item data type
 */
public class PagedAdapter<D> extends SimpleListAdapter<D> {

    /**
     * Interface to implement to receive notification to load more items
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * One instance per attached list. It remembers the last scroll position, so loadMore is asked
     * only when scrolling stops with the last row visible.
     */
    private static class ScrollListener implements AbsListView.OnScrollListener {

        private int lastVisible;
        private int totalCount;

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // totalCount includes the loading row. For example, 20 items plus the loading row give
            // totalCount 21, so lastVisible must be 20.
            if (scrollState == SCROLL_STATE_IDLE && totalCount > 0 && lastVisible == (totalCount - 1)) {
                // reached the last item, check if our list wants more items
                ListAdapter adapter = listView.getAdapter();
                if (adapter != null && adapter instanceof PagedAdapter) {
                    ((PagedAdapter) adapter).loadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, first item 12 with 9 visible gives lastVisible 20.
            lastVisible = firstVisibleItem + visibleItemCount - 1;
            totalCount = totalItemCount;
        }
    }

    private LoadMoreListener loadMoreListener;

    /**
     * -1 hides the loading row; otherwise it is the source item count, and the row shows after the
     * last displayed item.
     */
    private int loadMoreIndex;
    /**
     * Set when a load is requested and cleared only when new items arrive through setItems or
     * setItemsWithPaging. This blocks repeated requests until then.
     */
    private boolean loadingMore = false;

    private PagingInfo pagingInfo;

    /**
     * Creates an adapter that inflates the given layout for list items
     * @param context the application context
     * @param layoutRes the layout resource to use as the list item's layout
     * @param loadMoreListener the load more listener for this adapter. Set to null if paging not required.
     * @param viewBinder the view binder to use to bind the list item view
     */
    public PagedAdapter(Context context, int layoutRes, LoadMoreListener loadMoreListener,
                        ViewBinder<D> viewBinder) {
        this(context, layoutRes, null, null, loadMoreListener, viewBinder);
    }

    /**
     * Creates an adapter that inflates the given layout for list items
     * @param context the application context
     * @param layoutRes the layout resource to use as the list item's layout
     * @param items the initial list of items to use
     * @param pagingInfo the paging information for the data set
     * @param loadMoreListener the load more listener for this adapter. Set to null if paging not required.
     * @param viewBinder the view binder to use to bind the list item view
     */
    public PagedAdapter(Context context, int layoutRes, List<D> items, PagingInfo pagingInfo,
                        LoadMoreListener loadMoreListener, ViewBinder<D> viewBinder) {
        super(context, layoutRes, items, viewBinder);
        this.loadMoreListener = loadMoreListener;
        // Runs after the super constructor; the caller's PagingInfo decides whether the loading
        // row shows.
        updatePaging(items, pagingInfo);
    }

    /**
     * Attach adapter to a list view and enable paging
     * @param listView the list view to attach to
     */
    public void attachTo(ListView listView) {
        if (listView != null) {
            listView.setAdapter(this);
            // Replaces any scroll listener already on the list.
            listView.setOnScrollListener(new ScrollListener());
        }
    }

    @Override
    public void setItems(List<D> items) {
        // Without paging info, the loading row is hidden and no more loads are requested.
        updatePaging(items, null);
        super.setItems(items);
    }

    /**
     * Sets paged data items
     * @param items the items
     * @param pagingInfo the paging information
     */
    public void setItemsWithPaging(List<D> items, PagingInfo pagingInfo) {
        // Paging must be updated before super.setItems, whose refresh makes the list read getCount
        // with the new loadMoreIndex.
        updatePaging(items, pagingInfo);
        super.setItems(items);
    }

    /**
     * For example, with 20 of 57 items loaded, this returns 57 from the paging info.
     */
    public int getTotalItems() {
        // total from the paging information if present, otherwise the number of source items
        return pagingInfo != null ? pagingInfo.getTotalItems() : items == null ? 0 : items.size();
    }

    @Override
    public int getCount() {
        int count = super.getCount();

        // For example, 20 items with more results give loadMoreIndex 20 and a count of 21.
        if (loadMoreIndex >= 0) {
            // show one extra item (such as a 'load more' button at the bottom of a list view)
            count++;
        }

        return count;
    }

    /**
     * A separate type keeps the list from handing a loading row to a normal item's binder, or the
     * reverse.
     */
    @Override
    public int getViewTypeCount() {
        // add additional view type for pagination buttons/spinners
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int i) {
        final int viewType;
        if (isLoadingRow(i)) {
            // this is a loading view
            viewType = 1;
        } else {
            // delegate to normal view type
            viewType = super.getItemViewType(i);
        }

        return viewType;
    }

    @Override
    public D getItem(int i) {
        // The loading row has no data item and an id of -1.
        return isLoadingRow(i) ? null : super.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return isLoadingRow(i) ? -1 : super.getItemId(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (isLoadingRow(i)) {
            view = createLoadingView(i, view, viewGroup);
        } else {
            view = super.getView(i, view, viewGroup);
        }

        return view;
    }

    /**
     * Built in code without a layout resource. A reused view here is always an earlier loading
     * row, because its view type differs from normal rows.
     */
    private View createLoadingView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            layout.addView(progressBar);
            view = layout;
        }

        return view;
    }

    private boolean isLoadingRow(int i) {
        return loadMoreIndex >= 0 && i == super.getCount();
    }

    private void updatePaging(List<D> items, PagingInfo pagingInfo) {
        this.pagingInfo = pagingInfo;
        this.loadingMore = false;
        this.loadMoreIndex = -1; // not visible

        // There is no loading row for an empty page or without paging info, even if more results
        // are reported.
        if (this.pagingInfo != null && CollectionUtils.hasItems(items)) {
            // The loading row goes at the end, after the source items.
            if (this.pagingInfo.areMoreResults()) {
                // can show a 'load more' button. Set index of this item to end of list
                loadMoreIndex = items.size();
            }
        }
    }

    private void loadMore() {
        // Ignored while a request is pending, when no loading row is shown, or when there is no
        // listener.
        if (loadMoreIndex >= 0 && !loadingMore && loadMoreListener != null) {
            loadingMore = true;
            loadMoreListener.onLoadMore();
        }
    }
}
