/*
 * Lists the products of one product group in two-line rows and opens a product's detail page on
 * tap. The group given through setGroup, or restored from saved state, supplies the id for a fresh
 * GET of the group; a successful load replaces it with the server's copy, which
 * onSaveInstanceState then keeps. Without a group id no request is made. The content host switches
 * between loading, the list, an empty caption and an error.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * The products saved in one product group, as the server has them now. Tapping one opens its
 * detail page.
 */
public class GroupProductsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ProductGroup>,
        AdapterView.OnItemClickListener, SimpleListAdapter.ViewBinder<ProductGroupItem> {

    @UIOutlet(R.id.list_view)
    private ListView listView;

    /**
     * Null until setGroup or a restore, and replaced by each successful load.
     */
    private ProductGroup group;
    private SimpleListAdapter<ProductGroupItem> adapter;

    public void setGroup(ProductGroup group) {
        this.group = group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            group = savedInstanceState.getParcelable("group");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The latest loaded copy is saved, so after recreation the toolbar shows its name from the
        // start.
        outState.putParcelable("group", group);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_group_products, R.id.content_host);
        adapter = new SimpleListAdapter<>(getActivity(), android.R.layout.simple_list_item_2, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ContentHost host = getContentHost();
        host.setEmptyCaption(R.string.no_products_in_grp);
        host.setErrorCaption(R.string.msg_group_products_error);
        // The adapter is given to the host as its content source, which the empty caption above
        // goes with.
        host.setContentSource(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists after recreation, so the group is not
        // requested again then.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        // The generic groups title is used when the group or its name is missing.
        if (group != null && !StringUtils.isNullOrEmpty(group.getName())) {
            bar.setTitle(group.getName());
        } else {
            bar.setTitleResId(R.string.title_groups);
        }
    }

    @Override
    public void bind(View view, ProductGroupItem item, boolean isBusy) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDescription());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getResources().getString(
                R.string.group_item_detail, item.getQuantity(), StringUtils.emptyIfNull(item.getDefaultUom()), item.getId()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductGroupItem item = (ProductGroupItem) parent.getItemAtPosition(position);
        if (item != null) {
            ProductDetailPage page = new ProductDetailPage();
            // Only the product id is passed, with null cart-line info, unlike when a cart line
            // opens the page.
            page.setProductInfo(item.getId(), null, null);
            page.setOrigin(ProductDetailPage.PageOrigin.Group);
            getNavigator().pushFromCurrent(page);
        }
    }

    /**
     * The group is read again, so products added since the list was loaded are shown.
     */
    @NonNull
    @Override
    public Loader<ProductGroup> onCreateLoader(int id, Bundle args) {
        // With no group or no id there is nothing to request, so NovoLoader's null loader is
        // returned and no loading state is shown.
        if (group == null || StringUtils.isNullOrEmpty(group.getId())) {
            return NovoLoader.nullLoader(getContext());
        }
        getContentHost().showLoading();
        // For a group with id 42 the request is GET /commerce/groups/42, with the signed-in
        // customer id as the cn parameter.
        ObjectRequest<ProductGroup> request = ObjectRequest.GET("/commerce/groups", ProductGroup.class)
                .appendPathComponent(group.getId())
                .addQueryParam("cn", UserSessionManager.getCustomerId());
        return NovoLoader.loaderFor(getContext(), request);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ProductGroup> loader, ProductGroup data) {
        // A failed load and a null result both show the error state; the adapter keeps whatever
        // items it had.
        if (NovoLoader.loadSucceeded(loader) && data != null) {
            group = data;
            adapter.setItems(data.getItems());
            getContentHost().showContent();
        } else {
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ProductGroup> loader) {
        // The host is put back into content mode while the items are cleared, so the loading state
        // does not stay up.
        getContentHost().showContent();
        adapter.setItems((List<ProductGroupItem>) null);
    }
}
