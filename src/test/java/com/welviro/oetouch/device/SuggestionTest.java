/*
 * Installs a shadow SearchManager whose getSearchableInfo parses the activity's searchable
 * meta-data XML through SearchableInfo's hidden static reader, so the toolbar SearchView gets a
 * real configuration. The test registers the suggestion provider, opens the account's bids list
 * and queries the provider directly: a product search offers only the scan, an order search offers
 * the scan and Advanced Search. pickSuggestion loads the order rows into the search view's adapter
 * and clicks one through the text box's listener, then delivers the resulting intent back to
 * MainActivity. The scan must start BarcodeCaptureActivity, and Advanced Search must open
 * OrderSearchFragment2 with Bids preselected.
 */
package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.orders.OrderPages;
import com.welviro.oetouch.provider.ActionSuggestionProvider;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderSearchFragment;
import com.welviro.oetouch.ui.OrderSearchFragment2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.xmlpull.v1.XmlPullParser;

/**
 * An order list's search suggests a scan and the advanced search; each, picked in the toolbar's
 * search view, opens its page with the criteria of the list that offered it.
 */
@Config(shadows = SuggestionTest.Searchables.class)
public class SuggestionTest extends OrderPages {

    /** Robolectric's SearchManager finds no searchable: this one reads the activity's meta-data as Android does. */
    @Implements(SearchManager.class)
    public static class Searchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // The meta-data value is the resource id of the searchable XML declared for the
            // component.
            int xml = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
            // The reader is a hidden platform method, so it is reached by reflection; if the name
            // or signature differs on the platform Robolectric runs, this throws
            // NoSuchMethodException.
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            // The receiver is null because the method is static.
            return (SearchableInfo) read.invoke(null, app, app.getResources().getXml(xml), name);
        }
    }

    @Test
    public void orderSuggestionsReachTheirPagesWithTheListsCriteria() throws Exception {
        // A device with a camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A default CameraInfo is enough here, because this test only checks that the capture
        // activity is started.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Registers the provider under the authority that query() builds its URIs from.
        Robolectric.setupContentProvider(ActionSuggestionProvider.class, "com.johnstonesupply.oetouch.provider.suggestedActions");
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        clickRow(openAccount(main.get()), 2);   // the bids
        ordersShown(main.get());

        // A customer's product search gets the scan but not "Add as Comment".
        assertEquals(List.of("Scan Using Camera"), labels(query("products/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/valve")));

        pickSuggestion(main, "Scan Using Camera");
        assertTrue(main.get().getNavigator().getCurrentView() instanceof OrderSearchFragment);
        // Picking the scan leaves the order search page in place and starts the capture activity.
        assertEquals(BarcodeCaptureActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());

        pickSuggestion(main, "Advanced Search");
        assertTrue(main.get().getNavigator().getCurrentView() instanceof OrderSearchFragment2);
        Spinner type = main.get().getNavigator().getCurrentView().getView().findViewById(R.id.ord_type_picker);
        // Bids is the type of the list that offered the suggestion.
        assertEquals("Bids", type.getSelectedItem().toString());
    }

    /** Picks the row of the toolbar search view's order suggestions; its intent comes back to MainActivity. */
    private void pickSuggestion(ActivityController<MainActivity> main, String label) {
        Toolbar toolbar = main.get().findViewById(R.id.app_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        Cursor rows = query("orders/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> labels = labels(rows);
        assertEquals(List.of("Scan Using Camera", "Advanced Search"), labels);
        // Handing the same rows to the adapter keeps the clicked position in line with the index
        // in labels.
        search.getSuggestionsAdapter().changeCursor(rows);
        AutoCompleteTextView box = search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The listener is given null views, so only the position is used to pick the row.
        box.getOnItemClickListener().onItemClick(null, null, labels.indexOf(label), 0);
        // The intent the suggestion click starts is delivered back to MainActivity, which opens
        // the page.
        main.newIntent(nextStarted(main.get()));
        idle();
    }

    private Cursor query(String path) {
        // Paths follow the provider's "<scope>/search_suggest_query[/text]" form under the
        // suggestion authority.
        return app().getContentResolver().query(Uri.parse("content://com.johnstonesupply.oetouch.provider.suggestedActions/" + path), null, null, null, null);
    }

    private static List<String> labels(Cursor c) {
        List<String> labels = new ArrayList<>();
        // Rewinding to -1 first lets a cursor that was already read be read again from the start.
        for (c.moveToPosition(-1); c.moveToNext(); ) labels.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        return labels;
    }
}
