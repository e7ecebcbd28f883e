/*
 * Fakes fingerprint hardware with one enrolled finger, turns on the Settings fingerprint switch,
 * logs out, and logs in by typing in LoginActivity. That typed login must send exactly one POST
 * /login and then one licence check. A second LoginActivity, built from the same intent, must open
 * the fingerprint dialog. A simulated successful authentication must then send another POST /login
 * with the typed pair, followed by a second licence check. Login counts are measured from a
 * baseline taken after logout, so logins made earlier in the test are not counted.
 */
package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.AppResources;
import com.welviro.sdk.ui.LoginActivity;
import com.johnstonesupply.oetouch.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * With the Settings switch on, a typed login caches the credentials; on the next start the
 * fingerprint dialog replays them to /login, and that login meets the licence check like any other.
 */
public class FingerprintLoginTest extends AppTest {

    @Test
    public void fingerprintReplaysCachedCredentials() throws Exception {
        // A device with an enrolled finger.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The hardware flag and one default fingerprint are what leave the Settings switch
        // enabled, which the assertion below depends on.
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        waitUntil("user loaded", () -> UserSessionManager.getUser() != null);
        main.getNavigator().navigateTo(PageId.Settings);
        idle();
        SwitchCompat use = main.getNavigator().getCurrentView().getView().findViewById(R.id.fingerprint_switch);
        assertTrue(use.isEnabled());
        // Clicking turns caching on, so the next typed login stores the credentials.
        use.performClick();
        idle();

        // Logged out: the typed login caches the credentials, then the licence check refuses the seat.
        main.logout();
        // Baseline for login calls; every later count is relative to it.
        int before = calls("POST /login").size();
        Intent loginScreen = loginIntent(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        idle();
        ((EditText) login.findViewById(AppResources.Ids.username_input)).setText("buyer");
        ((EditText) login.findViewById(AppResources.Ids.password_input)).setText("buyer123");
        login.findViewById(AppResources.Ids.login_button).performClick();
        // The licence check follows a completed login, and the POST /login count must have risen
        // by exactly one.
        waitUntil("licence check", () -> calls("POST /subscriptions/").size() == 1);
        assertEquals(before + 1, calls("POST /login").size());

        // The next start: the fingerprint dialog opens; a recognised finger logs in with the cached pair.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        idle();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("TAG_FINGERPRINT"));
        // Reports success to the authentication the dialog started, which triggers the replayed
        // login.
        sensor.authenticationSucceeds();
        waitUntil("replayed login", () -> calls("POST /login").size() == before + 2);
        // Index before+1 is the second login after the baseline, which is the replayed one.
        String replayed = calls("POST /login").get(before + 1);
        assertTrue(replayed, replayed.contains("username=buyer&password=buyer123"));
        waitUntil("licence check again", () -> calls("POST /subscriptions/").size() == 2);
    }

    /**
     * The login screen may be started from the activity or from the application context, so the
     * helper peeks at both without consuming anything, then takes the intent from whichever one
     * holds it.
     */
    private Intent loginIntent(MainActivity main) {
        waitUntil("login screen", () -> shadowOf(main).peekNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(main).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Keeps the stub's recorded requests whose "METHOD path" text starts with the prefix, in the
     * order the stub's list gives them.
     */
    private List<String> calls(String prefix) {
        return stub.requests().stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
    }
}
