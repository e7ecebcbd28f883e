package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;

/**
 * Builds the indicator views of the TabHost tabs, so every tab strip looks the same.
 */
public class TabViewFactory {

    private TabViewFactory() {
    }

    public static View newTabView(Context context, @StringRes int titleResId) {
        TextView tab = (TextView) LayoutInflater.from(context).inflate(R.layout.view_tab_indicator, null);
        tab.setText(titleResId);
        return tab;
    }
}
