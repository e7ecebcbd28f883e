package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.view.View;

import com.johnstonesupply.oetouch.R;

/**
 * An empty list footer as tall as a floating action button and its margins, so the last row can
 * be scrolled out from under the button.
 */
public class FabSpacerView extends View {
    private final int spacerHeight;

    public FabSpacerView(Context context) {
        super(context);
        spacerHeight = context.getResources().getDimensionPixelSize(R.dimen.fab_spacer_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(spacerHeight, heightMeasureSpec));
    }
}
