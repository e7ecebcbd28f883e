/*
 * Runs a paged product search on the text the user types and returns the tapped product to an open
 * OrderSearchFragment2. The query comes from the input field when the loader is created. The
 * searchText field only seeds that field on first creation and is kept in saved state. Results go
 * into a PagedAdapter, which calls onLoadMore to fetch further pages from the same loader. Nothing
 * is searched on first display until the keyboard's search action fires.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.ProductViewHolder;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.PagedAdapter;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class OrderProductSearchPage extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Product>>,
    AdapterView.OnItemClickListener, TextView.OnEditorActionListener, PagedAdapter.LoadMoreListener
{
    @UIOutlet(R.id.search_text_input)
    private EditText searchTextInput;
    @UIOutlet(R.id.list_view)
    private ListView resultList;

    private PagedAdapter<Product> adapter;
    private int itemSizePx;

    /**
     * Set through setSearchText before the page is shown and copied into the input only when there
     * is no saved state.
     */
    private String searchText;


    public void setSearchText(String value)
    {
        searchText = value;
    }


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        if (savedState != null)
        {
            searchText = savedState.getString("search_text");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (searchText != null)
            outState.putString("search_text", searchText);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedState)
    {
        final View view = createContentView(inflater, container,
            R.layout.page_order_search_adv_prd_sel, R.id.content_host);

        adapter = createAdapter();
        adapter.attachTo(resultList);
        resultList.setOnItemClickListener(this);

        ContentHost host = getContentHost();
        host.setContentSource(adapter);

        // A 48dp size in pixels, passed to every ProductViewHolder the binder creates.
        itemSizePx = UIUtils.dpToPixels(48, getActivity());

        searchTextInput.setOnEditorActionListener(this);
        UIUtils.requestFocus(searchTextInput, getContext());

        // On recreation the EditText restores its own text, so setting it here only on first
        // creation keeps any restored typing from being overwritten.
        if (savedState == null)
            searchTextInput.setText(searchText);

        KeyboardUtils.showKeyboard(getContext(), searchTextInput);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);

        // Only a recreated page reconnects to its loader here; a new page waits for the search
        // action, and if no search ran before, onCreateLoader sees an empty field and returns an
        // empty loader.
        if (savedState != null)
        {
            LoaderManager lm = getLoaderManager();
            lm.initLoader(SEARCH_LOADER_ID, null, this);
        }
    }


    @Override
    protected void configureToolbar(ActionBarState toolbarState)
    {
        toolbarState.setTitleResId(R.string.title_order_search_adv_prd_sel);
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (UIUtils.isSearchAction(actionId, event))
        {
            UIUtils.clearFocus(searchTextInput, getActivity());

            LoaderManager lm = getLoaderManager();
            // Destroying before init forces a new loader, so the current input text is searched
            // instead of returning the previous results.
            lm.destroyLoader(SEARCH_LOADER_ID);
            lm.initLoader(SEARCH_LOADER_ID, null, this);

            return true;
        }

        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows with id -1 are skipped; only other rows are read and cast as a Product.
        if (id != -1)
        {
            UIUtils.clearFocus(searchTextInput, getActivity());

            Product product = (Product) parent.getItemAtPosition(position);
            openProduct(product);
        }
    }


    @Override
    public void onLoadMore()
    {
        loadMore();
    }


    @NonNull
    @Override
    public Loader<List<Product>> onCreateLoader(int id, Bundle args)
    {
        // The query is read from the field, so whatever is typed when the loader is made is what
        // gets searched.
        String searchText = searchTextInput.getText().toString();
        Loader<List<Product>> loader;

        if (!StringUtils.isNullOrEmpty(searchText))
        {
            loader = ProductManager.productListLoader(getActivity(),
                searchText, null, null, ProductManager.SortOrder.Description);
            // The loading view appears only for a real search; an empty input gets an empty loader
            // without it.
            getContentHost().showLoading();
        }
        else
        {
            // Return an empty loader if we have no input.
            loader = NovoLoader.emptyListLoader(getContext());
        }

        return loader;
    }


    @Override
    public void onLoadFinished(@NonNull Loader<List<Product>> loader,
        List<Product> products)
    {
        if (NovoLoader.getError(loader) == null)
        {
            // The loader's paging info goes to the adapter with the items so it can decide whether
            // to ask for more through onLoadMore.
            adapter.setItemsWithPaging(products, NovoLoader.getPagingInfo(loader));
            getContentHost().showContent();
        }
        else
        {
            getContentHost().showError();
        }
    }


    @Override
    public void onLoaderReset(@NonNull Loader<List<Product>> loader)
    {
        getContentHost().showContent();
        adapter.setItems((List<Product>) null);
    }


    private static final int SEARCH_LOADER_ID = 0;


    private PagedAdapter<Product> createAdapter()
    {
        return new PagedAdapter<>(
            getActivity(),
            R.layout.list_item_product,
            this,
            new SimpleListAdapter.ViewBinder<Product>()
            {
                @Override
                public void bind(View itemView, Product product, boolean isSelected)
                {
                    // The holder is cached in the row's tag, so each recycled view builds it once,
                    // with the add-to-cart control hidden, and later binds only swap the product.
                    ProductViewHolder vh = (ProductViewHolder) itemView.getTag();

                    if (vh == null)
                    {
                        vh = new ProductViewHolder(
                            itemView, getImageLoader(), itemSizePx);

                        vh.setAddToCartVisible(false);
                        itemView.setTag(vh);
                    }

                    vh.bindProduct(product);
                }
            }
        );
    }


    private void loadMore()
    {
        Loader<List<Product>> loader = getLoaderManager().getLoader(SEARCH_LOADER_ID);

        // getLoader returns null when no search has started, and then a load-more request does
        // nothing.
        if (loader != null)
            NovoLoader.loadMoreResults(loader);
    }


    /**
     * Passes the selected product to the first open order search page.
     */
    private void openProduct(Product product)
    {
        if (product == null)
            return;

        com.welviro.oetouch.ui.navigation.NavigationController nav = getNavigator();
        FragmentManager fragmentManager = getFragmentManager();
        // The page is closed first, and the pop run at once so that the form is back in the
        // fragment list. Only the first OrderSearchFragment2 in that list receives the product.
        nav.goBack();
        fragmentManager.executePendingTransactions();

        List<Fragment> frags = fragmentManager.getFragments();

        // If no OrderSearchFragment2 is in the list, the product is dropped even though this page
        // has already closed.
        for (Fragment frag : frags)
        {
            if (frag instanceof OrderSearchFragment2)
            {
                OrderSearchFragment2 osf = (OrderSearchFragment2) frag;
                osf.applyProduct(product);
                break;
            }
        }
    }
}
