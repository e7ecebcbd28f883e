/*
 * Base view holder that fills annotated outlet fields from the given view as soon as it is
 * constructed.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;

import com.welviro.sdk.util.UIUtils;

public class BaseViewHolder2 {

    public BaseViewHolder2(View view) {
        bindOutlets(view);
    }

    protected void bindOutlets(View view) {
        UIUtils.connectUIOutlets(view, this);
    }
}
