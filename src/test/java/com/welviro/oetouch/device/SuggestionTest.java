package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.provider.ActionSuggestionProvider;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.ui.OrderSearchFragment2;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** J15: on the account page the order search suggests a scan and the advanced search; each opens its page. */
public class SuggestionTest extends AppTest {

    @Test
    public void orderSuggestionsReachTheirPages() throws Exception {
        // A device with a camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Robolectric.setupContentProvider(ActionSuggestionProvider.class, "com.johnstonesupply.oetouch.provider.suggestedActions");
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        waitUntil("user loaded", () -> UserSessionManager.getUser() != null);
        main.get().getNavigator().navigateTo(PageId.Account);
        idle();

        // What the toolbar's SearchView asks the searchable_orders authority for.
        List<String> actions = new ArrayList<>();
        assertEquals(List.of("Scan Using Camera", "Advanced Search"), suggestions("orders/" + SearchManager.SUGGEST_URI_PATH_QUERY, actions));
        // A customer's product search gets the scan but not "Add as Comment".
        assertEquals(List.of("Scan Using Camera"), suggestions("products/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/valve", new ArrayList<>()));

        // A picked suggestion is sent to the searchable activity with the row's action.
        main.newIntent(new Intent(actions.get(1)).setClass(app(), MainActivity.class));
        idle();
        assertTrue(main.get().getNavigator().getCurrentView() instanceof OrderSearchFragment2);

        main.newIntent(new Intent(actions.get(0)).setClass(app(), MainActivity.class));
        idle();
        assertTrue(main.get().getNavigator().getCurrentView() instanceof OrderSearchFragment);
        assertEquals(BarcodeCaptureActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
    }

    /** The rows' labels; their intent actions go to actions. */
    private List<String> suggestions(String path, List<String> actions) {
        List<String> labels = new ArrayList<>();
        Uri uri = Uri.parse("content://com.johnstonesupply.oetouch.provider.suggestedActions/" + path);
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                labels.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
                actions.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
            }
        }
        return labels;
    }
}
