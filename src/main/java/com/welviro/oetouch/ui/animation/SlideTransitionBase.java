package com.welviro.oetouch.ui.animation;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Base for tab listeners that slide the old tab's view out and the new one in. Each call builds a
 * fresh animation, moving by the view's own width, so one instance serves any number of switches.
 */
public abstract class SlideTransitionBase {
    private final long duration;

    protected SlideTransitionBase(Context context) {
        duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /** The view enters from its right edge, as when moving to the next tab. */
    protected Animation inFromRight() {
        return slide(1.0f, 0.0f);
    }

    /** The view leaves towards the left, as when moving to the next tab. */
    protected Animation outToLeft() {
        return slide(0.0f, -1.0f);
    }

    /** The view enters from its left edge, as when moving back to the previous tab. */
    protected Animation inFromLeft() {
        return slide(-1.0f, 0.0f);
    }

    /** The view leaves towards the right, as when moving back to the previous tab. */
    protected Animation outToRight() {
        return slide(0.0f, 1.0f);
    }

    private Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }
}
