/*
 * Holds a row's title and value text views and keeps itself in the view's tag, so from returns the
 * same holder for a given view instead of creating a new one each time.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class TitleValueHolder extends BaseViewHolder2
{
    @UIOutlet(R.id.title_view)
    public TextView title;

    @UIOutlet(R.id.current_value)
    public TextView value;

    /**
     * The cast assumes the tag is either empty or was set to a holder of this type by this method.
     */
    public static TitleValueHolder from(View view)
    {
        TitleValueHolder holder = (TitleValueHolder) view.getTag();
        if (holder == null)
        {
            holder = new TitleValueHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    public TitleValueHolder(View view)
    {
        super(view);
    }
}
