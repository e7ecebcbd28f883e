/*
 * Fetches a named help page from the server as raw HTML through a loader and shows it in a web
 * view, while the content host switches between the loading, content and error states. The page
 * name has to be set with setPage before onActivityCreated starts the loader, and it is kept
 * across recreation through the saved state. An empty name creates the null loader, so nothing is
 * fetched.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.util.StreamUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.InputStream;

/**
 * Shows one of the help pages the server holds, by its name (for example "FAQ.html"). The title
 * is the name without its extension.
 */
public class HtmlPageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String> {

    @UIOutlet(R.id.web_view)
    private WebView webView;

    private String page;

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // setPage is not called again on a recreated fragment, so the name comes back from the
            // saved state.
            page = savedInstanceState.getString("page_name");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page_name", page);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getContentHost is used here without a null check, so page_html must hold a ContentHost
        // with the id content_host.
        View view = createContentView(inflater, container, R.layout.page_html, R.id.content_host);
        getContentHost().setErrorCaption(R.string.msg_help_page_error);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, initLoader reconnects to the existing loader with id 0 instead of
        // starting a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        String title = StringUtils.emptyIfNull(page);
        // For example, "FAQ.html" gives "FAQ" and "a.b.html" gives "a.b". A name like ".hidden"
        // has its dot at index 0, so it is kept whole.
        int extIndex = title.lastIndexOf('.');
        bar.setTitle(extIndex > 0 ? title.substring(0, extIndex) : title);
    }

    @NonNull
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        if (StringUtils.isNullOrEmpty(page)) {
            // With no name there is nothing to fetch, and the loading state is never shown.
            return NovoLoader.nullLoader(getContext());
        }
        getContentHost().showLoading();
        ObjectRequest<String> request = new ObjectRequest<>(ObjectRequest.HttpMethod.GET, "/oetouch/customhelppages",
                new RestResultType.Mapping<String>() {
                    // The page is HTML, not JSON: no JSON Accept header or Content-Type check,
                    // and whatever body comes back is read as the page.
                    @Override
                    public boolean expectsEmptyResponse() {
                        return true;
                    }

                    @Override
                    public String map(ObjectMapper mapper, InputStream stream) throws Exception {
                        return StreamUtils.readAsString(stream);
                    }
                });
        // The name is added after the help pages path, for example /oetouch/customhelppages plus
        // FAQ.html.
        request.appendPathComponent(page);
        return NovoLoader.loaderFor(getContext(), request);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<String> loader, String html) {
        if (NovoLoader.loadSucceeded(loader) && html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            getContentHost().showContent();
        } else {
            // A failed load or a null body shows the caption that onCreateView set.
            getContentHost().showError();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<String> loader) {
        getContentHost().showContent();
    }
}
