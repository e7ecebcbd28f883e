package com.welviro.oetouch.ui.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.SdkSettings;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets up the toolbar's search item for the list a page shows. A submitted query first goes to
 * the activity (OETActivity.onSearchSubmitted); when nobody there takes it, a product search is
 * sent to ProductSearchActivity with the page's search context.
 */
public class SearchHelper implements SearchView.OnQueryTextListener {

    public enum ListSection {
        None,
        Products,
        Orders
    }

    private static final int MAX_RECENT = 10;

    private final AppCompatActivity activity;
    private MenuItem searchItem;
    private SearchView searchView;
    private ActionBundleProvider bundleProvider;

    public SearchHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Forgets the search item of the previous menu.
     */
    public void reset() {
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        searchItem = null;
        searchView = null;
        bundleProvider = null;
    }

    /**
     * A page without a search section gets no search item.
     */
    public void setupSearchItem(MenuItem item, ListSection section, ActionBundleProvider provider) {
        if (section == null || section == ListSection.None) {
            item.setVisible(false);
            return;
        }

        searchItem = item;
        bundleProvider = provider;
        searchView = (SearchView) item.getActionView();
        if (searchView == null) {
            return;
        }

        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // Product searches go to ProductSearchActivity; the order suggestions come back to the
            // activity itself (MainActivity is the orders' searchable).
            ComponentName searchable = section == ListSection.Products
                    ? new ComponentName(activity, ProductSearchActivity.class) : activity.getComponentName();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(searchable));
        }
        // The suggestions (scan, advanced search) start from the page's criteria too.
        searchView.setAppSearchData(provider != null ? provider.toBundle() : null);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        boolean handled = activity instanceof OETActivity && ((OETActivity) activity).onSearchSubmitted(query);
        if (handled) {
            if (searchItem != null) {
                searchItem.collapseActionView();
            }
        } else if (searchView != null) {
            searchView.setAppSearchData(bundleProvider != null ? bundleProvider.toBundle() : null);
        }
        return handled;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Keeps the last searches of a section, newest first and without repeats. Blank queries are
     * not kept.
     */
    public static void saveRecentSearch(ListSection section, String query) {
        if (StringUtils.isNullOrEmpty(query) || query.trim().isEmpty()) {
            return;
        }
        String key = "com.welviro.oetouch:RecentSearches." + section.name();
        SdkSettings store = NovoSdk.getSessionStore();
        String saved = store.getString(key);

        List<String> recent = new ArrayList<>();
        recent.add(query.trim());
        if (saved != null) {
            for (String previous : Arrays.asList(saved.split("\n"))) {
                if (recent.size() < MAX_RECENT && !previous.isEmpty() && !recent.contains(previous)) {
                    recent.add(previous);
                }
            }
        }
        store.putString(key, StringUtils.makeString(recent, "\n"));
    }
}
