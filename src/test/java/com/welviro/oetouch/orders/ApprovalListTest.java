/*
 * Restores a session for a user whose drawer shows the approvals item, opens the approval list
 * from the drawer, and deletes the request at position 1 through the list's action-mode handler.
 * The list must drop A5001, keep the other two in order, and the stub must have received a DELETE
 * for that approval.
 */
package com.welviro.oetouch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.ApprovalListFragment;
import com.welviro.oetouch.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A user with order approval sees the approval requests and deletes one. */
public class ApprovalListTest extends AppTest {

    @Test
    public void deletedApprovalIsNoLongerListed() throws Exception {
        recallSession("chris", "chris123");
        MainActivity main = startMain();
        NavigationView drawer = main.findViewById(R.id.drawer_view);
        // The approvals item only becomes visible after the session's user loads, so the test
        // waits before it taps it.
        waitUntil("approvals in the drawer", () -> drawer.getMenu().findItem(R.id.drawer_approval).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.drawer_approval, 0);
        waitUntil("approvals listed", () -> main.getNavigator().getCurrentView() instanceof ApprovalListFragment
                && !ids((ApprovalListFragment) main.getNavigator().getCurrentView()).isEmpty());
        ApprovalListFragment page = (ApprovalListFragment) main.getNavigator().getCurrentView();
        // This order is how the list shows the stub's approvals, so position 1 below is A5001.
        assertEquals(List.of("A5002", "A5001", "A5003"), ids(page));

        // The checked row's delete action (the list's action mode menu).
        page.onCheckableActionClick(R.id.menu_delete, List.of(1));
        // The deletion completes after this call returns, so the test waits for the list to shrink
        // to two rows.
        waitUntil("deleted", () -> ids(page).size() == 2);
        assertEquals(List.of("A5002", "A5003"), ids(page));
        assertTrue(stub.requests().toString(), stub.requests().stream().anyMatch(r -> r.startsWith("DELETE /innovo/api/approvals/A5001/approval")));
    }

    /**
     * Returns an empty list while the fragment has no view yet, so the polling above can run
     * before the page is created, and reads the ids from the list's adapter items in display
     * order.
     */
    private static List<String> ids(ApprovalListFragment page) {
        List<String> ids = new ArrayList<>();
        if (page.getView() == null) return ids;
        ListView list = page.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) ids.add(((Approval) list.getItemAtPosition(i)).getApprovalId());
        return ids;
    }
}
