/*
 * Builds the login screen from session options (page and button colors, logo, whether sign up and
 * guest buttons appear) and prefills the remembered username. The login button, the keyboard
 * action on the password field, or a successful fingerprint check all end in
 * LoginActivity.startLogin. Credentials come from the text fields or, after fingerprint success,
 * from cached decrypted credentials, and both paths go through the same empty-field checks. A flag
 * kept in the instance state makes sure the fingerprint dialog is offered at most once, even
 * across recreation. The remaining buttons forward to the activity for sign up, forgot password
 * and guest access.
 */
package com.welviro.sdk.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.AppResources;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.security.SecureCredentials;
import com.welviro.sdk.ui.dialogs.FingerprintDialog;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;

/**
 * Login fragment
 */
public class LoginFragment extends LoginBaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, FingerprintDialog.SuccessListener {

    /**
     * Set once the fingerprint dialog has been offered; saved as "fp_shown" so a recreated
     * fragment does not offer it again.
     */
    private boolean forgotPwdShown;

    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.fragment_login, container, false);

        if (savedInstanceState != null) {
            // Restored here so that the following onStart sees it.
            forgotPwdShown = savedInstanceState.getBoolean("fp_shown");
        }

        NovoSessionOptions sessionOptions = getSessionOptions();
        // A color id of 0 leaves the layout's own background.
        setViewBackground(view, sessionOptions.getLoginPageColor());
        String rememberMe = getStoredUsername();

        // set logo
        ImageView logoView = (ImageView) view.findViewById(AppResources.Ids.logo_view);
        int resId = sessionOptions.getLogoResourceId();
        // 0 means no custom logo, so the layout's image stays.
        if (resId != 0) {
            logoView.setImageResource(resId);
        }

        // get inputs and buttons
        usernameInput = (EditText) view.findViewById(AppResources.Ids.username_input);
        usernameInput.setText(rememberMe);
        passwordInput = (EditText) view.findViewById(AppResources.Ids.password_input);
        // Only the password field submits from the keyboard.
        passwordInput.setOnEditorActionListener(this);

        // setup buttons
        setupButton(view, AppResources.Ids.login_button, sessionOptions.getLoginButtonColor(), 0, this);
        setupButton(view, AppResources.Ids.signup_button, sessionOptions.getLoginSignUpBtnColor(), 0, this);
        // The forgot password button gets a text color but no background.
        setupButton(view, AppResources.Ids.forgot_pwd_button, 0, sessionOptions.getLoginForgotPwdBtnColor(), this);
        setupButton(view, AppResources.Ids.anon_button, sessionOptions.getLoginGuestBtnColor(), 0, this);

        // set sign up prompt color
        setTextViewColor(view, AppResources.Ids.signup_desc_view, sessionOptions.getLoginSignUpPromptColor());

        // show anonymous button if enabled
        Button anonButton = (Button) view.findViewById(AppResources.Ids.anon_button);
        // When guests are not allowed, the button keeps the visibility set in the layout.
        if (sessionOptions.isAnonymousAllowed()) {
            anonButton.setVisibility(View.VISIBLE);
            anonButton.setOnClickListener(this);
        }

        if (!sessionOptions.isSignUpAllowed()) {
            // The prompt and the sign up button are hidden together.
            view.findViewById(AppResources.Ids.signup_desc_view).setVisibility(View.GONE);
            view.findViewById(AppResources.Ids.signup_button).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fp_shown", forgotPwdShown);
    }

    @Override
    public void onStart() {
        super.onStart();

        // show fingerprint login dialog when appropriate
        if (!forgotPwdShown && FingerprintHelper.canUseFingerprintLogin(getContext())) {
            // Set before showing so that a later onStart, such as when returning to the activity,
            // does not reopen the dialog.
            forgotPwdShown = true;
            FingerprintDialog.showFingerprintDialog(getFragmentManager(), this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.Ids.login_button) {
            attemptLogin(false);
        } else if (id == AppResources.Ids.signup_button) {
            openSignUp();
        } else if (id == AppResources.Ids.forgot_pwd_button) {
            openForgotPassword();
        } else if (id == AppResources.Ids.anon_button) {
            openAnonymous();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
        boolean handled = false;
        int textViewId = view.getId();
        if (textViewId == AppResources.Ids.password_input
                && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            attemptLogin(false);
            // Returning true stops the editor's default handling of the action.
            handled = true;
        }

        return handled;
    }

    @Override
    public void onSuccess() {
        // The fingerprint check passed, so stored credentials are used instead of the fields.
        attemptLogin(true);
    }

    private void attemptLogin(boolean fromFingerprint) {
        String username = null;
        String password = null;

        if (fromFingerprint) {
            SecureCredentials cached = SecureCredentials.getCachedCredentials();
            // Without cached credentials the username stays null and the "username required" error
            // is shown.
            if (cached != null) {
                Pair<String, String> decrypted = cached.getDecryptedCredentials();
                username = decrypted.first;
                password = decrypted.second;
            }
        } else {
            username = usernameInput.getText().toString();
            password = passwordInput.getText().toString();
        }

        if (StringUtils.isNullOrEmpty(username)) {
            showError(AppResources.Strings.msg_username_reqd);
            // Focus goes to the field even on the fingerprint path.
            usernameInput.requestFocus();
            return;
        }

        if (StringUtils.isNullOrEmpty(password)) {
            showError(AppResources.Strings.msg_password_reqd);
            passwordInput.requestFocus();
            return;
        }

        if (loginActivity != null) {
            // Reached only when both values are non-empty.
            loginActivity.startLogin(username, password);
        }
    }

    private void openSignUp() {
        if (loginActivity != null) {
            loginActivity.openSignUp();
        }
    }

    private void openForgotPassword() {
        if (loginActivity != null) {
            loginActivity.showForgotPasswordDialog();
        }
    }

    private void openAnonymous() {
        if (loginActivity != null) {
            loginActivity.requestSubscription();
        }
    }

    private void showError(int resId) {
        OptionDialog.showErrorMessage(getFragmentManager(), -1, resId);
    }
}
