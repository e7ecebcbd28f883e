/*
 * Exercises the SDK login screen that MainActivity opens when there is no session. The tests drive
 * its fields and buttons, then check both the dialogs it shows and the requests the stub records.
 * Each test starts from a fresh login screen opened before it runs. The click helper idles the
 * main looper after each tap, so posted work is done before the next step. The paths covered are a
 * correct password stopped by the seat check, a wrong password, an empty user name, a password
 * reset request, sign-up checks, guest login and a forced password change.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.ui.LoginActivity;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The login screen MainActivity opens when there is no session, and what its buttons do. */
public class LoginTest extends AppTest {
    private LoginActivity login;

    @Before
    public void openLogin() {
        login = startLogin();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
        // Runs posted main-thread work, so that a screen the tap opens, such as the sign-up form,
        // is in place before the next field is typed.
        idle();
    }

    private void signIn(String user, String password) {
        type(R.id.username_input, user);
        type(R.id.password_input, password);
        click(R.id.login_button);
    }

    @Test
    public void rightPasswordEndsAtTheRefusedSeatCheck() {
        signIn("buyer", "buyer123");
        // The stub's seat check refuses, so a correct login ends at this dialog with the login
        // screen still open.
        waitForDialog("No licence seat is available: the subscription for com.welviro.oetouch has no seats.");
        assertTrue(requested("POST /login?username=buyer&password=buyer123"));
        assertTrue(requested("POST /subscriptions/com.welviro.oetouch/checkSeat {\"userId\":\"u-1001\""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordIsInvalidAfterTheApiLoginRetry() {
        signIn("buyer", "buyer999");
        waitForDialog(app().getString(R.string.msg_invalid_login));
        assertTrue(requested("POST /login?username=buyer&password=buyer999"));
        // A refused first login is retried against the /login/erp path with the app's domain
        // before the screen reports the login as invalid, and no seat check follows.
        assertTrue(requested("POST /login/erp?username=buyer&password=buyer999&domain=oetouch"));
        assertFalse(requested("POST /subscriptions"));
    }

    @Test
    public void emptyUserNameIsRequired() {
        signIn("", "buyer123");
        waitForDialog(app().getString(R.string.msg_username_reqd));
        assertFalse(requested("POST /login"));
    }

    @Test
    public void forgotPasswordRequestsAReset() {
        click(R.id.forgot_pwd_button);
        // The reset dialog is found through its fragment tag, and its positive button sends the
        // address that was entered.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("FORGOT_PWD")).getDialog();
        ((EditText) dialog.findViewById(R.id.email_input)).setText("pat.buyer@acme.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(app().getString(R.string.msg_forgot_pwd_success, "pat.buyer@acme.example"));
        assertTrue(requested("POST /requestPasswordReset {\"email\":\"pat.buyer@acme.example\""));
    }

    @Test
    public void signUpNeedsTheCompanyThenSendsTheForm() {
        click(R.id.signup_button);
        type(R.id.name_input, "Lee Fixit");
        type(R.id.email_input, "lee@fixit.example");
        type(R.id.phone_input, "555-0199");
        click(R.id.request_button);
        // Without a company the form is refused on the device and nothing is posted. Once the
        // company is filled in, every field goes into one JSON body together with the domain.
        waitForDialog(app().getString(R.string.msg_company_reqd));
        assertFalse(requested("POST /requestAccess"));

        type(R.id.company_input, "Fixit Heating");
        click(R.id.request_button);
        waitForDialog(app().getString(R.string.msg_signup_success));
        String sent = sent("POST /requestAccess ");
        for (String field : new String[] {"\"name\":\"Lee Fixit\"", "\"company\":\"Fixit Heating\"",
                "\"email\":\"lee@fixit.example\"", "\"phone\":\"555-0199\"", "\"domain\":\"oetouch\""}) {
            assertTrue(sent, sent.contains(field));
        }
    }

    @Test
    public void guestLoginUsesTheDomainsSubscriber() {
        click(R.id.anon_button);
        waitUntil("the login screen closes", login::isFinishing);
        assertTrue(requested("GET /subscribers?domainName=oetouch"));
        NovoUser guest = NovoUser.getCurrentUser();
        assertTrue(guest.isAnonymousUser());
        assertEquals("sub-oetouch", guest.getSubscriberId());
        // The guest takes the subscriber of the oetouch domain, and then a session token is
        // requested with guest as the username.
        waitUntil("a session token asked for the guest",
                () -> String.valueOf(sent("POST /innovo/api/security/token")).endsWith("username=guest"));
    }

    /**
     * The seat check always refuses, so the change begins with the login outcome the screen would
     * get past it: newhire, whose password must be changed.
     */
    @Test
    public void forcedPasswordChangeChecksAndSendsTheNewPassword() throws Exception {
        NovoTaskResult result = await(done -> NovoUser.createLoginTask("newhire", "welcome1", null)
                .execute(app(), (task, r) -> done.set(r)));
        NovoUser user = result.getValue();
        assertTrue(user.isPasswordResetRequired());
        // Reflection calls the screen's private outcome handler with the newhire user, false and
        // no error. The password fields that the test fills next come from the step this call
        // leads to.
        Method outcome = LoginActivity.class.getDeclaredMethod("handleLoginOutcome", NovoUser.class, boolean.class, Exception.class);
        outcome.setAccessible(true);
        outcome.invoke(login, user, false, null);
        idle();

        type(R.id.new_pwd_input, "short");
        type(R.id.conf_pwd_input, "short");
        click(R.id.reset_pwd_button);
        // Five characters fail the length check, and its limit of 8 is formatted into the message.
        waitForDialog(app().getString(R.string.reset_pwd_too_short, 8));

        type(R.id.new_pwd_input, "winter2024");
        type(R.id.conf_pwd_input, "winter2025");
        click(R.id.reset_pwd_button);
        waitForDialog(app().getString(R.string.reset_pwd_mismatch));
        // Mismatched entries are refused on the device, so no change request is sent.
        assertFalse(requested("POST /changePassword"));

        type(R.id.conf_pwd_input, "winter2024");
        click(R.id.reset_pwd_button);
        // The request body carries the user's id and the new password only after both checks pass.
        waitUntil("the new password is sent", () -> requested("POST /changePassword {\"userId\":\"u-1004\",\"newPassword\":\"winter2024\"}"));
    }
}
