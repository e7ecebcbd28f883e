/*
 * Robolectric test that signs in, opens Help and waits for the stub's custom pages to be listed.
 * It taps one, then checks the HTML loaded into the web view and the request made for it.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.ui.HelpFragment;
import com.welviro.oetouch.ui.HtmlPageFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Home → Help: the stub's custom help pages are listed, and a tapped one shows the page the stub holds. */
public class HelpTest extends AccountPages {

    @Test
    public void customHelpPageShowsItsContent() throws Exception {
        start("buyer", "buyer123");
        HelpFragment help = open(PageId.Help, HelpFragment.class);
        waitUntil("custom pages listed", () -> rows(help).contains("Returns Policy"));
        // FAQ and Contact Us have fixed rows; the others are listed by name without the extension.
        assertTrue(rows(help).contains("Warranty Claims"));
        assertFalse(rows(help).contains("FAQ"));

        ListView list = help.getView().findViewById(R.id.list_view);
        int row = -1;
        // Adapter items are file names with the extension, while rows show them without it, so the
        // row is found by item. It stays -1 if none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("Returns Policy.html".equals(list.getAdapter().getItem(i))) row = i;
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        HtmlPageFragment page = showing(HtmlPageFragment.class);

        WebView web = page.getView().findViewById(R.id.web_view);
        // The content arrives through loadDataWithBaseURL after an asynchronous fetch, so the test
        // polls the shadow's last such call.
        waitUntil("page loaded", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(shown.data, shown.data.contains("<h2>Returns policy</h2>"));
        assertTrue(shown.data, shown.data.contains("returned within 30 days"));
        // The stub records the path with the space in the file name left as is.
        assertTrue(stub.requests().toString(), stub.requests().contains("GET /innovo/api/oetouch/customhelppages/Returns Policy.html"));
    }
}
