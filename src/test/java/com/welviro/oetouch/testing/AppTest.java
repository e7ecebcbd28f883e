package com.welviro.oetouch.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.oetouch.ui.MainActivity;
import com.welviro.sdk.CachedTokenInfo;
import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SessionToken;
import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.util.Completion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.BackendServer;

/**
 * Base of the app's tests: starts the backend stand-in on a free port, points the platform URL at
 * it, and clears the process-wide state that a new process would not have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer stub;

    @Before
    public void startStub() throws Exception {
        resetStatics();
        stub = BackendServer.start(0);
        System.setProperty(RestConfiguration.PLATFORM_URL_PROPERTY, "http://127.0.0.1:" + stub.port());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores what a past successful login leaves behind (the user with its token, the account and
     * the licence check date), using the SDK's own calls and caches, so that MainActivity recalls
     * the session.
     */
    protected void recallSession(String username, String password) throws Exception {
        // The SDK's calls need a session holder; the activity that starts one comes later.
        java.lang.reflect.Constructor<com.welviro.sdk.SessionManager> holder = com.welviro.sdk.SessionManager.class
                .getDeclaredConstructor(Context.class, String.class, com.welviro.sdk.NovoSessionOptions.class);
        holder.setAccessible(true);
        setStatic(com.welviro.sdk.SessionManager.class, "instance", holder.newInstance(app(), "com.welviro.oetouch", null));
        NovoTaskResult login = await(done -> NovoUser.createLoginTask(username, password, "oetouch")
                .execute(app(), (task, result) -> done.set(result)));
        assertTrue("login " + login.getError(), login.succeeded());
        NovoUser user = login.getValue();
        NovoAccount account = await(done -> NovoAccount.fetchAccountOrDefault(app(), null, "oetouch",
                (Completion<NovoAccount, Exception>) (value, e) -> done.set(value)));
        SessionToken token = await(done -> SessionToken.requestToken(app(), account, "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET", user.getAlias(), (Completion<SessionToken, Exception>) (value, e) -> done.set(value)));
        NovoUser.cacheUserAndToken(user, token);
        account.cache();
        CachedTokenInfo info = CachedTokenInfo.recallToken();
        info.setAccountId(account.getAccountId());
        info.setCachedUserId(user.getUsername());
        info.setLicenseCheckDate(new Date());
        info.cache();
        setStatic(NovoUser.class, "currentUser", null);
        setStatic(com.welviro.sdk.SessionManager.class, "instance", null);
    }

    protected MainActivity startMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c.get();
    }

    /** Runs the main looper until the condition holds, while background calls to the stub finish. */
    protected void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holder for a value that arrives on another thread or a later looper turn. */
    protected static final class Box<T> {
        volatile T value;
        volatile boolean set;
        public void set(T v) { value = v; set = true; }
    }

    protected interface Call<T> { void run(Box<T> done) throws Exception; }

    protected <T> T await(Call<T> call) throws Exception {
        Box<T> box = new Box<>();
        call.run(box);
        waitUntil("result", () -> box.set);
        return box.value;
    }

    /** The next activity started from the given one, as Robolectric recorded it. */
    protected static Intent nextStarted(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", i);
        return i;
    }

    /** All texts shown under a view, depth first. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Process-wide singletons of the app and the SDK: a fresh process starts without them. */
    private static void resetStatics() throws Exception {
        setStatic(com.welviro.sdk.SessionManager.class, "instance", null);
        setStatic(NovoUser.class, "currentUser", null);
        setStatic(com.welviro.sdk.BaseNovoApplication.class, "loginActivityShown", false);
        setStatic(com.welviro.sdk.push.PushNotificationService.class, "handler", null);
        setStatic(com.welviro.sdk.ui.dialogs.LoadingDialog.class, "mainHandler", null);
        setStatic(com.welviro.oetouch.managers.CartManager.class, "instance", null);
        setStatic(com.welviro.oetouch.managers.CartManager.class, "cartItemCount", 0);
        setStatic(com.welviro.oetouch.managers.OrderSettings.class, "instance", null);
        setStatic(com.welviro.oetouch.managers.SessionManager.class, "instance", null);
        setStatic(com.welviro.oetouch.managers.UserSessionManager.class, "listener", null);
        setStatic(com.welviro.oetouch.managers.UserSessionManager.class, "session", null);
        ((java.util.concurrent.atomic.AtomicBoolean) getStatic(com.welviro.sdk.analytics.AnalyticsTracker.class, "started")).set(false);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
