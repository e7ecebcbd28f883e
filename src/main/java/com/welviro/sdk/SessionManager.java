/*
 * Manages one process-wide session. start creates or reuses the instance, then either reports an
 * already open state or opens a session. When a user is logged in, opening fetches the account,
 * refreshes the access token and applies HTTP headers to that account. Without a logged-in user it
 * launches LoginActivity, whose parcelled LoginResultHandler later calls back into the instance to
 * set the state and fetch the account. isAuthorized re-checks the token and a cached license date
 * and starts a subscription check once that date is over a day old; a failed check logs out and
 * reopens the login screen.
 */
package com.welviro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.ui.LoginActivity;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManager {
    /**
     * Shared singleton, created once in start and read through getInstance.
     */
    private static SessionManager instance = null;

    private Context context;
    private SessionListener listener;
    private String applicationId;
    private SessionState state;
    private NovoSessionOptions sessionOptions;
    /**
     * When the license was last confirmed. isLicenseCurrent treats it as valid for 24 hours, and a
     * null value forces a subscription check.
     */
    private Date licenseCheckDate;
    private String token;
    private Date tokenDate;
    private NovoAccount account;
    /**
     * Last time the installation was registered; isAuthorized uses it to call markLicenseCheck at
     * most once per 24 hours.
     */
    private Date lastLicenseCheck;
    /**
     * User id remembered from an earlier session and passed to the login screen when rememberMe is
     * set.
     */
    private String cachedUserId;
    /**
     * Guards refreshToken so only one token request runs at a time. It is set on entry and cleared
     * when a refresh finishes or turns out not to be needed.
     */
    private AtomicBoolean refreshing;

    private SessionManager(Context context, String applicationId, NovoSessionOptions options) {
        // Fails before any state is set; the exception propagates out of start and leaves instance
        // null.
        if (StringUtils.isNullOrEmpty(applicationId)) {
            throw new IllegalStateException("Application ID is required!");
        }

        this.applicationId = applicationId;
        this.context = context;
        this.sessionOptions = options;
        this.refreshing = new AtomicBoolean(false);
        this.state = SessionState.Created;

        // Seeds the token from the user's stored session token, so refreshToken can skip a request
        // while that token is still valid.
        if (NovoUser.isLoggedIn()) {
            SessionToken st = NovoUser.getCurrentUser().getCurrentSessionToken();
            token = st.getAccessToken();
            tokenDate = st.getExpiresOn();
        }

        CachedTokenInfo tokenInfo = CachedTokenInfo.recallToken();
        // The cached account, license date and remembered user id are restored only when the
        // cached token info reports a valid token.
        if (tokenInfo.isValidToken()) {
            account = NovoAccount.recallAccount();
            licenseCheckDate = tokenInfo.getLicenseCheckDate();
            cachedUserId = tokenInfo.getCachedUserId();
        }
    }

    /**
     * Opens a new session, optionally requiring a login if not already logged in.
     *
     * @param loginRequired True to require a login (display the login screen if a user is not already logged in), false otherwise
     *                      to attempt to open a session but do not prompt.
     * @param listener Listener which will receive callback when the session is opened or fails to open.
     **/
    public void openSession(boolean loginRequired, SessionListener listener) {
        openSession(loginRequired, null, listener);
    }

    private void openSession(boolean loginRequired, String errorMsg, SessionListener listener) {
        this.listener = listener;

        if (NovoUser.isLoggedIn()) {
            // OpenRecalled counts as open because its code has bit 0x0200, so isAuthorized will
            // check this session.
            state = SessionState.OpenRecalled;
            this.fetchAccount(new Completion<NovoAccount, Exception>() {
                @Override
                public void onComplete(NovoAccount value, Exception exception) {
                    onAccountFetched(value, exception);
                }

                public void onAccountFetched(NovoAccount result, Exception exception) {
                    if (result != null) {
                        account = result;
                        // A false return means a request was started or one is already running.
                        // When a request was started, its callback sends the notification, so none
                        // is sent here.
                        if (refreshToken(token, tokenDate)) {
                            notifyListener(exception);
                        }
                    }
                    else {
                        state = SessionState.OpenDisconnected;
                        notifyListener(exception);
                    }
                }
            });

            // Allow some initial time to run before doing a license check
            NovoSdk.getMainHandler().postDelayed(new Runnable() {
                public void run() {
                    markLicenseCheck();
                }
            }, 5000L);
        } else {
            // With no logged-in user and no login required, nothing happens and the listener is
            // not called.
            if (loginRequired && context != null) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("com.welviro.sdk.APPID", this.applicationId);
                intent.putExtra("com.welviro.sdk.SESSION_OPTS", this.sessionOptions);
                // The handler travels through the intent as a Parcelable that carries no data; it
                // reaches this manager through getInstance when login finishes.
                intent.putExtra("com.welviro.sdk.LOGIN_COMPLETION", new LoginResultHandler());

                if (this.sessionOptions.rememberMe()) {
                    // This may be null when no user id has been remembered.
                    intent.putExtra("com.welviro.sdk.REM_ME", this.cachedUserId);
                }

                if (!StringUtils.isNullOrEmpty(errorMsg)) {
                    intent.putExtra("com.welviro.sdk.INIT_ERR", errorMsg);
                }

                context.startActivity(intent);
            }
        }
    }

    /** Terminates an active session and un-caches any session information. **/
    public void logOut() {
        NovoUser.logOut();
        // tokenDate and account are kept. The next refreshToken sees an empty token and requests a
        // new one if an account is known.
        this.token = null;
        this.licenseCheckDate = null;

        CachedTokenInfo.clearToken();
        this.state = SessionState.Closed;
    }

    /**
     * Logs out and opens the session again, showing the login screen.
     **/
    public void retryOpen() {
        restart((String)null);
    }

    public void restart(String errorMsg) {
        logOut();
        // Reuses the last listener, so whoever registered through start or openSession hears the
        // outcome.
        openSession(true, errorMsg, listener);
    }

    /**
     * Setup HTTP headers with current user credentials and determine if the current user is authorized to reach the
     * server API.
     *
     * If authorized, this method performs a periodic license check (Throttled to a maximum of ONCE per 24 hour period)
     * to confirm if the current user is still authorized to log in.    The license check will not be performed if the
     * maximum check frequency has not elapsed.
     *
     * @return False if an open session's token refresh or license check did not succeed, true otherwise
     **/
    public boolean isAuthorized() {
        boolean result = true;

        if (NovoUser.isLoggedIn() && state.isOpen()) {
            // Because of short-circuit evaluation, the license check runs only when refreshToken
            // returns true. While a refresh is in flight the result is false and no subscription
            // check starts.
            result = refreshToken(token, tokenDate) && isLicenseCurrent();
            Date now = new Date();
            // With no earlier mark, sinceLast is Long.MAX_VALUE, so the first authorized call
            // marks at once. Example: a mark 25 hours ago gives 90,000,000 ms, which is above
            // 86,400,000, so it marks again.
            long sinceLast = lastLicenseCheck != null ? now.getTime() - lastLicenseCheck.getTime() : Long.MAX_VALUE;

            // Periodic mark of the license being active
            // MAX ONCE / 24 HRS
            if (sinceLast >= 86400000L) {
                markLicenseCheck();
            }
        }

        return result;
    }


    public static void start(Context context, String applicationId, NovoSessionOptions options, SessionListener listener) {
        // Only creation is synchronized; the field updates and the open below run outside the
        // lock.
        synchronized (SessionManager.class) {
            if (instance == null) {
                instance = new SessionManager(context, applicationId, options);
            }
        }

        // Later calls replace the context, listener and options but keep the application id from
        // the first call.
        instance.context = context;
        instance.listener = listener;
        instance.sessionOptions = options;

        // An already open session reports its state again with no error instead of reopening.
        if (instance.state.isOpen()) {
            instance.notifyListener(null);
        }
        else {
            instance.openSession(true, listener);
        }
    }

    /** Returns a reference to the active session **/
    public static synchronized SessionManager getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public String getApplicationId() { return applicationId; }

    /**
     * Refreshes this device's installation record with the given push registration id.
     **/
    public void registerDevice(Context context, String pushId) {
        NovoInstallation.refreshInstallation(context, pushId, applicationId);
    }

    public NovoAccount getAccount() {
        return account;
    }

    private void fetchAccount(Completion<NovoAccount, Exception> completion) {
        NovoAccount acct = this.account;

        // With no account yet, the user's subdomain takes priority over the options' domain; a
        // null or empty subdomain falls back to the override.
        if (acct == null) {
            String domainOverride = sessionOptions.getDomain();
            String userDomain = NovoUser.getCurrentUser().getSubDomain();
            String domain = !StringUtils.isNullOrEmpty(userDomain) ? userDomain : domainOverride;

            NovoAccount.fetchAccountOrDefault(context, null, domain, completion);
        }
        else {
            // A known account is fetched by its id with no domain.
            NovoAccount.fetchAccountOrDefault(context, acct.getAccountId(), null, completion);
        }
    }
    /*
        Requests a new token when the current one is missing or expires within a day and an account is known;
        otherwise only applies the HTTP headers. Returns false while a refresh is running or has just been started.
    */
    private boolean refreshToken(String token, Date expires) {
        boolean refreshed = true;

        // getAndSet makes entry atomic. A second caller sees true and returns false without
        // touching the token.
        if (this.refreshing.getAndSet(true)) {
            refreshed = false;
        }
        else {
            // Integer division truncates, so anything under 24 hours left counts as 0 days and
            // triggers a request; a null date also gives 0.
            long daysUntilExpires = daysUntil(expires);

            // With no account, headers cannot be set and no token can be requested, so the method
            // only clears the flag and reports success.
            if ((daysUntilExpires > 0 && !StringUtils.isNullOrEmpty(token)) || this.account == null) {
                if (this.account != null) {
                    applyHeaders();
                }
                this.refreshing.set(false);
            }
            else {
                NovoUser user = NovoUser.getCurrentUser();
                String userId = user != null ? user.getAlias() : null;

                // The request is asynchronous. Its callback, not this call, sets the state,
                // notifies the listener and clears the flag.
                refreshed = false;
                SessionToken.requestToken(context,
                        this.account,
                        "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
                        userId, new Completion<SessionToken, Exception>() {
                            @Override
                            public void onComplete(SessionToken value, Exception exception) {
                                onTokenFetched(value, exception);
                            }

                            public void onTokenFetched(SessionToken result, Exception exception) {
                                if (result != null) {
                                    applyToken(result);
                                    applyHeaders();

                                    // Keeps a more specific open state such as OpenRecalled or
                                    // OpenActivated; only states that are not open move to Open.
                                    if (!state.isOpen()) {
                                        state = SessionState.Open;
                                    }

                                    notifyListener(null);
                                }
                                else {
                                    state = SessionState.OpenDisconnected;
                                    notifyListener(exception);
                                }

                                // The flag is cleared on both success and failure so later calls
                                // can request again.
                                refreshing.set(false);
                            }
                        });
            }
        }

        return refreshed;
    }

    private long daysUntil(Date datePoint)
    {
        if (datePoint == null) {
            return 0;
        }

        Calendar now = Calendar.getInstance();
        long deltaMillis = datePoint.getTime() - now.getTimeInMillis();

        // Example: an expiry 36 hours away is 129,600,000 ms, which divides to 1 day, while 12
        // hours away gives 0. An expiry 36 hours in the past gives -1.
        return deltaMillis / 86400000L;
    }

    private void applyToken(SessionToken result) {
        token = result.getAccessToken();
        tokenDate = result.getExpiresOn();

        // Stores the new token with the user, so a later construction can seed the token and
        // expiry from it.
        NovoUser.cacheUserAndToken(NovoUser.getCurrentUser(), result);
    }

    private void applyHeaders()
    {
        Map<String, String> headers = new HashMap<>();
        // Reads the current token field, so when a new token arrives this must run after
        // applyToken.
        headers.put("Authorization", String.format("Bearer %s", this.token));
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("INNOVO-APPLICATION-ID", this.applicationId);
        headers.put("INNOVO-DEVICE-ID", NovoInstallation.getStoredInstallationId(applicationId));
        headers.put("INNOVO-USER-TYPE", NovoUser.getCurrentUser().getUserClassification());
        headers.put("INNOVO-BUNDLE-ID", context.getPackageName());

        // Requires an account; both callers ensure one is set before calling.
        this.getAccount().setHttpHeaders(headers);
    }

    private void cacheSessionInfo()
    {
        CachedTokenInfo tokenInfo = CachedTokenInfo.recallToken();

        // Runs after a successful subscription check or login, so the license date becomes the
        // current time.
        licenseCheckDate = Calendar.getInstance().getTime();
        if (account != null) {
            account.cache();
            tokenInfo.setAccountId(account.getAccountId());
        }

        NovoUser user = NovoUser.getCurrentUser();
        if (!StringUtils.isNullOrEmpty(user.getSubscriberId())) {
            tokenInfo.setSubscriberId(user.getSubscriberId());
        }

        // API users are remembered by alias and other users by username; anonymous users are never
        // remembered.
        if (sessionOptions.rememberMe() && !user.isAnonymousUser()) {
            cachedUserId = user.isApiUser() ? user.getAlias() : user.getUsername();
            tokenInfo.setCachedUserId(cachedUserId);
        }

        tokenInfo.setLicenseCheckDate(licenseCheckDate);
        tokenInfo.cache();
    }

    private boolean isLicenseCurrent() {
        Calendar now = Calendar.getInstance();
        boolean result = false;

        if (licenseCheckDate != null) {
            long deltaMilli = now.getTime().getTime() - licenseCheckDate.getTime();
            // Example: a check 23 hours ago gives 82,800,000 ms, under the limit, so the license
            // is current. A check 25 hours ago gives false and starts a new check.
            result = (deltaMilli < 86400000L);
        }

        if (!result) {
            // The check is asynchronous, so this call still returns false even if the check later
            // succeeds; a success updates licenseCheckDate for the next call.
            checkSubscription();
        }

        return result;
    }

    private void checkSubscription() {
        // Without a network the check is skipped and the stale date stays in place, so
        // isLicenseCurrent keeps returning false.
        if (NovoSubscription.isNetworkAvailable(context)) {
            NovoSubscription.createLicenseCheckTask(NovoUser.getCurrentUser(), applicationId)
                    .execute(context, new NovoTask.OnTaskCompleteListener() {
                        public void onTaskComplete(NovoTask task, NovoTaskResult result) {
                            if (result.failed()) {
                                // A failed check logs out and shows the login screen with the
                                // error message.
                                restart(result.getError().getMessage());
                            } else {
                                cacheSessionInfo();
                            }
                        }
                    });
        }
    }

    private void notifyListener(final Exception error) {
        if (listener != null) {
            listener.onSessionChanged(this, state, error);
        }
    }

    private void markLicenseCheck() {
        lastLicenseCheck = new Date();
        // Marking also registers the device installation again for the current user.
        NovoInstallation.registerInstallation(this.context, this.applicationId, NovoUser.getCurrentUser());
    }

    /** Implement this interface to receive a notification when session changes occur. **/
    public interface SessionListener {
        void onSessionChanged(SessionManager session, SessionState state, Exception error);
    }

    /**
     * Carries no fields, so writing the parcel does nothing and each unparcel yields a fresh
     * handler.
     */
    private static class LoginResultHandler implements LoginActivity.LoginCompletion {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {
        }

        public LoginResultHandler() {
        }

        public static final Parcelable.Creator<LoginResultHandler> CREATOR = new Creator<LoginResultHandler>() {
            @Override
            public LoginResultHandler createFromParcel(Parcel source) {
                return parseParcel(source);
            }

            public LoginResultHandler parseParcel(Parcel in) {
                return new LoginResultHandler();
            }

            @Override
            public LoginResultHandler[] newArray(int count) {
                return createArray(count);
            }

            public LoginResultHandler[] createArray(int count) {
                return new LoginResultHandler[0];
            }
        };

        @Override
        public void onLoginComplete(final LoginActivity activity, NovoUser user, boolean passwordExpired, Exception error) {
            final SessionManager manager = getInstance();

            // A failed login leaves any earlier token and account untouched and fetches nothing.
            if (error != null || user == null) {
                manager.state = SessionState.ClosedLoginFailed;

                if (manager.listener != null) {
                    manager.listener.onSessionChanged(manager, manager.state, error);
                }
            } else {
                // The state is OpenActivated when the password has expired or no license date is
                // cached yet, and Open otherwise.
                manager.state = passwordExpired || manager.licenseCheckDate == null ? SessionState.OpenActivated : SessionState.Open;

                if (NovoUser.isLoggedIn()) {
                    SessionToken st = NovoUser.getCurrentUser().getCurrentSessionToken();
                    manager.token = st.getAccessToken();
                    manager.tokenDate = st.getExpiresOn();
                }

                // Clearing the account makes fetchAccount look it up by domain for the user who
                // just logged in.
                manager.account = null;
                manager.fetchAccount(new Completion<NovoAccount, Exception>() {
                    @Override
                    public void onComplete(NovoAccount value, Exception exception) {
                        onAccountFetched(value, exception);
                    }

                    public void onAccountFetched(NovoAccount result, Exception exception) {
                        // The login screen closes once the fetch finishes, whether or not it
                        // succeeded.
                        activity.dismissLogin();
                        if (result != null) {
                            manager.account = result;
                            // Caching before refreshToken records the license date and the
                            // remembered user for this login.
                            manager.cacheSessionInfo();
                            if (manager.refreshToken(manager.token, manager.tokenDate)) {
                                manager.notifyListener(exception);
                            }
                        } else {
                            manager.state = SessionState.OpenDisconnected;
                            manager.notifyListener(exception);
                        }
                    }
                });
                // Runs right away, not after the fetch, so the installation is registered as soon
                // as login succeeds.
                manager.markLicenseCheck();
            }
        }
    }
}
