/*
 * Sets up the Novo SDK session for the app and drives the screens and analytics around login. At
 * start-up it clears the logged-in flag and runs AppInitializer. The base class then pulls REST
 * settings and session options from the overrides here, and the session options come mostly from
 * manifest meta-data. When the base class reports an open session, UserSessionManager.startSession
 * is called with this object as its listener. The listener callbacks then switch the current
 * OETActivity's loading indicator, open customer or ship-to selection screens, show auth errors,
 * or, on success, set the logged-in flag and start analytics.
 */
package com.welviro.oetouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.welviro.oetouch.init.AppInitializer;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.navigation.ActivityNavigator;
import com.welviro.sdk.BaseNovoApplication;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.SessionState;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.Completion;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * Extends the {@link BaseNovoApplication} class.
 */
public class OETApplication extends BaseNovoApplication implements UserSessionManager.SessionListener {
    /**
     * Set true only in onError when it receives a null exception, and read from anywhere through
     * isLoggedIn.
     */
    private boolean loggedIn;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared before AppInitializer runs, so isLoggedIn reports false until the session
        // listener reports success.
        loggedIn = false;

        AppInitializer.initialize(this);
    }

    public static boolean isLoggedIn(Context context) {
        // Works from any Context because it goes through getApplicationContext, but the cast
        // throws ClassCastException if the application object is not an OETApplication.
        return ((OETApplication)context.getApplicationContext()).loggedIn;
    }

    @Override
    protected RestConfiguration getRestConfiguration() {
        RestConfiguration cfg = new RestConfiguration(
                R.raw.innovo_keystore);
        // Ties the REST layer to this app's content provider authority, alongside the keystore
        // read from the raw resource.
        cfg.setAppContentAuthority(OetouchContract.contentUri);
        return cfg;
    }

    @Override
    protected NovoSessionOptions getSessionOptions() {
        // These defaults survive only when the package lookup fails or the manifest has no
        // meta-data bundle at all.
        boolean signUpAddlRequired = false;
        boolean signUpAllowed = true;
        boolean useApiPwdReset = false;
        boolean anonymous = false;
        boolean crossDomain = false;
        String domain = "default-domain.example";

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Once a meta-data bundle exists, Bundle lookups replace every default, so a missing
            // boolean key gives false and a missing domain key gives null. For example,
            // signUpAllowed becomes false if its key is absent.
            if(appInfo.metaData != null) {
                domain = appInfo.metaData.getString("com.welviro.oetouch.NovoDomainName");
                anonymous = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoAnonymousLogin");
                signUpAllowed = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoSignUpAllowed");
                signUpAddlRequired = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoSignUpAddlRequired");
                useApiPwdReset = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoUseApiPwdReset");
                crossDomain = appInfo.metaData.getBoolean("com.welviro.oetouch.NovoCrossDomainAllowed");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the defaults
        }

        NovoSessionOptions options = new NovoSessionOptions();
        // Alias login and remember-me are always on, whatever the manifest says.
        options.setAliasAllowed(true);
        options.setAnonymousAllowed(anonymous);
        options.setSignUpAllowed(signUpAllowed);
        options.setDomain(domain);
        options.setSignUpAddlRequired(signUpAddlRequired);
        options.setUseApiPasswordReset(useApiPwdReset);
        options.setLogoResourceId(R.drawable.ic_drawer_logo);
        options.setRememberMe(true);
        options.setCrossDomainAllowed(crossDomain);

        // These are colour resource ids, not colour values, passed to the SDK's login, sign-up and
        // password-reset screens.
        options.setLoginPageColor(R.color.login_bg);
        options.setLoginButtonColor(R.color.login_btn);
        options.setLoginSignUpPromptColor(R.color.login_su_txt);
        options.setLoginSignUpBtnColor(R.color.login_su_btn);
        options.setLoginForgotPwdBtnColor(R.color.login_forgot);
        options.setLoginGuestBtnColor(R.color.login_guest);

        options.setSignupPageColor(R.color.signup_bg);
        options.setSignupButtonColor(R.color.signup_req);

        options.setPwdResetPageColor(R.color.pwd_bg);
        options.setPwdResetBtnColor(R.color.pwd_reset);

        return options;
    }

    @Override
    protected void onSessionError(final Exception exception) {
        // The dialog needs an activity context, so the work goes through runWhenActivityReady. A
        // FragmentActivity gets the SDK OptionDialog through its support fragment manager; any
        // other context gets a plain AlertDialog with the exception message and an OK button that
        // only dismisses it.
        runWhenActivityReady(new ContextCallback() {
            @Override
            public void onContextReady(Context activityContext) {
                if(activityContext instanceof FragmentActivity) {
                    OptionDialog.showErrorMessage(((FragmentActivity)activityContext).getSupportFragmentManager(), R.string.title_auth_error, exception);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle(R.string.title_auth_error);
                    builder.setMessage(exception.getMessage());
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onSessionReady(SessionManager sessionManager, SessionState status) {
        super.onSessionReady(sessionManager, status);
        // Only open states start the user session; the third argument is true just when the state
        // is OpenRecalled.
        if(status.isOpen()) {
            UserSessionManager.startSession(this, this, status == SessionState.OpenRecalled);
        }
    }

    @Override
    protected void onSessionAvailable(SessionManager sessionManager) {
        super.onSessionAvailable(sessionManager);
        // Runs the session timeout check each time the base class reports a session available.
        UserSessionManager.checkSessionTimeout(this);
    }

    @Override
    protected boolean needsSession(Activity activity) {
        // Only MainActivity requires a session; every other activity returns false.
        return activity instanceof MainActivity;
    }


    @Override
    protected void setLoading(boolean isLoading, Activity activity) {
        // Activities that are not OETActivity have no loading indicator, so the call does nothing
        // for them.
        if(activity instanceof OETActivity)
            ((OETActivity)activity).showLoading(isLoading);
    }

    /*
     * B: implementing UserSessionManager.SessionListener
     */

    @Override
    public void onError(Exception e) {
        // The spinner turned on in onLoginFinished is cleared first, whatever the outcome.
        setLoading(false, getCurrentActivity());

        // A null exception is how the listener signals a successful login here.
        if (e == null) {
            loggedIn = true;
            // Analytics starts only when the user has not logged out. The completion's first
            // argument is read as a Boolean, and only a true value records the login event.
            if (!UserSessionManager.isLoggedOut()) {
                AnalyticsTracker.start(this, new Completion() {
                    @Override
                    public void onComplete(Object o, Object o1) {
                        handleResult((Boolean)o, (Exception) o1);
                    }

                    public void handleResult(Boolean o, Exception e) {
                        if(o) {
                            com.welviro.oetouch.analytics.AnalyticsTracker.trackLogin(OETApplication.this);
                        }
                    }



                });
            }
        }
        else {
            // Real errors reuse the same auth-error dialog path as SDK session errors.
            onSessionError(e);
        }
    }

    @Override
    public void onLoginFinished() {
        // The spinner stays on until onError, onShipToRequired or onShipTosLoaded turns it off.
        setLoading(true, getCurrentActivity());
    }

    @Override
    public void onShipToRequired() {
        setLoading(false, getCurrentActivity());
        this.runWhenActivityReady(new ContextCallback() {
            @Override
            public void onContextReady(Context activityContext) {
                // Sends the user to the customer selection prompt, because a ship-to must be
                // chosen before continuing.
                activityContext.startActivity(ActivityNavigator.createIntent(ActivityNavigator.LoginPrompt.SelectCustomer, activityContext));
            }
        });
    }

    @Override
    public void onShipTosLoaded(final List<Customer> shipTos) {
        setLoading(false, getCurrentActivity());
        this.runWhenActivityReady(new ContextCallback() {
            @Override
            public void onContextReady(Context activityContext) {
                Intent i = ActivityNavigator.createIntent(ActivityNavigator.LoginPrompt.SelectShipTo, activityContext);
                // The loaded list travels to the ship-to prompt inside the intent, so the screen
                // gets it without reloading.
                ActivityNavigator.putShipTos(i, shipTos);
                activityContext.startActivity(i);
            }
        });
    }

    @Override
    public void onLoginStarted(UserSessionManager.LoginType type) {
        Activity current = getCurrentActivity();
        // Only an OETActivity is told which login type started; other activities are skipped.
        if(current instanceof OETActivity)
            ((OETActivity)current).onLoginStarted(type);
    }

    /*
     * E: implementing UserSessionManager.SessionListener
     */

    @Override
    protected String getClientId() {
        return "com.welviro.oetouch";
    }
}
