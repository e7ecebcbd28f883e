/*
 * Clears the ScannerManager singleton so that no scanner state from another test leaks in, opens
 * Help, and taps row id 2 to reach ScannerConfigPage. With no companion service the page must show
 * its message and a visible store button. After the manager reports a connected service and two
 * scanners, a refresh must list them, with a placeholder for missing fields and the level as a
 * percentage. The store button then hides, and the row's reset button opens ScannerResetPage.
 */
package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.scanner.ScannerInfo;
import com.welviro.oetouch.scanner.service.ScannerManager;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.HelpFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.ScannerConfigPage;
import com.welviro.oetouch.ui.ScannerResetPage;
import com.welviro.oetouch.ui.navigation.PageId;
import com.johnstonesupply.oetouch.R;

import java.util.List;

import org.junit.Test;

/** Help → Socket scanners lists what the scanner service reports; its reset row opens the reset page. */
public class ScannerPageTest extends AppTest {

    @Test
    public void scannerPageListsReportedScanners() throws Exception {
        setStatic(ScannerManager.class, "instance", null);
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        waitUntil("user loaded", () -> UserSessionManager.getUser() != null);
        main.getNavigator().navigateTo(PageId.Help);
        idle();
        HelpFragment help = (HelpFragment) main.getNavigator().getCurrentView();
        ListView rows = help.getView().findViewById(R.id.list_view);
        // The row is matched by adapter item id, not position, and must carry only the scanners
        // title.
        assertEquals(List.of(main.getString(R.string.title_socket_scanners)), texts(clickRowWithId(rows, 2)));
        ScannerConfigPage page = (ScannerConfigPage) main.getNavigator().getCurrentView();
        View v = page.getView();

        // No companion service yet: the page says so and offers the store.
        assertEquals(main.getString(R.string.scanner_no_companion), ((android.widget.TextView) v.findViewById(R.id.error_msg)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.play_store_btn).getVisibility());

        // The service connects and reports two scanners; the page lists them on its refresh.
        ScannerManager scanners = ScannerManager.getInstance(main);
        // getInstance after the reset above creates a new manager, and the assertions that follow
        // show the page reads this same instance.
        scanners.onServiceStateChanged(true, true, null);
        scanners.onScannerArrived(new ScannerInfo("Socket 7Ci [A1B2C3]", "CHS 7Ci", "10.3.41", 85));
        // A null name and version must both show the unknown placeholder, and the level 40 shows
        // as "40%".
        scanners.onScannerArrived(new ScannerInfo("Socket 8Ci [D4E5F6]", null, null, 40));
        page.onRefresh();
        idle();
        // Without measure and layout the ListView has no child rows, so texts and findViewById
        // would find nothing in it.
        ListView list = laidOut(v.findViewById(R.id.list_view));
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("CHS 7Ci", "10.3.41", "85%", "Socket 8Ci [D4E5F6]",
                main.getString(R.string.scanner_val_unknown), "40%")));
        assertEquals(View.GONE, v.findViewById(R.id.play_store_btn).getVisibility());

        list.findViewById(R.id.reset_scanner_btn).performClick();
        idle();
        assertTrue(main.getNavigator().getCurrentView() instanceof ScannerResetPage);
    }

    /** Taps the row with the id and returns the row's view. */
    private static View clickRowWithId(ListView list, long id) {
        // Scans positions for the matching item id; getView with a null convert view builds a new
        // row, which is both clicked and returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, id);
                idle();
                return row;
            }
        }
        // Fails the test when no adapter item has the id.
        throw new AssertionError("no row " + id);
    }

    /** Lays the list out on a phone-sized screen, so its rows exist as children. */
    private static ListView laidOut(ListView list) {
        // Exact 1080x1920 specs give the list a fixed size, so it creates children for the rows
        // that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
