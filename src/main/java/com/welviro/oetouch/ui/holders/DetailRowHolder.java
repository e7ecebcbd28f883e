/*
 * Holds the views of a row that has an inside and an outside title and value pair, and shows only
 * the pairs that have text. from caches the holder in the view's tag, so repeated calls for the
 * same view return one holder. The separator appears only when both pairs are shown.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class DetailRowHolder extends BaseViewHolder2
{
    @UIOutlet(R.id.inside_title)
    public TextView insideTitle;
    @UIOutlet(R.id.inside_value)
    public TextView insideValue;
    @UIOutlet(R.id.outside_title)
    public TextView outsideTitle;
    @UIOutlet(R.id.outside_value)
    public TextView outsideValue;
    @UIOutlet(R.id.separator)
    public View separator;

    /**
     * The cast assumes the tag is either empty or a holder of this type, as set below.
     */
    public static DetailRowHolder from(View view)
    {
        DetailRowHolder holder = (DetailRowHolder) view.getTag();
        if (holder == null)
        {
            holder = new DetailRowHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public DetailRowHolder(View view)
    {
        super(view);
    }

    /**
     * Null or empty text hides a pair and clears its value, so text from an earlier bind does not
     * remain. With inside "A" and outside "", only the inside pair shows and the separator is
     * hidden.
     */
    public void bind(String insideText, String outsideText)
    {
        boolean ins = !StringUtils.isNullOrEmpty(insideText);
        boolean outs = !StringUtils.isNullOrEmpty(outsideText);

        if (ins)
        {
            insideTitle.setVisibility(View.VISIBLE);
            insideValue.setVisibility(View.VISIBLE);
            insideValue.setText(insideText);
        }
        else
        {
            insideTitle.setVisibility(View.GONE);
            insideValue.setVisibility(View.GONE);
            insideValue.setText("");
        }

        if (outs)
        {
            outsideTitle.setVisibility(View.VISIBLE);
            outsideValue.setVisibility(View.VISIBLE);
            outsideValue.setText(outsideText);
        }
        else
        {
            outsideTitle.setVisibility(View.GONE);
            outsideValue.setVisibility(View.GONE);
            outsideValue.setText("");
        }

        if (ins && outs)
        {
            separator.setVisibility(View.VISIBLE);
        }
        else
        {
            separator.setVisibility(View.GONE);
        }
    }
}
