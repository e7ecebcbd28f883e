/*
 * Hosts the sign-in flow: it shows LoginFragment, starts login, license, subscription, password
 * and reset requests through the task manager, and routes each result by task id in
 * onTaskFinished. A successful user or API login is followed by a license check; that check, the
 * anonymous sign-in and the password change all end in handleLoginOutcome, which forces a password
 * change, reports to the LoginCompletion from the intent, or shows an error. Data a handler needs,
 * such as credentials, email or user, travels in each task's extra data, so it survives the
 * activity being recreated while a task runs.
 */
package com.welviro.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;

import com.welviro.sdk.AppResources.Strings;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.base.BaseActivity;
import com.welviro.sdk.base.RetainerFragment;
import com.welviro.sdk.model.Subscriber;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.security.SecureCredentials;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

@SuppressLint("Registered")
public class LoginActivity extends BaseActivity
        implements TaskManager.TaskManagerCallbacks, ForgotPasswordDialog.EmailListener {

    /**
     * Parcelable so it can be passed as an intent extra; receives the user or the error once a
     * login attempt ends.
     */
    public interface LoginCompletion extends Parcelable {
        void onLoginComplete(LoginActivity loginActivity, NovoUser user, boolean rememberMe, Exception error);
    }

    /**
     * Ids passed to startTask and switched on in onTaskFinished; each selects the handler for that
     * result.
     */
    private static final int LOGIN_TASK_ID = 1;
    private static final int API_LOGIN_TASK_ID = 2;
    private static final int VERIFY_TASK_ID = 3;
    private static final int ANONYMOUS_TASK_ID = 4;
    private static final int RESET_PASSWORD_TASK_ID = 5;
    private static final int REQ_RESET_PWD_TASK_ID = 6;

    /**
     * Set as the login task's extra data so the handler can cache them after success or reuse them
     * for the API login retry.
     */
    private static class Credentials {
        public final String email;
        public final String password;

        private Credentials(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private String appId;
    private NovoSessionOptions sessionOptions;
    private String rememberMe;
    private LoginCompletion completion;
    private String initError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every setting comes from the launching intent; a missing extra leaves its field null.
        Intent intent = getIntent();
        appId = intent.getStringExtra("com.welviro.sdk.APPID");
        sessionOptions = intent.getParcelableExtra("com.welviro.sdk.SESSION_OPTS");
        rememberMe = intent.getStringExtra("com.welviro.sdk.REM_ME");
        completion = intent.getParcelableExtra("com.welviro.sdk.LOGIN_COMPLETION");
        initError = intent.getStringExtra("com.welviro.sdk.INIT_ERR");

        // On recreation the fragment manager restores the existing LoginFragment, so adding one
        // again would duplicate it.
        if(savedInstanceState == null) {
            showLoginFragment(false);
        }

        // Registered on every creation; the retained manager outlives the activity and delivers
        // results that finished while no callbacks were set.
        TaskManager taskManager = getTaskManager();
        taskManager.initManagerCallbacks(this);
    }

    @Override
    public void onBackPressed() {
        // Back is only allowed while the sign up screen is shown
        Fragment f = getSupportFragmentManager().findFragmentByTag("SIGNUP");
        // With the sign-up fragment present, default handling pops its back stack entry and
        // returns to login.
        if(f != null) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown once: clearing initError stops the dialog from reappearing on later resumes.
        if(!StringUtils.isNullOrEmpty(initError)) {
            OptionDialog.showErrorMessage(getSupportFragmentManager(), -1, initError);
            initError = null;
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Ids without a case are ignored.
        switch(taskId) {
            case LOGIN_TASK_ID:
                handleLoginResult(result);
                break;
            case API_LOGIN_TASK_ID:
                handleApiLoginResult(result);
                break;
            case VERIFY_TASK_ID:
                handleVerifyResult(result);
                break;
            case ANONYMOUS_TASK_ID:
                handleAnonymousResult(result);
                break;
            case RESET_PASSWORD_TASK_ID:
                handlePasswordChangeResult(result);
                break;
            case REQ_RESET_PWD_TASK_ID:
                handleForgotPasswordResult(result);
                break;
        }
    }

    /**
     * On success, caches credentials and checks the license for the returned user; on failure,
     * retries as an API login against the session domain with the same credentials, or reports an
     * invalid-login error when there is no domain.
     */
    private void handleLoginResult(NovoTaskResult result) {
        if(result.succeeded()) {
            storeCredentials((Credentials)result.getExtraData());
            NovoUser user = result.getValue();
            NovoTask subscrTask = createSubscriptionTask(user);
            getTaskManager().startTask(subscrTask, VERIFY_TASK_ID);
        }
        else {
            // Login failed, retry as API login if we have a domain
            Credentials creds = (Credentials)result.getExtraData();
            if(!StringUtils.isNullOrEmpty(sessionOptions.getDomain())) {
                NovoTask apiTask = NovoUser.createApiLoginTask(creds.email, creds.password,
                        sessionOptions.getDomain());
                apiTask.setExtraData(creds);
                getTaskManager().startTask(apiTask, API_LOGIN_TASK_ID);
            }
            else {
                handleLoginOutcome(null, false, createInvalidLoginError());
            }
        }
    }

    private void handleApiLoginResult(NovoTaskResult result) {
        if(result.succeeded()) {
            storeCredentials((Credentials)result.getExtraData());
            NovoUser user = result.getValue();
            NovoTask subscrTask = createSubscriptionTask(user);
            getTaskManager().startTask(subscrTask, VERIFY_TASK_ID);
        }
        else {
            handleLoginOutcome(null, false, createInvalidLoginError());
        }
    }

    private void storeCredentials(Credentials creds) {
        // Credentials are cached only on devices where fingerprint sign-in is available.
        if(FingerprintHelper.isFingerprintAvailable(this)) {
            SecureCredentials.updateCachedCredentials(creds.email, creds.password);
        }
    }

    private void handleVerifyResult(NovoTaskResult result) {
        // The license check counts as passed only when its value is Boolean.TRUE; the user comes
        // back from the extra data set in createSubscriptionTask, and any other value yields a
        // null user with the task's error.
        NovoUser user = Boolean.TRUE.equals(result.getValue()) ? (NovoUser)result.getExtraData() : null;
        handleLoginOutcome(user, false, result.getError());
    }

    private void handleAnonymousResult(NovoTaskResult result) {
        // A non-null Subscriber signs in anonymously under its subscriber id; an error is
        // reported; success with no value only calls showLoadingDialog and ends the flow without
        // calling the completion.
        if(result.succeeded() && result.getValue() != null) {
            Subscriber sub = (Subscriber)result.getValue();
            NovoUser.loginAsAnonymous(sub.getSubscriberId());
            handleLoginOutcome(NovoUser.getCurrentUser(), false, null);
        }
        else if(result.getError() != null) {
            handleLoginOutcome(null, false, result.getError());
        }
        else {
            showLoadingDialog();
        }
    }

    /**
     * The user set as extra data in changePassword completes login here; its reset flag was
     * cleared before the request, so handleLoginOutcome does not ask for another change.
     */
    private void handlePasswordChangeResult(NovoTaskResult result) {
        showLoadingDialog();
        // Reuse standard handling logic
        NovoUser user = result.getExtraData();
        handleLoginOutcome(user, false, result.getError());
    }

    private void handleForgotPasswordResult(NovoTaskResult result) {
        showLoadingDialog();
        // The email was attached in onEmailEntered and is formatted into either message.
        String email = result.getExtraData();
        // Both outcomes format the entered email into their message.
        int msgId = result.succeeded() ?
                Strings.msg_forgot_pwd_success : Strings.msg_email_not_registered;
        showError(getResources().getString(msgId, email));
    }

    public String getTaskManagerTag() {
        return appId;
    }

    public NovoSessionOptions getSessionOptions() {
        return sessionOptions;
    }

    public String getRememberMe() {
        return rememberMe;
    }

    public void startLogin(String username, String password) {
        // The domain is sent only when cross-domain login is disallowed; otherwise null is passed.
        String apiDomain = sessionOptions.isCrossDomainAllowed() ? null : sessionOptions.getDomain();
        NovoTask task = NovoUser.createLoginTask(username, password, apiDomain);
        // Use extra data to pass the credentials back in task completion
        task.setExtraData(new Credentials(username, password));
        showMessageDialog(Strings.msg_signin);
        getTaskManager().startTask(task, LOGIN_TASK_ID);
    }

    /**
     * An empty sign-up URL selects the in-app SignUpFragment, put on the back stack so closeSignUp
     * and back return to login; otherwise the URL is opened with an ACTION_VIEW intent.
     */
    public void openSignUp() {
        String signupUrl = sessionOptions.getSignUpUrl();
        if(StringUtils.isNullOrEmpty(signupUrl)) {
            // Native sign up
            SignUpFragment signUpFragment = new SignUpFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, signUpFragment, "SIGNUP")
                    .addToBackStack((String)null)
                    .commit();
        }
        else {
            // Leverage web sign up
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl));
            startActivity(intent);
        }
    }

    public void closeSignUp() {
        getSupportFragmentManager().popBackStack();
    }

    public void showSignUpFailure() {
        showErrorResource(Strings.msg_signup_fail);
    }

    public void showForgotPasswordDialog() {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "FORGOT_PWD");
    }

    @Override
    public void onEmailEntered(String email) {
        // An empty entry is ignored without a message; a malformed address shows an error naming
        // it and starts nothing.
        if(StringUtils.isNullOrEmpty(email)) {
            return;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getResources().getString(Strings.msg_invalid_email_addr, email));
        }
        else {
            NovoTask task;
            // The API reset always uses the session domain, while the standard reset sends it only
            // when cross-domain login is disallowed.
            if(sessionOptions.useApiPasswordReset()) {
                task = NovoUser.createRequestAPIPasswordResetTask(email, sessionOptions.getDomain());
            }
            else {
                String apiDomain = sessionOptions.isCrossDomainAllowed() ? null : sessionOptions.getDomain();
                task = NovoUser.createRequestPasswordResetTask(email, apiDomain);
            }
            // Use extra data to pass the email back to handleForgotPasswordResult
            task.setExtraData(email);
            showMessageDialog(Strings.msg_sending_request);
            getTaskManager().startTask(task, REQ_RESET_PWD_TASK_ID);
        }
    }

    /**
     * Does nothing when the session has no domain.
     */
    public void requestSubscription() {
        String domain = getSessionOptions().getDomain();
        if(!StringUtils.isNullOrEmpty(domain)) {
            NovoTask task = NovoSubscription.createSubscriberTask(domain);
            showMessageDialog(Strings.msg_signin);
            getTaskManager().startTask(task, ANONYMOUS_TASK_ID);
        }
    }

    @JsonModel
    public static class ResetPwdRequest {
        public String userId;
        public String newPassword;
    }

    /**
     * Requires showPasswordReset to have stored the user under CACHED_USER; the retainer is
     * emptied, the reset flag cleared and login shown again before the new password is posted to
     * /changePassword with the user's id.
     */
    public void changePassword(String newPassword) {
        RetainerFragment retainer = RetainerFragment.getOrCreate("CACHED_USER", getSupportFragmentManager());
        NovoUser user = (NovoUser)retainer.getRetained();
        retainer.setRetained(null);
        user.setPasswordResetRequired(false);
        showLoginFragment(true);

        ResetPwdRequest model = new ResetPwdRequest();
        model.userId = user.getUserId();
        model.newPassword = newPassword;

        ObjectRequest request = ObjectRequest.POST("/changePassword", Void.class).setRequestObject(model);
        NovoRestTask<Void> task = new NovoRestTask<Void>(new PlatformCall(request));
        // Extra data returns the user to handlePasswordChangeResult.
        task.setExtraData(user);
        showMessageDialog(Strings.msg_sending_request);
        getTaskManager().startTask(task, RESET_PASSWORD_TASK_ID);
    }

    public void dismissLogin() {
        showLoadingDialog();
        finish();
    }

    /**
     * On success, a non-API user who must reset the password is sent to ResetPasswordFragment
     * instead of completing; otherwise the completion, if any, gets the user.
     */
    private void handleLoginOutcome(NovoUser user, boolean rememberMe, Exception error) {
        if(error == null) {
            // Force password change now
            if(!user.isApiUser() && user.isPasswordResetRequired()) {
                showLoadingDialog();
                showPasswordReset(user);
            }
            // Return control to caller
            else if(completion != null) {
                completion.onLoginComplete(this, user, rememberMe, null);
            }
        }
        else {
            showLoadingDialog();
            // With no message, the text is built from toString, e.g. a bare Exception wrapping an
            // IOException shows "java.lang.Exception - cause: java.io.IOException".
            if(StringUtils.isNullOrEmpty(error.getMessage())) {
                String msg = error.toString();
                if(error.getCause() != null) {
                    msg += " - cause: " + error.getCause().toString();
                }
                showError(msg);
            }
            else {
                showError(error.getMessage());
            }
        }
    }

    /**
     * Replace is used after a password change, when another fragment fills the content area; add
     * is used on first creation.
     */
    private void showLoginFragment(boolean dismissSignUp) {
        LoginFragment fragment = new LoginFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(dismissSignUp) {
            ft.replace(android.R.id.content, fragment, "LOGIN");
        }
        else {
            ft.add(android.R.id.content, fragment, "LOGIN");
        }
        ft.commit();
    }

    private void showPasswordReset(NovoUser user) {
        // Keep the user in a retainer fragment for the password change
        RetainerFragment retainer = RetainerFragment.getOrCreate("CACHED_USER", getSupportFragmentManager());
        // The same CACHED_USER retainer is read and emptied by changePassword.
        retainer.setRetained(user);
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, "RESET_PWD")
                .commit();
    }

    private void showError(String msg) {
        OptionDialog.showErrorMessage(getSupportFragmentManager(), -1, msg);
    }

    private void showErrorResource(int msgId) {
        OptionDialog.showErrorMessage(getSupportFragmentManager(), -1, msgId);
    }

    /**
     * Wraps the localized invalid-login text so it goes through handleLoginOutcome like any task
     * error.
     */
    private Exception createInvalidLoginError() {
        return new Exception(getResources().getString(Strings.msg_invalid_login));
    }

    /**
     * The user is attached as extra data so handleVerifyResult can return it after the license
     * check.
     */
    private NovoTask createSubscriptionTask(NovoUser user) {
        NovoTask task = NovoSubscription.createLicenseCheckTask(user, appId);
        task.setExtraData(user);
        return task;
    }

}
