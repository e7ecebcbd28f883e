/*
 * Robolectric test of the branch pages. It grants location, signs in and waits for the stub's
 * three branches in name order. It then simulates a GPS fix and checks the nearest-first order and
 * a distance in miles. Finally it opens the nearest branch to check the directions link, and
 * checks the address tap both without and with a map app for geo intents.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.BranchDetailFragment;
import com.welviro.oetouch.ui.BranchListFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Home → Branches: the customer's branches from the stub, nearest first from where the device is, and directions from one. */
public class BranchesTest extends AccountPages {

    @Test
    public void branchesAreOrderedByDistanceFromTheDevice() throws Exception {
        // The permission and an enabled GPS provider are set before the app starts, so the branch
        // page can receive the fix simulated below.
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start("buyer", "buyer123");

        BranchListFragment page = open(PageId.Branches, BranchListFragment.class);
        ListView list = page.getView().findViewById(R.id.list_view);
        // The adapter fills asynchronously from the stub, so the test polls instead of reading it
        // at once.
        waitUntil("branches", () -> list.getAdapter().getCount() == 3);
        // Name order until the device has a fix.
        assertEquals(Arrays.asList("Airport", "Downtown", "Westside"), names(list));

        // A fix on the west side of Springfield: Westside (0.8 km), Downtown (7 km), Airport (9 km).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7750);
        here.setLongitude(-89.7250);
        here.setTime(System.currentTimeMillis());
        // The list reorders only after this fix is delivered, so the next wait polls until
        // Westside has moved to the top.
        shadowOf(locations).simulateLocation(here);
        waitUntil("distance order", () -> names(list).get(0).equals("Westside"));
        assertEquals(Arrays.asList("Westside", "Downtown", "Airport"), names(list));
        // A row binds the branch name first and its distance second, so the first two texts across
        // all rows belong to the top row.
        assertEquals(Arrays.asList("Westside", "0.4 mi"), rows(page).subList(0, 2));
        assertTrue(stub.requests().contains("GET /innovo/api/sales/customers/C1000-01/branches"));

        // The nearest branch's page: directions from it start at its address, with no destination.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        BranchDetailFragment detail = showing(BranchDetailFragment.class);
        detail.getView().findViewById(R.id.dirs_from_btn).performClick();
        Uri directions = nextStarted(main).getData();
        assertTrue(directions.toString(), directions.getQueryParameter("origin").startsWith("880 West Ave"));
        assertNull(directions.getQueryParameter("destination"));

        // The address opens the map only where an app takes it; elsewhere the tap does nothing.
        shadowOf((android.app.Application) app()).checkActivities(true);
        TextView address = detail.getView().findViewById(R.id.addr_view);
        address.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Show");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        // Implicit intents passed to startActivity are matched with CATEGORY_DEFAULT, so the
        // filter needs it for the geo intent to resolve.
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(maps, geo);
        address.performClick();
        String map = nextStarted(main).getDataString();
        // The address is sent as a percent-encoded query on the 0,0 geo point, with spaces as %20.
        assertTrue(map, map.startsWith("geo:0,0?q=880%20West%20Ave"));
    }

    /**
     * Reads each adapter item's Branch name in adapter order, whether or not its row is laid out.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Branch) list.getAdapter().getItem(i)).getName());
        return out;
    }
}
