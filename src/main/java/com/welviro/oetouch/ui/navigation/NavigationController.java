/*
 * Drives fragment navigation for one activity. Drawer picks arrive through onPageRequested, and
 * page-id requests through navigateTo; both end in navigateToItem. pushFromCurrent, pushFromHome,
 * goBack and goToHome move to or from pages built by callers. Before leaving a page, every path
 * asks the current fragment through onClearRequested with a ClearCallback, which can cancel,
 * continue, or hand a task to the activity; continueNavigation later completes such a deferred
 * move from the action the callback recorded. Each change sets the static
 * BaseFragment.pendingTransition first, and setPageProvider must run before drawer features work
 * because it creates the toggle.
 */
package com.welviro.oetouch.ui.navigation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.NavigationActivity;
import com.welviro.oetouch.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for managing the navigation drawer and navigation between fragments.
 */
public class NavigationController implements DrawerToggle.DrawerToggleListener {

    /**
     * Called on each pause while a drawer exists, newest listener first.
     */
    public interface NavigationListener {
        void onNavigationReset();
    }

    private NavigationActivity activity;
    private FragmentManager fragmentManager;
    /**
     * Defaults to the activity's content view. It must be changed before any page is shown to take
     * effect for that page.
     */
    @IdRes private int containerId;
    /**
     * Also handed to the drawer toggle when it is created. Later changes replace only this field,
     * not the toggle's registry.
     */
    private PageRegistry pageProvider;
    private DrawerToggle drawerToggle;
    /**
     * Set by pages through setCurrentView. Null means no page, which onBackPressed treats as
     * permission to exit and navigateToItem treats as nothing to clear.
     */
    private BaseFragment currentView;
    private List<NavigationListener> listeners;

    public NavigationController(NavigationActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.containerId = android.R.id.content;
    }

    public void setContainerId(@IdRes int containerId) {
        this.containerId = containerId;
    }

    /**
     * Adds the root outside the back stack, tagged TAG_ROOT and marked Home. Popping the whole
     * back stack therefore always lands on it, and no animation type is recorded for it.
     */
    public void showRootPage(BaseFragment page) {
        BaseFragment.pendingTransition = BaseFragment.TransitionType.None;
        page.setPageId(PageId.Home);
        fragmentManager.beginTransaction().add(containerId, page, "TAG_ROOT").commit();
    }

    public void setPageProvider(PageRegistry pageProvider) {
        this.pageProvider = pageProvider;
        // Only the first call creates the toggle, which keeps the registry passed on that call.
        if (drawerToggle == null) {
            drawerToggle = new DrawerToggle(activity, pageProvider);
            drawerToggle.setListener(this);
        }
    }

    public void onPause() {
        if (drawerToggle != null) {
            // Listeners are notified only when a toggle exists, so pauses before setPageProvider
            // notify nobody.
            drawerToggle.onPause();
            notifyListeners();
        }
    }

    public void onResume() {
        if (drawerToggle != null) {
            drawerToggle.onResume();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes only the action-bar home button, and only when a drawer exists. Anything else
        // returns false for the activity to handle.
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle != null) {
            drawerToggle.toggleDrawer();
            return true;
        }
        return false;
    }

    public PageRegistry getPageProvider() {
        return pageProvider;
    }

    public BaseFragment getCurrentView() {
        return currentView;
    }

    public void setCurrentView(BaseFragment view) {
        this.currentView = view;
        if (drawerToggle != null) {
            // Selects the drawer entry for the page's handler id. A null view selects
            // PageId.Other, which matches no registry entry.
            drawerToggle.setSelectedPage(currentView != null ? view.getPageHandler() : PageId.Other);
        }
    }

    /**
     * Clears only if the given page is still current, so a page torn down after a newer one
     * registered itself does not wipe that newer one.
     */
    public void clearCurrentView(BaseFragment page) {
        if (currentView == page) {
            currentView = null;
        }
    }

    /**
     * Returns true when the activity should run its default back behaviour and false when the
     * press was consumed by the drawer or the current page.
     */
    public boolean onBackPressed() {
        //if there is no current view, then exit
        if (currentView == null) {
            return true;
        }

        //if the drawer is not closed, close it and return false
        if (drawerToggle != null && drawerToggle.isDrawerOpen()) {
            drawerToggle.closeDrawer();
            return false;
        }

        //assume default behavior of exiting
        boolean result = true;
        // CancelNavigation keeps the page and consumes the press. ContinueNavigation lets default
        // back proceed. RunTaskBeforeContinuing passes the callback to the activity and consumes
        // the press, leaving the dismissal to continueNavigation.
        ClearCallback clearCallback = ClearCallback.forDismissCurrent(currentView);
        currentView.onClearRequested(clearCallback);

        switch (clearCallback.getResult()) {
            case CancelNavigation:
                result = false;
                break;
            case ContinueNavigation:
                result = true;
                break;
            case RunTaskBeforeContinuing:
                activity.runNavigationTask(clearCallback);
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onPageRequested(HomeItem item) {
        // The drawer is closed first, then the chosen item is handled the same way as any other
        // item.
        drawerToggle.closeDrawer();
        navigateToItem(item);
    }

    /**
     * Does nothing if no registry is set or the registry has no item for the id, for example
     * before updateMenu has run.
     */
    public void navigateTo(PageId pageId) {
        if (pageProvider != null) {
            HomeItem item = pageProvider.findItemByPage(pageId);
            if (item != null) {
                navigateToItem(item);
            }
        }
    }

    /**
     * Checks run in this order: Logout always starts a forced-logout auth flow; a login-required
     * item while logged out starts re-login; otherwise the page opens only if it differs from the
     * current page's handler. Picking the page already on screen therefore does nothing.
     */
    public void navigateToItem(HomeItem item) {
        PageId pageId = item.getPageId();
        if (pageId == PageId.Other) {
            // Other has no registry entry or page class, so such pages can only be shown through
            // the push methods.
            throw new IllegalArgumentException("Cannot navigate directly to a PageId.Other view");
        }

        if (pageId == PageId.Logout) {
            startAuthActivity(true);
        } else if (item.isLoginRequired() && UserSessionManager.isLoggedOut()) {
            startAuthActivity(false);
        } else if (currentView == null || currentView.getPageHandler() != pageId) {
            //if there is no current view, then start the page
            if (currentView == null) {
                openPage(item);
            } else {
                //there is a current view to exit first
                ClearCallback clearCallback = ClearCallback.forOpenItem(currentView, item);
                currentView.onClearRequested(clearCallback);

                switch (clearCallback.getResult()) {
                    case ContinueNavigation:
                        openPage(item);
                        break;
                    case RunTaskBeforeContinuing:
                        activity.runNavigationTask(clearCallback);
                        break;
                    case CancelNavigation:
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows a caller-built page under PageId.Other. The PushFromCurrent transition keeps the
     * existing back stack, so going back returns to the page that was current.
     */
    public void pushFromCurrent(BaseFragment page) {
        if (page == null) {
            return;
        }

        if (currentView == null) {
            showPage(PageId.Other, page, BaseFragment.TransitionType.PushFromCurrent);
        } else {
            ClearCallback clearCallback = ClearCallback.forPushFromCurrent(currentView, page);
            currentView.onClearRequested(clearCallback);

            switch (clearCallback.getResult()) {
                case ContinueNavigation:
                    showPage(PageId.Other, page, BaseFragment.TransitionType.PushFromCurrent);
                    break;
                case RunTaskBeforeContinuing:
                    activity.runNavigationTask(clearCallback);
                    break;
                case CancelNavigation:
                default:
                    break;
            }
        }
    }

    /**
     * Unlike pushFromCurrent, showPage first empties the back stack for this transition, so the
     * new page sits directly above the root.
     */
    public void pushFromHome(BaseFragment page) {
        if (page == null) {
            return;
        }

        if (currentView == null) {
            showPage(PageId.Other, page, BaseFragment.TransitionType.PushFromHome);
        } else {
            ClearCallback clearCallback = ClearCallback.forPushFromHome(currentView, page);
            currentView.onClearRequested(clearCallback);
            switch (clearCallback.getResult()) {
                case ContinueNavigation:
                    showPage(PageId.Other, page, BaseFragment.TransitionType.PushFromHome);
                    break;
                case RunTaskBeforeContinuing:
                    activity.runNavigationTask(clearCallback);
                    break;
                case CancelNavigation:
                default:
                    break;
            }
        }
    }

    /**
     * Pops one back-stack entry unless the current page cancels or defers. With no current view,
     * it pops immediately.
     */
    public void goBack() {
        boolean canExit = true;
        if (currentView != null) {
            ClearCallback clearCallback = ClearCallback.forDismissCurrent(currentView);
            currentView.onClearRequested(clearCallback);
            switch (clearCallback.getResult()) {
                case ContinueNavigation:
                    canExit = true;
                    break;
                case RunTaskBeforeContinuing:
                    canExit = false;
                    activity.runNavigationTask(clearCallback);
                    break;
                default:
                    canExit = false;
                    break;
            }
        }

        if (canExit) {
            BaseFragment.pendingTransition = BaseFragment.TransitionType.Back;
            fragmentManager.popBackStack();
        }
    }

    /**
     * popBackStack(null, 1) pops every back-stack entry, because 1 is the inclusive flag. This
     * returns to the root page that showRootPage added outside the back stack.
     */
    public void goToHome() {
        boolean canExit = true;
        if (currentView != null) {
            ClearCallback clearCallback = ClearCallback.forDismissToHome(currentView);
            currentView.onClearRequested(clearCallback);
            switch (clearCallback.getResult()) {
                case ContinueNavigation:
                    canExit = true;
                    break;
                case RunTaskBeforeContinuing:
                    canExit = false;
                    activity.runNavigationTask(clearCallback);
                    break;
                case CancelNavigation:
                default:
                    canExit = false;
                    break;
            }
        }

        if (canExit) {
            BaseFragment.pendingTransition = BaseFragment.TransitionType.Back;
            fragmentManager.popBackStack(null, 1);
        }
    }

    /**
     * The list is created on first use. Adding the same listener twice means it is notified twice.
     */
    public void addListener(NavigationListener l) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(l);
    }

    public void removeListener(NavigationListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public void setNavigationEnabled(boolean enabled) {
        if (drawerToggle != null) {
            drawerToggle.setEnabled(enabled);
        }
    }

    /**
     * Replays the action recorded by a deferred RunTaskBeforeContinuing result without asking the
     * current page again. A PushFromHome callback carrying an item reopens that item through
     * openPage; otherwise its page is shown directly.
     */
    public void continueNavigation(ClearCallback clearCallback) {
        switch (clearCallback.getAction()) {
            case PushFromHome:
                if (clearCallback.getItem() != null) {
                    openPage(clearCallback.getItem());
                } else {
                    showPage(PageId.Other, clearCallback.getPage(), BaseFragment.TransitionType.PushFromHome);
                }
                break;
            case PushFromCurrent:
                showPage(PageId.Other, clearCallback.getPage(), BaseFragment.TransitionType.PushFromCurrent);
                break;
            case DismissCurrent:
                BaseFragment.pendingTransition = BaseFragment.TransitionType.Back;
                fragmentManager.popBackStack();
                break;
            case DismissToHome:
                BaseFragment.pendingTransition = BaseFragment.TransitionType.Back;
                fragmentManager.popBackStack(null, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Home is never instantiated; it pops the whole back stack with a PopToHome transition. Other
     * items need a page class with an accessible no-argument constructor, and any failure becomes
     * a RuntimeException naming the class.
     */
    private void openPage(HomeItem item) {
        if (item.getPageId() != PageId.Home) {
            BaseFragment page = null;
            try {
                Class cls = item.getPageClass();
                page = (BaseFragment) cls.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating View Application Page Class: " + item.getPageClass(), e);
            }

            if (page != null) {
                showPage(item.getPageId(), page, BaseFragment.TransitionType.PushFromHome);
            }
        } else {
            BaseFragment.pendingTransition = BaseFragment.TransitionType.PopToHome;
            fragmentManager.popBackStack(null, 1);
        }
    }

    /**
     * The tag comes from the page id, so every pushed page under PageId.Other shares TAG_OTHER.
     */
    private void showPage(PageId pageId, BaseFragment page, BaseFragment.TransitionType transition) {
        if (currentView != null) {
            currentView.focusContent();
        }

        String tag = tagFor(pageId);
        page.setPageId(pageId);
        BaseFragment.pendingTransition = transition;
        // For PushFromHome the back stack is emptied first, so the replacement leaves only the new
        // page above the root.
        if (transition == BaseFragment.TransitionType.PushFromHome) {
            fragmentManager.popBackStack(null, 1);
        }

        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerId, page, tag)
                .addToBackStack(tag) //add to backstack
                .commit();
    }

    @SuppressLint("DefaultLocale")
    private String tagFor(PageId pageId) {
        // Uppercases without an explicit locale, which the lint suppression covers. For example,
        // QuickPad becomes TAG_QUICKPAD.
        return String.format("TAG_%s", pageId.toString().toUpperCase());
    }

    private void notifyListeners() {
        if (listeners != null) {
            // Iterating from the end notifies the newest listener first. It also lets a listener
            // remove itself during the call without another listener being skipped.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onNavigationReset();
            }
        }
    }

    /**
     * An activity other than MainActivity is finished before authentication starts. forceLogout
     * selects the logout prompt; otherwise the re-login prompt is used.
     */
    private void startAuthActivity(boolean forceLogout) {
        if (!(activity instanceof MainActivity)) {
            activity.finish();
        }

        Intent intent = ActivityNavigator.createIntent(forceLogout ?
                ActivityNavigator.LoginPrompt.PromptForLogout :
                    ActivityNavigator.LoginPrompt.RelogUser, activity);
        activity.startActivity(intent);
    }
}
