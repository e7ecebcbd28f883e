package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * Gives the add-to-cart icon its own colour, in the toolbar and on product rows, so it stands
 * apart from the other (primary-tinted) icons.
 */
public final class AddToCartIcon {

    private AddToCartIcon() {
    }

    public static void fixIcon(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            item.setIcon(UIUtils.tintDrawable(context, icon, R.color.green_text));
        }
    }

    public static void fixIcon(Context context, ImageButton button) {
        Drawable icon = button.getDrawable();
        if (icon != null) {
            button.setImageDrawable(UIUtils.tintDrawable(context, icon, R.color.green_text));
        }
    }
}
