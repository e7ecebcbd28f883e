/*
 * Displays a static page from page_scanner_reset with the scanner reset title in the toolbar; it
 * keeps no state and sets no listeners of its own.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.johnstonesupply.oetouch.R;

public class ScannerResetPage extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(inflater, container, R.layout.page_scanner_reset);
    }

    @Override
    protected void configureToolbar(ActionBarState stateManager) {
        stateManager.setTitleResId(R.string.scanner_reset);
    }
}
