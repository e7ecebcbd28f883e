/*
 * Builds the navigation entries from the main navigation menu resource. updateMenu walks the
 * inflated menu and turns each recognised row id into a HomeItem through createItemForId and one
 * factory method per entry. It hides rows that have no factory and rows whose item is not shown in
 * the drawer. The resulting list backs findItemByPage, findItemById and getVisibleItems, so those
 * find nothing until updateMenu has run. The promos, approval, login and logout entries read the
 * user session when they are built, so their visibility stays as it was at the last updateMenu
 * call.
 */
package com.welviro.oetouch.ui.navigation;

import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.AccountFragment;
import com.welviro.oetouch.ui.ApprovalListFragment;
import com.welviro.oetouch.ui.BranchListFragment;
import com.welviro.oetouch.ui.CartPage;
import com.welviro.oetouch.ui.DrillListFragment;
import com.welviro.oetouch.ui.GroupListFragment;
import com.welviro.oetouch.ui.HelpFragment;
import com.welviro.oetouch.ui.PhotoHistoryFragment;
import com.welviro.oetouch.ui.PromosPage;
import com.welviro.oetouch.ui.QuickPadPage;
import com.welviro.oetouch.ui.ReorderPadPage;
import com.welviro.oetouch.ui.SettingsFragment;
import com.welviro.oetouch.ui.VideoListFragment;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * PageRegistry implementation that returns the default application drawer items
 */
public class DrawerPageRegistry implements PageRegistry {

    /**
     * Rebuilt in menu order on each updateMenu call. Lookups scan it linearly and return the first
     * match.
     */
    private List<HomeItem> items;

    public DrawerPageRegistry() {
        this.items = new ArrayList<>();
    }

    @Override
    @MenuRes
    public int getMenuResId() {
        return R.menu.main_navigation;
    }

    @Override
    public void updateMenu(Menu menu) {
        // Clearing first means a repeat call replaces the entries instead of appending duplicates.
        // It also picks up session changes that affect promos, approval, login and logout.
        items.clear();

        int itemCount = menu.size();
        for (int i = 0; i < itemCount; i++) {
            MenuItem menuItem = menu.getItem(i);
            // The factory is keyed on the row's own id, so each item carries the same id as the
            // menu row it came from.
            HomeItem homeResource = createItemForId(menuItem.getItemId());
            if (homeResource != null) {
                items.add(homeResource);
                // An entry can stay in the list while its drawer row is hidden. For example, login
                // is never shown in the drawer but can still appear on the home screen.
                menuItem.setVisible(homeResource.isShownInDrawer());
            } else {
                // Rows with no factory are hidden and kept out of the list, so neither lookup can
                // find them.
                menuItem.setVisible(false);
            }
        }
    }

    @Nullable
    @Override
    public HomeItem findItemByPage(PageId page) {
        // Login and account entries both use PageId.Account, so looking up Account returns
        // whichever of the two comes first in the menu.
        for (HomeItem item : items) {
            if (item.getPageId() == page) {
                return item;
            }
        }

        return null;
    }

    @Nullable
    @Override
    public HomeItem findItemById(@IdRes int id) {
        // Compares against the id set by each factory, which matches the menu row id, so a drawer
        // click's item id can be passed straight in.
        for (HomeItem item : items) {
            if (item.getId() == id) {
                return item;
            }
        }

        return null;
    }

    @NonNull
    @Override
    public List<HomeItem> getVisibleItems() {
        // Filters on the home-screen flag, not the drawer flag. This excludes the Home entry and
        // includes either login or logout depending on the session. A new list is built on each
        // call.
        List<HomeItem> visible = new ArrayList<>();
        for (HomeItem item : items) {
            if (item.isShownOnHome()) {
                visible.add(item);
            }
        }

        return visible;
    }

    /**
     * Maps a menu row id to its factory and returns null for any id not listed. It is protected so
     * a subclass can add or replace entries.
     */
    @Nullable
    protected HomeItem createItemForId(int id) {
        switch (id) {
            case R.id.drawer_home:
                return createHomeItem();
            case R.id.drawer_shop:
                return createShopItem();
            case R.id.drawer_cart:
                return createCartItem();
            case R.id.drawer_groups:
                return createGroupsItem();
            case R.id.drawer_quickpad:
                return createQuickPadItem();
            case R.id.drawer_reorderpad:
                return createReorderPadItem();
            case R.id.drawer_login:
                return createLoginItem();
            case R.id.drawer_logout:
                return createLogoutItem();
            case R.id.drawer_account:
                return createAccountItem();
            case R.id.drawer_branches:
                return createBranchesItem();
            case R.id.drawer_photos:
                return createPhotosItem();
            case R.id.drawer_videos:
                return createVideosItem();
            case R.id.drawer_help:
                return createHelpItem();
            case R.id.drawer_approval:
                return createApprovalItem();
            case R.id.drawer_settings:
                return createSettingsItem();
            case R.id.drawer_promos:
                return createPromosItem();
        }

        return null;
    }

    /**
     * Home has no page class or description; NavigationController.openPage handles PageId.Home by
     * popping back to the root instead of instantiating a page.
     */
    protected HomeItem createHomeItem() {
        return new HomeItem()
                .setId(R.id.drawer_home)
                .setPageId(PageId.Home)
                .setTitleRes(R.string.nav_home)
                .setIconRes(R.drawable.ic_home)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(false);
    }

    /**
     * Shown in both the drawer and on home, and needs no login.
     */
    protected HomeItem createShopItem() {
        return new HomeItem()
                .setId(R.id.drawer_shop)
                .setPageId(PageId.Shop)
                .setTitleRes(R.string.nav_shop)
                .setDescriptionRes(R.string.nav_shop_desc)
                .setIconRes(R.drawable.ic_shopping_bag)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(DrillListFragment.class);
    }

    protected HomeItem createCartItem() {
        return new HomeItem()
                .setId(R.id.drawer_cart)
                .setPageId(PageId.Cart)
                .setTitleRes(R.string.nav_cart)
                .setDescriptionRes(R.string.nav_cart_desc)
                .setIconRes(R.drawable.ic_shopping_cart)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(CartPage.class);
    }

    /**
     * Promos appear only when a user is in session and that user's promo flag is set. With no
     * user, canView is false and the entry stays registered but hidden everywhere.
     */
    protected HomeItem createPromosItem() {
        User currentUser = UserSessionManager.getUser();
        boolean canView = currentUser != null && currentUser.getShowPromos();

        return new HomeItem()
                .setId(R.id.drawer_promos)
                .setPageId(PageId.Promos)
                .setTitleRes(R.string.nav_promos)
                .setDescriptionRes(R.string.nav_promos_desc)
                .setIconRes(R.drawable.ic_promos)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(canView)
                .setShowOnHome(canView)
                .setPageClass(PromosPage.class);

    }

    /**
     * Needs no login, unlike the groups and reorder pad entries.
     */
    protected HomeItem createQuickPadItem() {
        return new HomeItem()
                .setId(R.id.drawer_quickpad)
                .setPageId(PageId.QuickPad)
                .setTitleRes(R.string.nav_quickpad)
                .setDescriptionRes(R.string.nav_quickpad_desc)
                .setIconRes(R.drawable.ic_quickpad)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(QuickPadPage.class);
    }

    /**
     * Marked login-required, so NavigationController starts the auth flow for a logged-out user
     * instead of opening the group list.
     */
    protected HomeItem createGroupsItem() {
        return new HomeItem()
                .setId(R.id.drawer_groups)
                .setPageId(PageId.Groups)
                .setTitleRes(R.string.nav_groups)
                .setDescriptionRes(R.string.nav_groups_desc)
                .setIconRes(R.drawable.ic_groups)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setRequiresLogin(true)
                .setPageClass(GroupListFragment.class);
    }

    /**
     * Login-required like groups, so a logged-out user is sent to authentication.
     */
    protected HomeItem createReorderPadItem() {
        return new HomeItem()
                .setId(R.id.drawer_reorderpad)
                .setPageId(PageId.ReorderPad)
                .setTitleRes(R.string.nav_reorderpad)
                .setDescriptionRes(R.string.nav_reorderpad_desc)
                .setIconRes(R.drawable.ic_note)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setRequiresLogin(true)
                .setPageClass(ReorderPadPage.class);
    }

    /**
     * Never in the drawer, and on home only while logged out. It targets the account page and is
     * login-required, so choosing it while logged out starts re-login authentication instead of
     * opening the page.
     */
    protected HomeItem createLoginItem() {
        return new HomeItem()
                .setId(R.id.drawer_login)
                .setPageId(PageId.Account)
                .setTitleRes(R.string.nav_login)
                .setDescriptionRes(R.string.nav_login_desc)
                .setIconRes(R.drawable.ic_account)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(false)
                .setShowOnHome(UserSessionManager.isLoggedOut())
                .setRequiresLogin(true)
                .setPageClass(AccountFragment.class);
    }

    /**
     * Has no page class. NavigationController handles PageId.Logout by starting authentication
     * with a forced logout, and this entry shows on home only while someone is logged in.
     */
    protected HomeItem createLogoutItem() {
        return new HomeItem()
                .setId(R.id.drawer_logout)
                .setPageId(PageId.Logout)
                .setTitleRes(R.string.nav_logout)
                .setDescriptionRes(R.string.nav_logout_des)
                .setIconRes(R.drawable.ic_lock)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(false)
                .setShowOnHome(!UserSessionManager.isLoggedOut());
    }

    /**
     * Shares PageId.Account with the login entry but is visible in the drawer and on home
     * regardless of session. It still requires login to open.
     */
    protected HomeItem createAccountItem() {
        return new HomeItem()
                .setId(R.id.drawer_account)
                .setPageId(PageId.Account)
                .setTitleRes(R.string.nav_account)
                .setDescriptionRes(R.string.nav_account_desc)
                .setIconRes(R.drawable.ic_account)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setRequiresLogin(true)
                .setPageClass(AccountFragment.class);
    }

    /**
     * Shown in both places and needs no login.
     */
    protected HomeItem createBranchesItem() {
        return new HomeItem()
                .setId(R.id.drawer_branches)
                .setPageId(PageId.Branches)
                .setTitleRes(R.string.nav_branches)
                .setDescriptionRes(R.string.nav_branches_desc)
                .setIconRes(R.drawable.ic_place)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(BranchListFragment.class);
    }

    /**
     * Shown in both places and needs no login.
     */
    protected HomeItem createPhotosItem() {
        return new HomeItem()
                .setId(R.id.drawer_photos)
                .setPageId(PageId.Photos)
                .setTitleRes(R.string.nav_photos)
                .setDescriptionRes(R.string.nav_photos_desc)
                .setIconRes(R.drawable.ic_photo_camera)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(PhotoHistoryFragment.class);
    }

    /**
     * Shown in both places and needs no login.
     */
    protected HomeItem createVideosItem() {
        return new HomeItem()
                .setId(R.id.drawer_videos)
                .setPageId(PageId.Videos)
                .setTitleRes(R.string.nav_videos)
                .setDescriptionRes(R.string.nav_videos_desc)
                .setIconRes(R.drawable.ic_videos)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(VideoListFragment.class);
    }

    /**
     * Shown in both places and needs no login.
     */
    protected HomeItem createHelpItem() {
        return new HomeItem()
                .setId(R.id.drawer_help)
                .setPageId(PageId.Help)
                .setTitleRes(R.string.nav_help)
                .setDescriptionRes(R.string.nav_help_desc)
                .setIconRes(R.drawable.ic_info)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(HelpFragment.class);
    }

    /**
     * Same gating as promos, but keyed on the user's order approval flag. With no user in session,
     * the entry is hidden in both places.
     */
    protected HomeItem createApprovalItem() {
        User currentUser = UserSessionManager.getUser();
        boolean canView = currentUser != null && currentUser.getUseOrderApproval();

        return new HomeItem()
                .setId(R.id.drawer_approval)
                .setPageId(PageId.Approval)
                .setTitleRes(R.string.nav_approval)
                .setDescriptionRes(R.string.nav_approval_desc)
                .setIconRes(R.drawable.ic_order_approvals)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(canView)
                .setShowOnHome(canView)
                .setPageClass(ApprovalListFragment.class);
    }

    /**
     * Shown in both places and needs no login.
     */
    protected HomeItem createSettingsItem() {
        return new HomeItem()
                .setId(R.id.drawer_settings)
                .setPageId(PageId.Settings)
                .setTitleRes(R.string.nav_settings)
                .setDescriptionRes(R.string.nav_settings_desc)
                .setIconRes(R.drawable.ic_settings)
                .setColorRes(R.color.app_primary)
                .setShowInDrawer(true)
                .setShowOnHome(true)
                .setPageClass(SettingsFragment.class);
    }
}
