package com.welviro.oetouch.ui.navigation;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;

import com.welviro.oetouch.ui.BaseFragment;

/**
 * One entry of the drawer and of the home list. The setters return this, so an item is built in
 * one chain. Items without a page class (Home, Logout) are handled by NavigationController itself.
 */
public class HomeItem {
    @IdRes private int id;
    private PageId pageId;
    @StringRes private int titleRes;
    @StringRes private int descriptionRes;
    @DrawableRes private int iconRes;
    @ColorRes private int colorRes;
    private boolean showInDrawer;
    private boolean showOnHome;
    private boolean requiresLogin;
    private Class<? extends BaseFragment> pageClass;

    public HomeItem setId(@IdRes int id) {
        this.id = id;
        return this;
    }

    /**
     * The drawer menu item id this entry belongs to.
     */
    @IdRes
    public int getId() {
        return id;
    }

    public HomeItem setPageId(PageId pageId) {
        this.pageId = pageId;
        return this;
    }

    public PageId getPageId() {
        return pageId;
    }

    public HomeItem setTitleRes(@StringRes int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    @StringRes
    public int getTitle() {
        return titleRes;
    }

    public HomeItem setDescriptionRes(@StringRes int descriptionRes) {
        this.descriptionRes = descriptionRes;
        return this;
    }

    /**
     * The description shown under the title on the home list; 0 when the item has none.
     */
    @StringRes
    public int getSubtitle() {
        return descriptionRes;
    }

    public HomeItem setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    public HomeItem setColorRes(@ColorRes int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    /**
     * The colour the icon is tinted with.
     */
    @ColorRes
    public int getTintColor() {
        return colorRes;
    }

    public HomeItem setShowInDrawer(boolean showInDrawer) {
        this.showInDrawer = showInDrawer;
        return this;
    }

    public boolean isShownInDrawer() {
        return showInDrawer;
    }

    public HomeItem setShowOnHome(boolean showOnHome) {
        this.showOnHome = showOnHome;
        return this;
    }

    public boolean isShownOnHome() {
        return showOnHome;
    }

    public HomeItem setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
        return this;
    }

    public boolean isLoginRequired() {
        return requiresLogin;
    }

    public HomeItem setPageClass(Class<? extends BaseFragment> pageClass) {
        this.pageClass = pageClass;
        return this;
    }

    public Class<? extends BaseFragment> getPageClass() {
        return pageClass;
    }
}
