/*
 * Pushes an ActionBarState onto the activity's support action bar and reuses that stored state
 * when the options menu is built. applyState must run before configureMenu for the search item to
 * be set up, because configureMenu skips search while no state is stored.
 */
package com.welviro.oetouch.ui.actionbar;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.welviro.oetouch.util.CartResultHelper;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.oetouch.ui.views.AddToCartIcon;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class ToolbarController {
    private final AppCompatActivity activity;
    private final SearchHelper searchHelper;
    private ActionBarState state;

    public ToolbarController(AppCompatActivity activity) {
        this.activity = activity;
        searchHelper = new SearchHelper(activity);
    }

    /**
     * @return true if the theme id differs from that of the previous state
     */
    public boolean applyState(ActionBarState state) {
        // A missing previous state, or one without a theme, counts as 0, so going from an unset
        // theme to setThemeId(0) reports no change, while going from theme id 5 to a null state
        // compares 5 with 0 and returns true.
        int prevThemeId = this.state != null && this.state.hasThemeId() ? this.state.getThemeId() : 0;
        this.state = state;
        int newThemeId = 0;

        // A null state is still stored, leaving the action bar as it was; later configureMenu
        // calls then skip the search item.
        if (null != this.state) {
            ActionBar ab = activity.getSupportActionBar();
            if (null != ab) {
                ab.setLogo(R.drawable.ic_logo);
                ab.setDisplayHomeAsUpEnabled(this.state.getHomeAsUp());
                // The home button stays clickable when either the up arrow or the logo is shown.
                ab.setHomeButtonEnabled(this.state.getHomeAsUp() || this.state.getShowLogo());
                ab.setDisplayUseLogoEnabled(this.state.getShowLogo());
                ab.setDisplayShowHomeEnabled(this.state.getShowLogo());
                ab.setDisplayShowTitleEnabled(this.state.getShowTitle());

                Integer icon = this.state.getIcon();
                if (null != icon)
                    ab.setHomeAsUpIndicator(CartResultHelper.toIntOrZero(icon));

                String title = this.state.getTitle();
                if (null == title)
                    ab.setTitle(this.state.getTitleResId());
                else
                    ab.setTitle(title);
            }

            if (this.state.hasThemeId())
                newThemeId = this.state.getThemeId();
        }

        return prevThemeId != newThemeId;
    }

    /**
     * Calls searchHelper.reset before walking the items, so each rebuild of the menu sets up
     * search again after a reset.
     */
    public void configureMenu(Menu menu) {
        searchHelper.reset();
        int size = menu.size();

        for (int i = 0; i < size; ++i) {
            MenuItem item = menu.getItem(i);

            if (shouldTint(item))
                UIUtils.tintIcon(activity, item, R.color.app_primary);

            if (item.getItemId() == R.id.menu_search
                    && null != state)
                searchHelper.setupSearchItem(item, state.getMode(), state.getListener());

            if (item.getItemId() == R.id.menu_add_to_cart)
                AddToCartIcon.fixIcon(activity, item);
        }
    }

    /**
     * Cart items keep their own icon colors; every other item id is tinted with the primary color.
     */
    private boolean shouldTint(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_to_cart:
            case R.id.menu_cart:
                return false;
        }

        return true;
    }
}
