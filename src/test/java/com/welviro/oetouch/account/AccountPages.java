package com.welviro.oetouch.account;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.BaseFragment;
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

    /** The texts of every row of the page's list, as its adapter binds them (not only those laid out). */
    protected static List<String> rows(BaseFragment page) {
        ListView list = page.getView().findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.addAll(texts(adapter.getView(i, null, list)));
        return out;
    }
}
