/*
 * Contract for navigation entries: the menu resource, updateMenu to rebuild entries and row
 * visibility, lookups by page or menu id that return null when absent, and the home-screen
 * entries.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;

import java.util.List;

/**
 * Interface representing a registry of view architecture items
 */
public interface PageRegistry {
    @MenuRes
    int getMenuResId();
    void updateMenu(Menu menu);

    @Nullable
    HomeItem findItemByPage(PageId page);

    @Nullable
    HomeItem findItemById(@IdRes int id);

    @NonNull
    List<HomeItem> getVisibleItems();
}
