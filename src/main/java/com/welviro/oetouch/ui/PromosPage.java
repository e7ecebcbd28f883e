/*
 * Lists the promotions loaded by a loader and opens a product search for the one tapped.
 * onCreateView builds the list and hands the adapter to the content host, which can show loading,
 * empty, error or content states. onActivityCreated then starts loader 0, and the loader callbacks
 * switch between those states. Rows are filled by bind, and a tap passes the promo's id and name
 * to a new ProductSearchPage pushed on the navigator.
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

import com.welviro.oetouch.managers.PromoManager;
import com.welviro.oetouch.model.Promo;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * The promotions running for the customer. Tapping one searches its products.
 */
public class PromosPage extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Promo>>,
        AdapterView.OnItemClickListener, SimpleListAdapter.ViewBinder<Promo> {

    @UIOutlet(R.id.list_view)
    private ListView listView;

    private SimpleListAdapter<Promo> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_promos, R.id.content_host);
        // A two-line platform row with this fragment as the binder: text1 holds the name and text2
        // the description.
        adapter = new SimpleListAdapter<>(getActivity(), android.R.layout.simple_list_item_2, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ContentHost host = getContentHost();
        host.setEmptyCaption(R.string.no_promos_found);
        host.setErrorCaption(R.string.msg_promos_error);
        host.setContentSource(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateLoader calls getContentHost().showLoading(), so the loader must start only after
        // onCreateView has set up the host; 0 is the only loader id this page uses.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        bar.setTitleResId(R.string.title_promos);
    }

    @Override
    public void bind(View view, Promo promo, boolean isBusy) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(promo.getName());
        TextView descriptionView = (TextView) view.findViewById(android.R.id.text2);
        descriptionView.setText(promo.getDescription());
        // A null or empty description hides text2, so the row shows the name alone.
        descriptionView.setVisibility(StringUtils.isNullOrEmpty(promo.getDescription()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Promo promo = (Promo) parent.getItemAtPosition(position);
        if (promo != null) {
            ProductSearchPage.SearchInfo searchInfo = new ProductSearchPage.SearchInfo();
            // Only the promo's id and name go on to the search page, through its SearchInfo.
            searchInfo.setSearchPromo(promo.getId());
            searchInfo.setSearchPromoName(promo.getName());

            ProductSearchPage page = new ProductSearchPage();
            page.setSearchInfo(searchInfo);
            getNavigator().pushFromCurrent(page);
        }
    }

    @NonNull
    @Override
    public Loader<List<Promo>> onCreateLoader(int id, Bundle args) {
        getContentHost().showLoading();
        return PromoManager.createPromosLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Promo>> loader, List<Promo> data) {
        // A failed load leaves the adapter's previous items untouched and switches the host to its
        // error caption.
        if (NovoLoader.loadSucceeded(loader)) {
            adapter.setItems(data);
            getContentHost().showContent();
        } else {
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Promo>> loader) {
        getContentHost().showContent();
        // The cast picks the list overload of setItems when passing null.
        adapter.setItems((List<Promo>) null);
    }
}
