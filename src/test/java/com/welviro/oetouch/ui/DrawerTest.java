/*
 * Drives MainActivity's navigation drawer against the stub backend. A recalled buyer opens the
 * drawer through the toolbar, sees the expected visible menu titles in order, and opens the
 * account page. A guest who taps an item that needs a login is sent to the login screen instead of
 * the page. Logging out from the account page clears both the SDK and the app sessions. The
 * drawer's slide is advanced by stepping the main looper's clock and drawing the window, so its
 * open and closed states can be asserted.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.navigation.HomeItem;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.ui.LoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The drawer, the pages it opens, and leaving the session. */
public class DrawerTest extends AppTest {

    private String welcome() {
        // This is the header text the tests wait on: the customer's name for a recalled buyer, or
        // the guest welcome string for a guest.
        return ((TextView) main().findViewById(R.id.cust_name_view)).getText().toString();
    }

    private DrawerLayout drawer() {
        return main().findViewById(R.id.drawer_layout);
    }

    private Menu drawerMenu() {
        return ((NavigationView) main().findViewById(R.id.drawer_view)).getMenu();
    }

    private void openDrawerFromToolbar() {
        Toolbar toolbar = main().findViewById(R.id.app_toolbar);
        // Clicks every ImageButton among the toolbar's direct children; the test then expects the
        // drawer to be open, so one of them must toggle it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        settleDrawer();
    }

    /** Runs the drawer's slide: frames pass and the window is drawn, as on a device. */
    private void settleDrawer() {
        View window = main().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty steps of 25 ms advance the main looper's clock by one second, and the window is
        // drawn after each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            window.draw(canvas);
        }
    }

    private List<String> drawerItems() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawerMenu().size(); i++) {
            // Hidden items are left out, so the list holds only the titles a user can see, in menu
            // order.
            if (drawerMenu().getItem(i).isVisible()) out.add(drawerMenu().getItem(i).getTitle().toString());
        }
        return out;
    }

    private List<String> strings(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(app().getString(id));
        return out;
    }

    @Test
    public void drawerOpensFromTheToolbarAndAnItemOpensItsPage() throws Exception {
        recallSession("buyer", "buyer123");
        startMain();
        waitUntil("home", () -> welcome().equals("Acme Mechanical - Main Shop"));

        openDrawerFromToolbar();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        // The comparison is ordered: the menu must show exactly these thirteen visible titles, in
        // this sequence.
        assertEquals(strings(R.string.nav_home, R.string.nav_shop, R.string.nav_cart, R.string.nav_promos,
                R.string.nav_quickpad, R.string.nav_groups, R.string.nav_reorderpad, R.string.nav_account,
                R.string.nav_branches, R.string.nav_photos, R.string.nav_videos, R.string.nav_help,
                R.string.nav_settings), drawerItems());

        assertTrue(drawerMenu().performIdentifierAction(R.id.drawer_account, 0));
        settleDrawer();
        assertTrue(main().getNavigator().getCurrentView() instanceof AccountFragment);
        // Picking an item both shows its page and closes the drawer once the slide has settled.
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertTrue(texts(main().findViewById(R.id.content_frame)).contains(app().getString(R.string.acct_logout)));
    }

    @Test
    public void loginOnlyItemWhileLoggedOutOpensTheLoginScreen() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.anon_button).performClick();
        waitUntil("the login screen closes", login::isFinishing);
        returnToMain();
        waitUntil("home for a guest", () -> welcome().equals(app().getString(R.string.section_welcome_guest)));
        assertTrue(UserSessionManager.isLoggedOut());

        assertTrue(drawerMenu().performIdentifierAction(R.id.drawer_groups, 0));
        idle();
        // The login-only item starts an intent for MainActivity itself. Handing that intent over
        // as a new intent is what leads MainActivity to start the login screen.
        deliverToMain(waitForStart(MainActivity.class));
        startNext(LoginActivity.class);
        assertFalse(main().getNavigator().getCurrentView() instanceof GroupListFragment);
    }

    @Test
    public void logOutFromTheAccountPageEndsTheSession() throws Exception {
        recallSession("buyer", "buyer123");
        startMain();
        waitUntil("home", () -> welcome().equals("Acme Mechanical - Main Shop"));
        ListView tiles = main().findViewById(R.id.list_view);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            // Every tile whose HomeItem id matches the drawer's account id is clicked; the loop
            // does not stop at the first match.
            if (((HomeItem) tiles.getAdapter().getItem(i)).getId() == R.id.drawer_account) shadowOf(tiles).performItemClick(i);
        }
        idle();
        assertTrue(main().getNavigator().getCurrentView() instanceof AccountFragment);

        ListView rows = main().getNavigator().getCurrentView().getView().findViewById(R.id.list_view);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicks each row whose adapter item id is 1. The test then expects the login screen
            // and a cleared session.
            if (rows.getAdapter().getItemId(i) == 1) shadowOf(rows).performItemClick(i);
        }
        startNext(LoginActivity.class);
        assertFalse(NovoUser.isLoggedIn());
        assertTrue(UserSessionManager.isLoggedOut());
        assertEquals(null, UserSessionManager.getCustomerId());
    }
}
