package com.welviro.oetouch.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.CustomerSearchActivity;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.navigation.HomeItem;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.CachedTokenInfo;
import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SessionToken;
import com.welviro.sdk.rest.RestConfiguration;
import com.welviro.sdk.ui.LoginActivity;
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
import org.robolectric.shadows.ShadowDialog;

import stub.BackendServer;

/**
 * Base of the app's tests: starts the backend stand-in on a free port, points the platform URL at
 * it, and clears the process-wide state that a new process would not have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer stub;
    private ActivityController<MainActivity> launcher;
    private ActivityController<? extends Activity> top;

    @Before
    public void startStub() throws Exception {
        resetStatics();
        stub = BackendServer.start(0);
        System.setProperty(RestConfiguration.PLATFORM_URL_PROPERTY, "http://127.0.0.1:" + stub.port());
    }

    /** Lets what the test set going finish (until the stub has had no request for half a second), so nothing lands in the next test. */
    @After
    public void stopStub() throws Exception {
        int seen = -1;
        long quietSince = 0, end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            int now = stub.requests().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 500) {
                break;
            }
            Thread.sleep(20);
        }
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
    private boolean recalledCustomer;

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
        recalledCustomer = user.getUserType() == NovoUser.UserType.Customer;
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
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        waitForSession();
        return launcher.get();
    }

    /**
     * A recalled customer's login loads the user and picks the default ship-to in the background,
     * after home already shows: calls made before then go without a customer.
     */
    protected void waitForSession() {
        if (recalledCustomer) {
            waitUntil("the recalled login's ship-to", () -> UserSessionManager.getUser() != null
                    && UserSessionManager.getCustomerId() != null);
        }
    }

    protected MainActivity main() {
        return launcher.get();
    }

    /** The page MainActivity shows. */
    protected BaseFragment page() {
        return main().getNavigator().getCurrentView();
    }

    /** Taps the home list item that opens the page and waits for that page. */
    protected <T extends BaseFragment> T open(PageId id, Class<T> type) {
        ListView list = page().getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HomeItem && ((HomeItem) item).getPageId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return showing(type);
            }
        }
        throw new AssertionError("no home item " + id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends BaseFragment> T showing(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(page()) && page().getView() != null);
        return (T) page();
    }

    /** A camera app that takes the capture intent, with the camera permission granted. */
    protected void installCamera() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A recalled salesperson has no customer yet: MainActivity opens the picker, which answers with the customer. */
    protected void pickCustomer(String customerId) {
        Intent[] prompt = new Intent[1];
        waitUntil("customer prompt", () -> (prompt[0] = shadowOf(main()).getNextStartedActivity()) != null);
        deliverToMain(prompt[0]);
        Intent picker = nextStarted(main());
        assertEquals(CustomerSearchActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(main()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("cust_search.custId", customerId));
        waitUntil("customer " + customerId + " logged in", () -> customerId.equals(UserSessionManager.getCustomerId())
                && UserSessionManager.getUser() != null);
    }

    /** Hands MainActivity an intent that was started for it (it is single-top). */
    protected void deliverToMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        launcher.newIntent(intent);
        idle();
    }

    /** Starts the activity the app starts next, which must be of this type, over MainActivity. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent intent = waitForStart(type);
        launcher.pause();
        top = Robolectric.buildActivity(type, intent).setup();
        idle();
        return (T) top.get();
    }

    /** Waits until an activity of this type is started (by the app, after background work) and returns its intent. */
    protected Intent waitForStart(Class<? extends Activity> type) {
        waitUntil(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(launcher.get()).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return nextStarted(launcher.get());
    }

    /** The activity started by startNext has finished: its result goes back to MainActivity, which resumes. */
    protected void returnToMain() {
        Activity finished = top.get();
        assertTrue(finished + " finished", finished.isFinishing());
        top.pause();
        shadowOf(launcher.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        launcher.resume();
        top.stop().destroy();
        idle();
    }

    /** Starts the launcher with no session and opens the login screen it asks for. */
    protected LoginActivity startLogin() {
        startMain();
        return startNext(LoginActivity.class);
    }

    /** Texts of the dialogs on screen. */
    protected static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) out.addAll(texts(d.getWindow().getDecorView()));
        }
        return out;
    }

    /** Waits until a dialog shows the text. */
    protected void waitForDialog(String text) {
        try {
            waitUntil("a dialog saying " + text, () -> dialogTexts().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; dialogs show " + dialogTexts() + "; stub got " + stub.requests());
        }
    }

    /** The first request the stub received that starts with this ("METHOD /path?query BODY"), or null. */
    protected String sent(String start) {
        for (String r : stub.requests()) if (r.startsWith(start)) return r;
        return null;
    }

    protected boolean requested(String start) {
        return sent(start) != null;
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
        setStatic(com.welviro.oetouch.ui.BaseFragment.class, "pendingTransition", null);
        setStatic(com.welviro.oetouch.scanner.service.ScannerManager.class, "instance", null);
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
