/*
 * Creates a loader that fetches the custom help pages as a list of strings. HtmlPagesList is the
 * response body, and it exposes its pages through ItemsProvider so that the generic list request
 * can take the items from it.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.sdk.model.ItemsProvider;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ObjectListRequest;

import java.util.List;

public class HelpManager {

    public static Loader<List<String>> createHelpPagesLoader(Context context) {
        ObjectListRequest<String, HtmlPagesList> request = ObjectListRequest.GET("/oetouch/customhelppages", String.class, HtmlPagesList.class);
        return NovoLoader.loaderFor(context, request);
    }

    public static class HtmlPagesList implements ItemsProvider<String> {
        private List<String> pages;

        public List<String> getPages() {
            return pages;
        }

        public void setPages(List<String> pages) {
            this.pages = pages;
        }

        /**
         * Returns the same list as getPages, which is null when the response has no pages.
         */
        @Override
        public List<String> getItems() {
            return pages;
        }
    }
}
