/*
 * Gives the login screens shared access to the hosting LoginActivity, captured in onAttach, for
 * session options and the remembered username. It also provides helpers that color buttons, text
 * and backgrounds from color resource ids. Each helper treats a color id of 0 as "keep the
 * layout's value", and each activity call is skipped when the host is not a LoginActivity.
 */
package com.welviro.sdk.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.base.BaseFragment;

/**
 * Base class of the novo login fragments that provides common functionality
 */
public class LoginBaseFragment extends BaseFragment {
    /**
     * Null when attached to any other host; subclasses check it before every call.
     */
    protected LoginActivity loginActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginActivity) {
            loginActivity = (LoginActivity) context;
        }
    }

    @NonNull
    protected NovoSessionOptions getSessionOptions() {
        // Falls back to a default options object when there is no LoginActivity or it returns
        // null, so callers never need a null check.
        NovoSessionOptions sessionOptions = null;
        if (loginActivity != null) {
            sessionOptions = loginActivity.getSessionOptions();
        }

        if (sessionOptions == null) {
            sessionOptions = new NovoSessionOptions();
        }

        return sessionOptions;
    }

    @Nullable
    protected String getStoredUsername() {
        if (loginActivity != null) {
            // Null without a LoginActivity, which leaves the username field empty.
            return loginActivity.getRememberMe();
        }
        return null;
    }

    protected void setupButton(View parent, @IdRes int buttonId, @ColorRes int bgColorId, @ColorRes int textColorId,
                               View.OnClickListener clickListener) {
        Button button = (Button) parent.findViewById(buttonId);
        // A button id missing from the layout is ignored rather than failing.
        if (button != null) {
            setViewBackground(button, bgColorId);

            // 0 keeps the layout's text color; LoginFragment passes 0 here for its filled buttons
            // and 0 as background for the forgot password link.
            if (textColorId != 0) {
                button.setTextColor(ContextCompat.getColor(getActivity(), textColorId));
            }

            if (clickListener != null) {
                button.setOnClickListener(clickListener);
            }
        }
    }

    protected void setTextViewColor(View parent, @IdRes int textViewId, @ColorRes int colorId) {
        TextView textView = (TextView) parent.findViewById(textViewId);
        if (textView != null && colorId != 0) {
            textView.setTextColor(ContextCompat.getColor(getActivity(), colorId));
        }
    }

    protected void setViewBackground(View view, @ColorRes int colorId) {
        if (view != null && colorId != 0) {
            // Needs an attached activity to resolve the color resource.
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), colorId));
        }
    }

}
