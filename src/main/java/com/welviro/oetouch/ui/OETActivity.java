package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.ui.actionbar.ToolbarController;
import com.welviro.sdk.base.BaseActivity;
import com.johnstonesupply.oetouch.R;

/**
 * Base of the app's activities. It runs the onCreateActivity hook, makes the layout's Toolbar
 * (R.id.app_toolbar) the action bar, shows the session loading indicator, and feeds the idle
 * timer (managers.SessionManager) on resume, pause and every user interaction.
 */
public abstract class OETActivity extends BaseActivity {

    private ToolbarController toolbarController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateActivity(savedInstanceState);
    }

    /**
     * The activity's own set-up, run from onCreate. Subclasses call super first.
     */
    protected void onCreateActivity(Bundle savedInstanceState) {
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        View toolbar = findViewById(R.id.app_toolbar);
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
        }
    }

    protected ToolbarController getToolbarController() {
        if (toolbarController == null) {
            toolbarController = new ToolbarController(this);
        }
        return toolbarController;
    }

    /**
     * Shown while the session opens or the user logs in. Layouts without the indicator
     * (R.id.loading_indicator) show nothing.
     */
    public void showLoading(boolean loading) {
        View indicator = findViewById(R.id.loading_indicator);
        if (indicator != null) {
            indicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A login or ship-to change finished: the toolbar's menu depends on the user, so it is rebuilt.
     */
    public void onLoginStarted(UserSessionManager.LoginType type) {
        supportInvalidateOptionsMenu();
    }

    /**
     * The toolbar's search was submitted. Returns true when the activity took the query; false
     * lets the search go on to the searchable activity.
     */
    public boolean onSearchSubmitted(String query) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionManager.onPause(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SessionManager.checkTimeout(this);
    }
}
