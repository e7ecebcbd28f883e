package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.CustomerSearchActivity;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.navigation.HomeItem;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The account-area tests' way in: the home list's items, and the rows a page's list binds. */
abstract class AccountPages extends AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    protected void start(String user, String password) throws Exception {
        recallSession(user, password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        main = controller.get();
        idle();
        waitUntil("home", () -> page() != null && page().getView() != null);
    }

    /** A recalled salesperson has no customer yet: MainActivity opens the picker, which answers with the customer. */
    protected void pickCustomer(String customerId) {
        Intent[] prompt = new Intent[1];
        waitUntil("customer prompt", () -> (prompt[0] = shadowOf(main).getNextStartedActivity()) != null);
        controller.newIntent(prompt[0]);
        Intent picker = nextStarted(main);
        assertEquals(CustomerSearchActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("cust_search.custId", customerId));
        waitUntil("customer " + customerId + " logged in", () -> UserSessionManager.getUser() != null);
    }

    protected BaseFragment page() {
        return main.getNavigator().getCurrentView();
    }

    /** Taps the home list item that opens the page and waits for that page. */
    @SuppressWarnings("unchecked")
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

    /** The texts of every row of the page's list, as its adapter binds them (not only those laid out). */
    protected static List<String> rows(BaseFragment page) {
        ListView list = page.getView().findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.addAll(texts(adapter.getView(i, null, list)));
        return out;
    }
}
