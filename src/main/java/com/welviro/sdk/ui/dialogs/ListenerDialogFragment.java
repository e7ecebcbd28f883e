/*
 * Lets dialog fragments report back to a listener that survives configuration changes by keeping a
 * tag instead of a reference. setListener turns the listener into a sentinel tag for the parent
 * Activity or into the listener Fragment's own tag. onSaveInstanceState and onActivityCreated
 * carry that tag across recreation, and getListener resolves it again to the current Activity or
 * fragment.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.welviro.sdk.util.StringUtils;

public class ListenerDialogFragment extends DialogFragment {

    /**
     * Holds either the sentinel for the parent Activity or a fragment tag, and is null when no
     * listener was set.
     */
    private String listenerTag;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (listenerTag != null) {
            outState.putString("listener-tag", listenerTag);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            listenerTag = savedInstanceState.getString("listener-tag");
        }
    }

    protected void setListener(Object listener) {
        if (listener == null) {
            return;
        }

        if (listener instanceof Activity) {
            listenerTag = "^^parent-activity^^";
        } else if (listener instanceof Fragment) {
            listenerTag = ((Fragment)listener).getTag();

            if (StringUtils.isNullOrEmpty(listenerTag)) {
                throw new IllegalArgumentException("Fragments used as Dialog listeners must have been added with a TAG so the listener can be restored after configuration changes");
            }
        } else {
            throw new IllegalArgumentException("Dialog listeners must either be the parent Activity or a Fragment that was added with a TAG so the listener can be restored after configuration changes");
        }
    }

    /**
     * Returns null when no tag is set, when the Activity or fragment is gone, or when it does not
     * implement type. For a Fragment added with tag "list", the tag is "list". The lookup searches
     * this dialog's own FragmentManager, so the listener fragment must live in that same manager.
     */
    protected <T> T getListener(Class<T> type) {
        if (!StringUtils.isNullOrEmpty(listenerTag)) {
            if (listenerTag.equals("^^parent-activity^^")) {
                final FragmentActivity activity = this.getActivity();

                if (activity != null && type.isAssignableFrom(activity.getClass())) {
                    return type.cast(activity);
                }
            } else {
                final Fragment listener = this.getFragmentManager().findFragmentByTag(listenerTag);

                if (listener != null && type.isAssignableFrom(listener.getClass())) {
                    return type.cast(listener);
                }
            }
        }

        return null;
    }
}
