package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIUtils;

/**
 * The lower layer of every page: it inflates the page's layout, binds its @UIOutlet fields, finds
 * the content host that shows loading, empty and error states, and owns the page's image loader.
 * Pages contribute toolbar menus, so each one reports an options menu.
 */
public class BaseListFragment extends com.welviro.sdk.base.BaseFragment {

    private ContentHost contentHost;
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * A page without a content host.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId) {
        return createContentView(inflater, container, layoutId, 0);
    }

    /**
     * Inflates the layout, binds the outlets and keeps the view with contentHostId as the content
     * host (none when that view is missing or is no ContentHost).
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutId, @IdRes int contentHostId) {
        View view = inflater.inflate(layoutId, container, false);
        UIUtils.connectUIOutlets(view, this);

        View host = contentHostId != 0 ? view.findViewById(contentHostId) : null;
        contentHost = host instanceof ContentHost ? (ContentHost) host : null;
        return view;
    }

    public ContentHost getContentHost() {
        return contentHost;
    }

    protected ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getActivity());
        }
        return imageLoader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentHost = null;
    }
}
