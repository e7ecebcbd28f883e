package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.DrillManager;
import com.welviro.oetouch.model.Drill;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * The drill list section provides user interface for displaying available drill
 * category choices and allows the user to make selections for drill down into
 * a list of products produced by that drill.
 */
public class DrillListFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<List<Drill>>, android.widget.AdapterView.OnItemClickListener
{
    @UIOutlet(R.id.title_view)
    private TextView titleView;

    @UIOutlet(R.id.list_view)
    private ListView listView;

    /**
     * Null means the top-level categories are shown. Otherwise this fragment lists the sub-drills
     * of this drill and uses its description as the title.
     */
    private Drill parentDrill;
    private ArrayAdapter<Drill> adapter;

    public void setParentDrill(Drill parentDrill)
    {
        this.parentDrill = parentDrill;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If we were launched to show sub-drills, make sure we get that option
        // restored when the activity restarts.
        if (savedInstanceState != null)
        {
            // A restored value replaces whatever setParentDrill set. The key matches
            // onSaveInstanceState.
            parentDrill = savedInstanceState.getParcelable("parent_drill");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Request the standard "simple titled list" layout wrapped in a content host manager
        View view = createContentView(inflater, container, R.layout.simple_titled_list, R.id.content_host);

        // Tell the content manager which empty and error views the host should display in the list.
        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_products_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setErrorCaption(R.string.title_prod_search_error);

        // Set up the list view.
        if (parentDrill == null)
        {
            // Without a parent drill, show a generic title.
            titleView.setText(R.string.section_select_category);
        }
        else
        {
            // Use the parent drill's description as the title.
            String title = parentDrill.getDescription();
            titleView.setText(title);
        }

        adapter = new ArrayAdapter<Drill>(getActivity(), R.layout.simple_list_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        contentHost.setContentSource(adapter);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If we were launched to show sub-drills, persist that option.
        if (parentDrill != null)
        {
            outState.putParcelable("parent_drill", parentDrill);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Start the loader that queries the drills in the background.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState state)
    {
        state.setTitleResId(R.string.title_shop);
        state.setThemeId(R.menu.standard);
        state.setMode(SearchHelper.ListSection.Products);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Get the drill associated with the tapped row.  If the drill has
        // sub-drills, then open a new drill selection view with sub-drills,
        // otherwise open a product search with the selected drill id.
        Drill drill = (Drill)listView.getItemAtPosition(position);
        if (drill.getSubDrillCount() > 0)
        {
            openSubDrills(drill);
        }
        else
        {
            openProductSearch(drill);
        }
    }

    @NonNull
    @Override
    public Loader<List<Drill>> onCreateLoader(int loaderId, Bundle args)
    {
        // The loading state is set when the loader is created. onLoadFinished switches it to
        // loaded or failed.
        getContentHost().showLoading();
        return DrillManager.getDrillsLoader(getActivity(), parentDrill);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Drill>> cursorLoader, List<Drill> drills)
    {
        // Failure is read from the loader, not from the list. On failure the adapter keeps its
        // earlier items.
        Exception loadError = NovoLoader.getError(cursorLoader);
        if (loadError == null)
        {
            getContentHost().showContent();
            CollectionUtils.setArrayAdapterItems(adapter, drills);
        }
        else
        {
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Drill>> cursorLoader)
    {
        getContentHost().showContent();
        listView.setAdapter(null);
    }

    private void openSubDrills(Drill drill)
    {
        // Open a new drill-level section to show the current drill's sub-drills.
        DrillListFragment section = new DrillListFragment();
        // Each deeper level is a new instance of this fragment carrying its own parent drill. Back
        // navigation therefore returns level by level.
        section.setParentDrill(drill);
        getNavigator().pushFromCurrent(section);
    }

    private void openProductSearch(Drill drill)
    {
        // Open the product search section to list products produced by the selected drill.
        ProductSearchPage.SearchInfo searchInfo = new ProductSearchPage.SearchInfo();
        // Only leaf drills, those with no sub-drills, reach this point. Both the id and the
        // description are handed to the search.
        searchInfo.setSearchDrill(drill.getId());
        searchInfo.setSearchDrillName(drill.getDescription());

        ProductSearchPage section = new ProductSearchPage();
        section.setSearchInfo(searchInfo);
        getNavigator().pushFromCurrent(section);
    }
}
