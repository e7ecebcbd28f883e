package com.welviro.oetouch.catalog;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The catalogue tests' way in: MainActivity with a recalled session, and the toolbar search. */
abstract class CatalogTest extends AppTest {
    void startAs(String user, String password) throws Exception {
        recallSession(user, password);
        startMain();
    }

    /** A query submitted in the toolbar goes to ProductSearchActivity, which hands it on to MainActivity. */
    ListView search(String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // It finishes in onCreate, so Android runs no later step of its life.
        ProductSearchActivity trampoline = Robolectric.buildActivity(ProductSearchActivity.class, search).create().get();
        deliverToMain(nextStarted(trampoline));
        idle();
        ListView list = page().getView().findViewById(R.id.list_view);
        TextView count = page().getView().findViewById(R.id.search_count_label);
        waitUntil("search done", () -> count.getText().length() > 0);
        return list;
    }

    /** Taps the first row of the current page's list that shows the text (a home item, a drill, a promotion). */
    void tapRow(String text) {
        ListView list = page().getView().findViewById(R.id.list_view);
        waitUntil(text + " listed", () -> rowOf(list, text) >= 0);
        tap(list, rowOf(list, text));
    }

    private static int rowOf(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }

    /** Taps the list row at the position. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The texts of every row the list's adapter holds, laid out or not. */
    static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    static List<String> productIds(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Product) ids.add(((Product) a.getItem(i)).getProductId());
        }
        return ids;
    }
}
