/*
 * A RetainerCallbacks implementation whose methods all do nothing. A subclass overrides only the
 * lifecycle steps it needs, and passing an instance to RetainerFragment.setRetained makes it both
 * the retained object and the receiver of lifecycle calls.
 */
package com.welviro.sdk.base;

import android.content.Context;

public class RetainerCallbacksAdapter implements RetainerFragment.RetainerCallbacks {
    @Override
    public void onRetainerAttached(RetainerFragment retainerFragment, Context context) {

    }

    @Override
    public void onRetainerCreated(RetainerFragment retainerFragment) {

    }

    @Override
    public void onRetainerStarted(RetainerFragment retainerFragment) {

    }

    @Override
    public void onRetainerResumed(RetainerFragment retainerFragment) {

    }

    @Override
    public void onRetainerPaused(RetainerFragment retainerFragment) {

    }

    @Override
    public void onRetainerStopped(RetainerFragment retainerFragment) {

    }

    @Override
    public void onRetainerDestroyed(RetainerFragment retainerFragment) {

    }

    @Override
    public void onRetainerDetached(RetainerFragment retainerFragment) {

    }
}
