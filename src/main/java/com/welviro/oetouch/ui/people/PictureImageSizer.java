package com.welviro.oetouch.ui.people;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A custom View used to resize an image in the list view. The width
 * is used as the view width per request. This class assumes the image
 * is locked at a 2:1 ratio so the height will get calculated based on
 * the view width.
 */
public class PictureImageSizer extends ViewGroup {
    public PictureImageSizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Measures the child once to learn its width, then again with both sides fixed. Example: width
     * 301 gives 0.5 × 301 = 150.5, rounded to 151.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // we expect 1 child always and it needs to be an imageview.
        if (getChildCount() != 1) {
            throw new IllegalStateException("PictureImageSizer requires a single ImageView child");
        }

        final View v = getChildAt(0);

        measureChild(v, widthMeasureSpec, heightMeasureSpec);

        // we lock the height at a 2:1 ratio
        int width = v.getMeasuredWidth();
        int height = Math.round(0.5f * width);

        measureChild(v,
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        // resolveSize can shrink either side below the 2:1 size when the parent's specs are
        // tighter.
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("PictureImageSizer requires a single ImageView child");
        }

        // The child fills the whole box in local coordinates, so its origin is 0,0 and not l,t.
        getChildAt(0).layout(0, 0, r - l, b - t);
    }
}
