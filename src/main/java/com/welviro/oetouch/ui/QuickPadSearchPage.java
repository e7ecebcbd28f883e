/*
 * Lists product search results handed over through setSearchState, fetches more pages through a
 * TaskManager task, and adds the tapped product to ProductCart before going back. SearchInfo holds
 * the search text and every page loaded so far. It goes into the saved state as a parcelable and
 * is restored in onCreate, so createAdapter can refill the list without a new query. Each new page
 * starts from the paging info of the stored results, and showResults puts the earlier products in
 * front of the new ones.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.ProductCart;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.ProductViewHolder;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.PagedAdapter;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class QuickPadSearchPage extends BaseFragment implements AdapterView.OnItemClickListener,
    TaskManager.TaskManagerCallbacks, PagedAdapter.LoadMoreListener
{
    @UIOutlet(R.id.search_text_label)
    private TextView searchTextLabel;
    @UIOutlet(R.id.search_count_label)
    private TextView searchCountLabel;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private PagedAdapter<Product> adapter;
    private int itemSizePx;

    /**
     * Null when the page is opened without setSearchState and nothing was restored;
     * startSearchTask then starts nothing.
     */
    private SearchInfo searchInfo;


    public void setSearchState(String searchText, Product.ProductList searchResults)
    {
        searchInfo = new SearchInfo();
        searchInfo.searchText = searchText;
        searchInfo.searchResults = searchResults;
    }


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        if (savedState != null)
        {
            searchInfo = savedState.getParcelable("search_info");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        final View view = createContentView(inflater, container,
            R.layout.page_search, R.id.content_host);

        itemSizePx = UIUtils.dpToPixels(48, getActivity());

        searchTextLabel.setText(R.string.title_sel_product);

        // The adapter is filled from searchInfo as soon as it is made, so it must come after
        // onCreate has restored that state.
        adapter = createAdapter();
        adapter.attachTo(listView);

        listView.setOnItemClickListener(this);

        ContentHost host = getContentHost();
        host.setEmptyCaption(R.string.no_products_found);
        host.setErrorCaption(R.string.title_prod_search_error);
        host.setContentSource(adapter);

        // Must follow createAdapter because the count comes from adapter.applyFilter.
        updateResultCount();

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (searchInfo != null)
            outState.putParcelable("search_info", searchInfo);
    }


    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);

        TaskManager tm = getTaskManager();
        // Registers this page so onTaskFinished receives the results of tasks started by
        // startSearchTask.
        tm.initManagerCallbacks(this);
    }


    @Override
    protected void configureToolbar(ActionBarState toolbarState)
    {
        toolbarState.setTitleResId(R.string.title_quickpad);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (id == -1)
            return;

        Product product = (Product) parent.getItemAtPosition(position);
        // The product is added to the cart before the page closes, so the count read below already
        // includes it.
        ProductCart.addItem(product);

        com.welviro.oetouch.ui.navigation.NavigationController nav = getNavigator();
        nav.goBack();

        // Notify the user of the item add.
        int length = ProductCart.getCount();
        String message = getResources().getQuantityString(R.plurals.toast_qp_items_added,
            length, length);
        showToast(message, false);
    }


    @Override
    public void onLoadMore()
    {
        startSearchTask();
    }


    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result)
    {
        // Only the product list task is handled; other task ids are ignored.
        if (taskId == ProductListTaskId)
        {
            handleTaskResult(result);
        }
    }


    private void handleTaskResult(NovoTaskResult result)
    {
        if (result.succeeded())
        {
            getContentHost()
                .showContent();

            // The task value is taken as a ProductList, the type createProductListTask is expected
            // to return.
            Product.ProductList products = (Product.ProductList) result.getValue();
            showResults(products);
        }
        else
        {
            getContentHost()
                .showError();
        }
    }


    private PagedAdapter<Product> createAdapter()
    {
        PagedAdapter<Product> adapter = new PagedAdapter<Product>(
            getActivity(),
            R.layout.list_item_product,
            this,
            new SimpleListAdapter.ViewBinder<Product>()
            {
                @Override
                public void bind(View itemView, Product product, boolean isSelected)
                {
                    ProductViewHolder vh = (ProductViewHolder) itemView.getTag();

                    if (vh == null)
                    {
                        vh = new ProductViewHolder(itemView, getImageLoader(),
                            itemSizePx);

                        vh.setAddToCartVisible(false);
                        itemView.setTag(vh);
                    }

                    vh.bindProduct(product);
                }
            }
        );

        // If we already have search results, add them to the adapter.
        if (searchInfo != null && searchInfo.searchResults != null)
        {
            Product.ProductList searchResults = searchInfo.searchResults;
            adapter.setItemsWithPaging(searchResults.getProducts(), searchResults.getPagingInfo());
        }

        return adapter;
    }


    private void showResults(Product.ProductList searchResults)
    {
        // A null result leaves the stored results and the list as they were.
        if (searchResults == null)
            return;

        if (searchInfo == null)
            searchInfo = new SearchInfo();

        // Prepend the previously loaded products to the newly loaded ones.
        if (searchInfo.searchResults != null)
        {
            List<Product> prevProducts = searchInfo.searchResults.getProducts();

            if (CollectionUtils.hasItems(prevProducts))
            {
                List<Product> newProducts = searchResults.getProducts();

                if (CollectionUtils.hasItems(newProducts))
                {
                    // The new page's list is changed in place; with 20 earlier and 20 new products
                    // it holds 40, earlier ones first. The merge runs only when both lists have
                    // items; otherwise the new result is kept as it came.
                    newProducts.addAll(0, prevProducts);
                }
            }
        }

        // Storing the merged result lets the next startSearchTask continue from its paging info
        // and lets the saved state hold every loaded product.
        searchInfo.searchResults = searchResults;

        adapter.setItemsWithPaging(searchResults.getProducts(), searchResults.getPagingInfo());
        updateResultCount();
    }


    private void updateResultCount()
    {
        // The count shown is what applyFilter returns; zero selects the no-products text and hides
        // the label.
        int resultCount = adapter.applyFilter();
        String countText = UIUtils.getQuantityString(getResources(),
            R.plurals.products_found, R.string.no_products_found, resultCount, resultCount);
        searchCountLabel.setText(countText);
        searchCountLabel.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
    }


    private static final int ProductListTaskId = 1;


    private void startSearchTask()
    {
        // Without searchInfo there is no search text to query, so no task is started.
        if (searchInfo == null)
            return;

        // If we already have search results, continue loading from the existing paging data.

        PagingInfo paging = (searchInfo.searchResults != null)
            ? searchInfo.searchResults.getPagingInfo()
            : null;

        // Start the query, which will come back asynchronously to this fragment.
        TaskManager tm = getTaskManager();

        final ProductManager.SortOrder sortOrder = ProductManager.SortOrder.Description;

        // Paging is null when nothing is stored yet, so the task starts without earlier paging
        // data; its result comes back through onTaskFinished under ProductListTaskId.
        tm.startTask(ProductManager.createProductListTask(searchInfo.searchText,
            null, sortOrder, paging), ProductListTaskId);
    }


    /**
     * Carries the search text and accumulated results across recreation as a Parcelable built on
     * JsonParcelable.
     */
    public static class SearchInfo extends JsonParcelable
    {
        /**
         * The static CREATOR is what Parcelable needs to rebuild the object, and JsonIgnore keeps
         * it out of the JSON form.
         */
        @JsonIgnore
        public static final Parcelable.Creator<SearchInfo> CREATOR = createCreator(SearchInfo.class);

        private String searchText;
        private Product.ProductList searchResults;


        public String getSearchText()
        {
            return searchText;
        }

        public void setSearchText(String value)
        {
            searchText = value;
        }


        public Product.ProductList getSearchResults()
        {
            return searchResults;
        }

        public void setSearchResults(Product.ProductList results)
        {
            searchResults = results;
        }
    }
}
