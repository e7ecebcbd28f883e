/*
 * Base page for fragments hosted by a NavigationActivity. It ties each page to the activity's
 * NavigationController, holds the page's toolbar state and picks page transition animations.
 * onActivityCreated builds a new ActionBarState through configureToolbar and registers the page as
 * the navigator's current view, and onDetach clears it. Animations follow the static
 * pendingTransition, and when an incoming page's animation ends, ResetAnimationListener sets
 * pendingTransition to Back and rebuilds the toolbar with navigation disabled. Subclasses override
 * hooks such as configureToolbar, search, onRefresh and onClearRequested.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.ui.views.ContentHost;
import com.johnstonesupply.oetouch.R;

public class BaseFragment extends BaseListFragment {

    public enum TransitionType {
        PopToHome,
        PushFromHome,
        PushFromCurrent,
        Back,
        None
    }

    /**
     * Static, so every page shares it. onCreateAnimation reads it on each fragment transition, and
     * ResetAnimationListener sets it back to Back after an animation that carries the listener
     * ends.
     */
    public static TransitionType    pendingTransition;

    private ActionBarState          toolbarConfig;
    private NavigationController    navigator;
    private PageId                  pageHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar state is rebuilt each time the activity is created, so configureToolbar
        // runs again after recreation.
        this.toolbarConfig = new ActionBarState();
        this.configureToolbar(this.toolbarConfig);

        FragmentActivity activity = this.getActivity();
        // Pages need a NavigationActivity host. Any other host fails as soon as the activity is
        // created.
        if (!(activity instanceof NavigationActivity)) {
            throw new IllegalStateException("Application Page must be a child fragment of a Navigation Activity");
        }

        this.navigator = ((NavigationActivity)activity).getNavigator();

        // getNavigator can return null, and then the page is not registered. Later getNavigator
        // calls in subclasses return null too.
        if (this.navigator != null) {
            this.navigator.setCurrentView(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (this.navigator != null) {
            this.navigator.clearCurrentView(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Focus is moved off any focused child to the content host before the fragment state is
        // saved.
        this.focusContent();
        super.onSaveInstanceState(outState);
    }

//    ------------------------------------------------------------------------------------------------------
//    Animation

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Returning null gives no custom animation for the transition.
        if (pendingTransition == null) {
            return null;
        }

        switch (pendingTransition) {
            case Back:
                return createBackAnimation(transit, enter);

            case PushFromCurrent:
            case PushFromHome:
                return createPushAnimation(transit, enter);

            case PopToHome:
                return createPopAnimation(transit, enter);

            case None:
            default:
                // None, and any other value, runs a zero-length animation that still resets the
                // navigation state when it ends.
                Animation a = new EmptyAnimation();
                a.setAnimationListener(new ResetAnimationListener());
                return a;
        }
    }

    private Animation createPushAnimation(int transit, boolean enter) {
        Animation a;
        // Push animations run only for an open transition. Any other transit gets a zero-length
        // animation without the reset listener.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        {
            if (enter) {
                // Only the entering page gets the reset listener, so the reset runs once per
                // transition, for the incoming page.
                a = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right);
                a.setAnimationListener(new ResetAnimationListener());
            }
            else {
                a = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left);
            }
        }
        else {
            a = new EmptyAnimation();
        }

        return a;
    }

    private Animation createBackAnimation(int transit, boolean enter) {
        Animation a;
        // Back transitions use the platform slide animations, and only on a close transition.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                a = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.slide_in_left);
                a.setAnimationListener(new ResetAnimationListener());
            }
            else {
                a = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.slide_out_right);
            }
        } else {
            a = new EmptyAnimation();
            a.setAnimationListener(new ResetAnimationListener());
        }

        return a;
    }

    private Animation createPopAnimation(int transit, boolean enter) {
        Animation a;
        // Pop to home slides in from the right like a push, but only on a close transition. Other
        // transits get a zero-length animation with the reset listener.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                a = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_right);
                a.setAnimationListener(new ResetAnimationListener());
            } else {
                a = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_left);
            }
        } else {
            a = new EmptyAnimation();
            a.setAnimationListener(new ResetAnimationListener());
        }

        return a;
    }

//    ------------------------------------------------------------------------------------------------------
//    Public Properties

    public PageId getPageHandler() {
        return this.pageHandler;
    }

    public void setPageId(PageId handler) {
        this.pageHandler = handler;
    }

    public ActionBarState getToolbarConfig() {
        return this.toolbarConfig;
    }

//    ------------------------------------------------------------------------------------------------------
//    Methods

    public void onClearRequested(ClearCallback callback) {
        // By default the clear goes ahead at once. Overrides decide whether and when to call
        // proceed.
        callback.proceed();
    }

//    ------------------------------------------------------------------------------------------------------
//    Base Methods

    protected void resetNavigation() {
        // Unlike the animation reset, this leaves navigation enabled.
        this.resetNavigationState(true);
    }

    /**
     * Rebuilds the toolbar state from configureToolbar, then enables or disables navigation on the
     * host. That second step is skipped when the page is not attached to a NavigationActivity.
     */
    protected void resetNavigationState(boolean open) {
        this.toolbarConfig = new ActionBarState();
        this.configureToolbar(this.toolbarConfig);

        NavigationActivity activity = this.getNavigationActivity();
        if (activity != null) {
            activity.setNavigationEnabled(open);
        }
    }

    public void onNavigated() {

    }

    public void focusContent() {
        View view = this.getView();
        if (view != null) {
            View current = view.findFocus();
            // Focus is moved only when a child actually holds it.
            if (current != null) {
                current.clearFocus();

                ContentHost host = this.getContentHost();
                if (host != null) {
                    host.requestFocus();
                }
            }
        }
    }

    public void onFocusChanged(boolean focused) {

    }

    protected MainActivity getMainActivity() {
        FragmentActivity activity = this.getActivity();
        // Null when the host is not a MainActivity.
        return activity instanceof MainActivity ? (MainActivity)activity : null;
    }

    protected NavigationActivity getNavigationActivity() {
        FragmentActivity activity = this.getActivity();
        return activity instanceof NavigationActivity ? (NavigationActivity)activity : null;
    }

    protected NavigationController getNavigator() {
        return navigator;
    }

    protected void configureToolbar(ActionBarState actionBar) {
        /* no op */
    }

    public boolean search(String key) {
        return false;
    }

    public void onRefresh() {

    }

//    ------------------------------------------------------------------------------------------------------
//    Animation helper classes

    private static class EmptyAnimation extends Animation {
        public EmptyAnimation() {
            // A zero duration makes the transition instant while still calling the animation
            // listener.
            this.setDuration(0);
        }
    }

    private class ResetAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After each reset-listened animation, the next transition defaults to Back, and
            // navigation stays disabled until a page calls resetNavigation or
            // resetNavigationState(true).
            pendingTransition = TransitionType.Back;
            resetNavigationState(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
