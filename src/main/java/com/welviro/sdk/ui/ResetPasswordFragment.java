/*
 * Shows a password reset screen with new and confirm fields, styled from session options. The
 * button or a keyboard action on the confirm field validates the pair before passing the new
 * password to LoginActivity.changePassword. The checks run in order (not empty, at least 8
 * characters, equal) and stop at the first failure with an error dialog and focus on the field at
 * fault.
 */
package com.welviro.sdk.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.AppResources;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;

/**
 * Reset password fragment
 */
public class ResetPasswordFragment extends LoginBaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.fragment_reset_pwd, container, false);

        NovoSessionOptions sessionOptions = getSessionOptions();
        setViewBackground(view, sessionOptions.getPwdResetPageColor());

        ImageView logoView = (ImageView) view.findViewById(AppResources.Ids.logo_view);
        int resId = sessionOptions.getLogoResourceId();
        if (resId != 0) {
            logoView.setImageResource(resId);
        }

        newPasswordInput = (EditText) view.findViewById(AppResources.Ids.new_pwd_input);
        confirmPasswordInput = (EditText) view.findViewById(AppResources.Ids.conf_pwd_input);
        // Any editor action on the confirm field submits, whatever the action id or key event.
        confirmPasswordInput.setOnEditorActionListener(this);

        // setup button
        setupButton(view, AppResources.Ids.reset_pwd_button, sessionOptions.getPwdResetBtnColor(), 0, this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the reset button uses this listener, so the view id is not checked.
        submitReset();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        int id = view.getId();
        if (id == AppResources.Ids.conf_pwd_input) {
            submitReset();
            handled = true;
        }

        return handled;
    }

    private void submitReset() {
        String pwd1 = newPasswordInput.getText().toString();
        String pwd2 = confirmPasswordInput.getText().toString();

        if (StringUtils.isNullOrEmpty(pwd1)) {
            showError(AppResources.Strings.msg_password_reqd);
            newPasswordInput.requestFocus();
            return;
        }

        // Length counts UTF-16 characters: "abc12345" (8) passes, while "abc1234" (7) fails with
        // the message formatted with 8.
        int minLen = 8;
        if (pwd1.length() < minLen) {
            showError(getResources().getString(AppResources.Strings.reset_pwd_too_short, minLen));
            newPasswordInput.requestFocus();
            return;
        }

        // Equality is checked only after the length check, so a short mismatched pair reports "too
        // short" first.
        if (!pwd1.equals(pwd2)) {
            showError(AppResources.Strings.reset_pwd_mismatch);
            confirmPasswordInput.requestFocus();
            return;
        }

        if (loginActivity != null) {
            // The password is sent exactly as typed, without trimming.
            loginActivity.changePassword(pwd1);
        }
    }

    private void showError(int resId) {
        OptionDialog.showErrorMessage(getFragmentManager(), -1, resId);
    }

    /**
     * Used for messages already formatted, such as the too-short text.
     */
    private void showError(String message) {
        OptionDialog.showErrorMessage(getFragmentManager(), -1, message);
    }
}
