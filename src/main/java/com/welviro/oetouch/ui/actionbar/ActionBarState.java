/*
 * Holds one screen's action bar settings as plain mutable fields; ToolbarController.applyState
 * reads the display flags, title and theme, and configureMenu reads the search mode and listener.
 * Nothing here touches the action bar itself, so a change takes effect only when the state is
 * applied again.
 */
package com.welviro.oetouch.ui.actionbar;

import android.support.annotation.Nullable;

import com.welviro.oetouch.ui.search.ActionBundleProvider;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.johnstonesupply.oetouch.R;

public class ActionBarState {
    private int titleResId = R.string.app_name;
    /**
     * When non-null, applyState shows this string and ignores titleResId.
     */
    private String title;
    private ActionBundleProvider listener;
    /**
     * Null means no theme was set, which hasThemeId reports; getThemeId falls back to 0 in that
     * case, so a caller that must tell an unset theme from a theme id of 0 has to use hasThemeId.
     */
    private Integer themeId = null;
    private SearchHelper.ListSection mode = SearchHelper.ListSection.None;
    private boolean homeAsUp = false;
    private boolean showTitle = true;
    private boolean showLogo = true;
    private boolean showSubtitle = true;
    /**
     * Null means the home indicator is left as it is; applyState calls setHomeAsUpIndicator only
     * when this holds a value.
     */
    private Integer icon = null;

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setThemeId(int resId) {
        this.themeId = resId;
    }

    public int getThemeId() {
        return null != themeId ? themeId : 0;
    }

    public boolean hasThemeId() {
        return null != themeId;
    }

    public boolean getHomeAsUp() {
        return this.homeAsUp;
    }

    public void setHomeAsUp(boolean arrow) {
        this.homeAsUp = arrow;
    }

    public boolean getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean getShowLogo() {
        return showLogo;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    @Nullable
    public Integer getIcon() {
        return icon;
    }

    public void setIcon(int iconResId) {
        icon = iconResId;
    }

    public boolean getShowSubtitle() {
        return showSubtitle;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }

    /**
     * Clears any listener set earlier, since it passes null as the listener.
     */
    public void setMode(SearchHelper.ListSection mode) {
        setMode(mode, null);
    }

    public void setMode(SearchHelper.ListSection mode, ActionBundleProvider listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public SearchHelper.ListSection getMode() {
        return this.mode;
    }

    public ActionBundleProvider getListener() {
        return listener;
    }
}
