/*
 * Tracks the foreground activity and starts a session the first time a non-login activity resumes
 * before SessionManager is initialized. onCreate initializes NovoSdk with the subclass's
 * RestConfiguration. onActivityResumed then records the activity, keeps the login screen
 * exclusive, and either reports an authorized session to the subclass or calls startSession. Last,
 * it runs any callback deferred by runWhenActivityReady. Subclasses supply the client id, REST
 * configuration, session options and error handling, and may override needsSession,
 * onSessionAvailable, onSessionReady and setLoading.
 */
package com.welviro.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.ui.LoginActivity;

/** Novo Application class. */
public abstract class BaseNovoApplication extends Application {

    /**
     * Set when a LoginActivity resumes and cleared only when a LoginActivity is destroyed while
     * finishing; while it is set, other live activities that resume are finished.
     */
    private static boolean loginActivityShown;
    /**
     * Guards startSession so only one SessionManager.start is in flight; the session listener
     * clears it whatever the outcome.
     */
    private boolean initializing;

    private Activity currentActivity;

    /**
     * Holds at most one deferred callback, so a second deferral before the next resume replaces
     * the first.
     */
    private ContextCallback pendingCallback;

    public static BaseNovoApplication getInstance(Context context) {
        // The cast only succeeds when the app's Application class is a subclass of this one;
        // otherwise a ClassCastException is thrown.
        return (BaseNovoApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // NovoSdk must be set up here, before any session or user code reads its store or
        // configuration.
        super.onCreate();

        // Initialize the SDK's global state
        NovoSdk.initialize(this, this.getRestConfiguration());
    }

    // Activity tracking

    protected final Activity getCurrentActivity() {
        return this.currentActivity;
    }

    /** Returns the current activity, or this application if there is none. */
    protected final Context getActiveContext() {
        return this.currentActivity == null ? this : this.currentActivity;
    }

    public final void runWhenActivityReady(ContextCallback callback) {
        // A finishing activity counts as no activity, so the callback waits for the next resume
        // instead of getting a dying context.
        if (this.currentActivity == null || this.currentActivity.isFinishing()) {
            this.pendingCallback = callback;
        } else {
            // Runs synchronously on the caller's thread with the live activity.
            callback.onContextReady(this.currentActivity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        // Only cleared when the destroyed activity is still the current one, because another
        // activity may already have resumed and replaced it.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }

        if (activity instanceof LoginActivity) {
            // A LoginActivity destroyed without finishing, such as during recreation, leaves the
            // flag set.
            if (activity.isFinishing()) {
                loginActivityShown = false;
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
        if (activity instanceof LoginActivity) {
            loginActivityShown = true;
        }

        // While the login screen is up, any other live activity that comes forward is closed and
        // nothing below runs for it, so a pending callback stays queued.
        if (this.isNonLoginActive(activity) && loginActivityShown) {
            activity.finish();
        } else {
            if (SessionManager.isInitialized()) {
                // needsSession is false by default, so onSessionAvailable only fires for
                // subclasses that override it.
                if (this.needsSession(activity)) {
                    SessionManager manager = SessionManager.getInstance();
                    if (manager.isAuthorized()) {
                        this.onSessionAvailable(manager);
                    }
                }
            } else if (this.isNonLoginActive(activity)) {
                // SessionManager is not initialized, and activity is not the login screen
                this.startSession(activity);
            }

            // The field is cleared before the callback runs, so a callback that defers again is
            // neither lost nor run twice.
            ContextCallback callback = this.pendingCallback;
            if (callback != null) {
                this.pendingCallback = null;
                callback.onContextReady(this.currentActivity);
            }
        }
    }

    public void onActivityStarted(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    // Creating Session

    /** Return true if activity requires a session */
    protected boolean needsSession(Activity activity) {
        return false;
    }

    private boolean isNonLoginActive(Activity activity) {
        // True for an activity that is neither a LoginActivity nor already finishing.
        return !(activity instanceof LoginActivity) && !activity.isFinishing();
    }

    private void startSession(final Activity activity) {
        if (!this.initializing) {
            this.initializing = true;

            NovoSessionOptions options = this.getSessionOptions();

            // setLoading gets true here and false in the listener, whether or not the session
            // opened.
            this.setLoading(true, activity);
            SessionManager.start(
                    this.getActiveContext(),
                    this.getClientId(),
                    options,
                    new SessionManager.SessionListener() {
                        @Override
                        public void onSessionChanged(
                                SessionManager manager, SessionState state, Exception error) {
                            // Reset first so that a later resume can start a new attempt.
                            BaseNovoApplication.this.initializing = false;
                            BaseNovoApplication.this.setLoading(
                                    false, BaseNovoApplication.this.currentActivity);

                            if (error == null) {
                                BaseNovoApplication.this.onSessionReady(manager, state);
                            } else {
                                // On failure the manager is asked to retry and the current
                                // activity is dropped. getActiveContext then falls back to the
                                // application, and runWhenActivityReady defers until the next
                                // resume, before the subclass hears of the error.
                                manager.retryOpen();
                                BaseNovoApplication.this.currentActivity = null;
                                BaseNovoApplication.this.onSessionError(error);
                            }
                        }
                    });
        }
    }

    protected void onSessionAvailable(SessionManager manager) {}

    protected void onSessionReady(SessionManager manager, SessionState state) {}

    /**
     * No-op hook; overrides can show or hide progress, and the activity passed in may be null.
     */
    protected void setLoading(boolean loading, Activity activity) {}

    // Abstract methods

    protected abstract String getClientId();

    protected abstract RestConfiguration getRestConfiguration();

    protected abstract NovoSessionOptions getSessionOptions();

    protected abstract void onSessionError(Exception error);

    // Inner Classes

    /** Callback for when activity is ready and passed in as a context. */
    public interface ContextCallback {
        void onContextReady(Context context);
    }
}
