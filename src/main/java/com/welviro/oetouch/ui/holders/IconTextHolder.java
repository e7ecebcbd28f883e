/*
 * Holds the icon, title and subtitle views of a list row, located by the platform's standard icon
 * and text ids. from keeps the holder in the view's tag, so later calls for the same view reuse
 * it. All three outlets are marked not required, so they are meant for layouts that lack some of
 * these views.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;

public class IconTextHolder extends BaseViewHolder2
{
    @UIOutlet(value = android.R.id.icon1, required = false)
    public ImageView icon;
    @UIOutlet(value = android.R.id.text1, required = false)
    public TextView title;
    @UIOutlet(value = android.R.id.text2, required = false)
    public TextView subtitle;

    public static IconTextHolder from(View view)
    {
        IconTextHolder holder = (IconTextHolder) view.getTag();
        if (holder == null)
        {
            holder = new IconTextHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public IconTextHolder(View view)
    {
        super(view);
    }
}
