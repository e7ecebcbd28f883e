package com.welviro.oetouch.ui.search;

import android.os.Bundle;

/**
 * Supplies the search context a toolbar search carries along (the SearchManager.APP_DATA bundle).
 * It is asked when the search is submitted, so the bundle holds the criteria of that moment.
 */
public interface ActionBundleProvider {
    Bundle toBundle();
}
