package com.welviro.oetouch.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.johnstonesupply.oetouch.R;

/**
 * An activity whose pages (BaseFragment) are stacked by a NavigationController. It hands the
 * controller back, options, pause, resume and configuration changes, runs the tasks pages ask for
 * before they are left, and shows the current page's ActionBarState in the toolbar.
 */
public abstract class NavigationActivity extends OETActivity implements FragmentManager.OnBackStackChangedListener,
        TaskManager.TaskManagerCallbacks {

    private static final int NAVIGATION_TASK_ID = 9100;

    private NavigationController navigator;
    /**
     * The navigation waiting for its task; a task that finishes after recreation finds none and
     * only its result is dropped.
     */
    private ClearCallback pendingNavigation;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        navigator = new NavigationController(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        getTaskManager().initManagerCallbacks(this);
    }

    public NavigationController getNavigator() {
        return navigator;
    }

    /**
     * The page on screen loses its focus while the drawer covers it. An activity without drawer
     * pages (no page provider) keeps its drawer closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View drawer = findViewById(R.id.drawer_layout);
        if (drawer instanceof DrawerLayout) {
            DrawerLayout drawerLayout = (DrawerLayout) drawer;
            if (navigator.getPageProvider() == null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    notifyPageFocus(false);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    notifyPageFocus(true);
                }
            });
        }
    }

    private void notifyPageFocus(boolean focused) {
        BaseFragment page = navigator.getCurrentView();
        if (page != null && page.isAdded()) {
            page.onFocusChanged(focused);
        }
    }

    /**
     * Runs the task the current page submitted, then replays the navigation it held back. On
     * failure the page's error is shown and the navigation stops, unless the page allowed it to
     * go on.
     */
    public void runNavigationTask(ClearCallback callback) {
        pendingNavigation = callback;
        showMessageDialog(R.string.msg_saving_changes);
        getTaskManager().startTask(callback.getTask(), NAVIGATION_TASK_ID);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        if (taskId != NAVIGATION_TASK_ID) {
            return;
        }
        // Dismisses the loading dialog.
        showLoadingDialog();

        ClearCallback callback = pendingNavigation;
        pendingNavigation = null;
        if (callback == null) {
            return;
        }

        if (result.failed() && !callback.isContinueOnError()) {
            if (callback.getErrorMessageId() != -1) {
                OptionDialog.showErrorMessage(getSupportFragmentManager(), callback.getErrorTitleId(), callback.getErrorMessageId());
            } else {
                OptionDialog.showErrorMessage(getSupportFragmentManager(), callback.getErrorTitleId(), result.getError());
            }
        } else {
            navigator.continueNavigation(callback);
        }
    }

    public void setNavigationEnabled(boolean enabled) {
        navigator.setNavigationEnabled(enabled);
        supportInvalidateOptionsMenu();
    }

    /**
     * The page on screen changed: it is told so and its toolbar is shown.
     */
    @Override
    public void onBackStackChanged() {
        BaseFragment page = navigator.getCurrentView();
        if (page != null && page.isAdded()) {
            page.onNavigated();
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoginStarted(UserSessionManager.LoginType type) {
        super.onLoginStarted(type);
        BaseFragment page = navigator.getCurrentView();
        if (page != null && page.isAdded()) {
            page.onNavigated();
        }
    }

    /**
     * The current page's state decides the toolbar: title, home button and the menu (its theme
     * id), with the search item set up for the page's list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BaseFragment page = navigator.getCurrentView();
        ActionBarState state = page != null ? page.getToolbarConfig() : null;
        getToolbarController().applyState(state);
        if (state != null && state.hasThemeId()) {
            getMenuInflater().inflate(state.getThemeId(), menu);
        }
        getToolbarController().configureMenu(menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The toolbar's cart button opens the cart page from any page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_cart) {
            navigator.navigateTo(PageId.Cart);
            return true;
        }
        return navigator.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (navigator.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchSubmitted(String query) {
        BaseFragment page = navigator.getCurrentView();
        return page != null && page.search(query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigator.onResume();
        // The pages added while the activity was created are attached by now.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        navigator.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        navigator.onConfigurationChanged(newConfig);
    }
}
