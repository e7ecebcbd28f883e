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

import java.util.ArrayList;
import java.util.List;


/** The account-area tests' way in: the home list's items, and the rows a page's list binds. */
abstract class AccountPages extends AppTest {
    protected MainActivity main;

    protected void start(String user, String password) throws Exception {
        recallSession(user, password);
        main = startMain();
        waitUntil("home", () -> page() != null && page().getView() != null);
    }

    /** A recalled salesperson has no customer yet: MainActivity opens the picker, which answers with the customer. */
    protected void pickCustomer(String customerId) {
        Intent[] prompt = new Intent[1];
        waitUntil("customer prompt", () -> (prompt[0] = shadowOf(main).getNextStartedActivity()) != null);
        deliverToMain(prompt[0]);
        Intent picker = nextStarted(main);
        assertEquals(CustomerSearchActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("cust_search.custId", customerId));
        waitUntil("customer " + customerId + " logged in", () -> UserSessionManager.getUser() != null);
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
