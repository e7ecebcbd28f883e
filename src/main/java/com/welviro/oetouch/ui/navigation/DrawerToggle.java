package com.welviro.oetouch.ui.navigation;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.ui.NavigationActivity;
import com.johnstonesupply.oetouch.R;

/**
 * The navigation drawer of a NavigationActivity: the DrawerLayout R.id.drawer_layout with the
 * NavigationView R.id.drawer_view. The drawer menu is the registry's menu; the registry decides
 * which entries show, and a tapped entry goes to the listener as its HomeItem.
 */
public class DrawerToggle implements NavigationView.OnNavigationItemSelectedListener {

    public interface DrawerToggleListener {
        void onPageRequested(HomeItem item);
    }

    private final PageRegistry registry;
    private final DrawerLayout drawerLayout;
    private final NavigationView drawerView;
    private final ActionBarDrawerToggle toggle;
    private DrawerToggleListener listener;

    public DrawerToggle(NavigationActivity activity, PageRegistry registry) {
        this.registry = registry;
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerView = (NavigationView) activity.findViewById(R.id.drawer_view);

        toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);

        drawerView.inflateMenu(registry.getMenuResId());
        registry.updateMenu(drawerView.getMenu());
        drawerView.setNavigationItemSelectedListener(this);
    }

    public void setListener(DrawerToggleListener listener) {
        this.listener = listener;
    }

    /**
     * The drawer is closed when the activity leaves the screen, so it comes back closed.
     */
    public void onPause() {
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    /**
     * The registry's entries depend on the session (login, promos, approval), so the menu is
     * refreshed each time the activity returns.
     */
    public void onResume() {
        registry.updateMenu(drawerView.getMenu());
        toggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        toggle.onConfigurationChanged(newConfig);
    }

    public void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            registry.updateMenu(drawerView.getMenu());
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Checks the entry of the page on screen; a page without an entry (PageId.Other) unchecks all.
     */
    public void setSelectedPage(PageId pageId) {
        Menu menu = drawerView.getMenu();
        HomeItem item = registry.findItemByPage(pageId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setCheckable(true);
            menuItem.setChecked(item != null && menuItem.getItemId() == item.getId());
        }
    }

    /**
     * While navigation is disabled the drawer can't be swiped open; the toolbar button still
     * toggles it.
     */
    public void setEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        HomeItem item = registry.findItemById(menuItem.getItemId());
        if (item != null && listener != null) {
            listener.onPageRequested(item);
            return true;
        }
        return false;
    }
}
