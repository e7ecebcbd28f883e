package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.Spinner;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.SettingsFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * A salesperson picks a printer location in Settings and prints a bid from its detail: at a location
 * whose forms choose the printer, none is picked or sent, and the stub prints there.
 */
public class PrintOrderTest extends OrderPages {

    @Test
    public void printRequestReachesStubWithReleaseAndPrinter() throws Exception {
        MainActivity main = startAsSalesperson("C1000-01");

        // Settings: the Airport Branch location, then one of its printers.
        NavigationView drawer = main.findViewById(R.id.drawer_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        waitUntil("printer locations", () -> main.getNavigator().getCurrentView() instanceof SettingsFragment
                && spinner(main, R.id.loc_picker).getCount() > 2);
        SettingsFragment settings = (SettingsFragment) main.getNavigator().getCurrentView();
        Spinner locations = spinner(main, R.id.loc_picker);
        settings.onItemSelected(locations, null, 2, locations.getItemIdAtPosition(2));
        waitUntil("printers", () -> spinner(main, R.id.printer_picker).getCount() > 1);
        Spinner printers = spinner(main, R.id.printer_picker);
        assertTrue(printers.isEnabled());
        settings.onItemSelected(printers, null, 1, printers.getItemIdAtPosition(1));
        assertEquals("PRN-AP-1", OrderSettings.getSalespersonSettings(app()).getPrinterId());

        // Then Downtown Counter, whose forms choose the printer: the picker is off and the printer dropped.
        settings.onItemSelected(locations, null, 1, locations.getItemIdAtPosition(1));
        waitUntil("printers of the forms location", () -> spinner(main, R.id.printer_picker).getCount() > 2);
        assertFalse(spinner(main, R.id.printer_picker).isEnabled());
        assertEquals("", OrderSettings.getSalespersonSettings(app()).getPrinterId());

        // Account → Bids → the bid → send → print.
        clickRow(openAccount(main), 2);
        String releaseId = openOrder(ordersShown(main), "B100103").getOrderReleaseId();
        OrderDetailFragment detail = detailShown(main);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        idle();
        assertNotNull("e-mail or print", detail.getFragmentManager().findFragmentByTag("SEND_ORDER"));
        detail.onItemSelected(2);   // the popup's Print item
        waitUntil("printed", () -> stub.requests().stream().anyMatch(r -> r.contains("/printorder")));
        List<String> printed = stub.requests().stream().filter(r -> r.contains("/printorder")).toList();
        assertTrue(printed.toString(), printed.get(0).startsWith("POST /innovo/api/sales/orders/" + releaseId
                + "/printorder?printer=&printerlocation=L1"));
        waitUntil("print confirmed", () -> app().getString(R.string.msg_print_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Spinner spinner(MainActivity main, int id) {
        return main.getNavigator().getCurrentView().getView().findViewById(id);
    }
}
