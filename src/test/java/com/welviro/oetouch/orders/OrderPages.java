package com.welviro.oetouch.orders;

import static org.junit.Assert.assertTrue;


import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.AccountFragment;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OrderDetailFragment;
import com.welviro.oetouch.ui.OrderSearchFragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The steps the order tests share: the account page, its rows, the order list and an order's
 * detail. TabHost runs its own code: Robolectric's stand-in keeps tab indicators after
 * clearAllTabs, which the order detail calls on each load.
 */
@Config(shadows = {OrderPages.PlainTabHost.class, OrderPages.PlainTabSpec.class})
public abstract class OrderPages extends AppTest {

    @Implements(TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    protected AccountFragment openAccount(MainActivity main) {
        waitUntil("user loaded", () -> UserSessionManager.getUser() != null);
        NavigationView drawer = main.findViewById(R.id.drawer_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_account, 0);
        idle();
        BaseFragment page = main.getNavigator().getCurrentView();
        assertTrue("account page: " + page, page instanceof AccountFragment);
        return (AccountFragment) page;
    }

    /** Clicks the account menu row with the given action id (2 bids, 3 open, 4 invoices, 5 AR). */
    protected static void clickRow(AccountFragment account, long actionId) {
        ListView list = account.getView().findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i) && adapter.getItemId(i) == actionId) {
                list.performItemClick(null, i, actionId);
                idle();
                return;
            }
        }
        throw new AssertionError("no account row " + actionId);
    }

    protected OrderSearchFragment ordersShown(MainActivity main) {
        waitUntil("orders listed", () -> main.getNavigator().getCurrentView() instanceof OrderSearchFragment
                && !orderIds((OrderSearchFragment) main.getNavigator().getCurrentView()).isEmpty());
        return (OrderSearchFragment) main.getNavigator().getCurrentView();
    }

    protected static List<String> orderIds(BaseFragment page) {
        List<String> ids = new ArrayList<>();
        if (page.getView() == null) return ids;
        ListView list = page.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof Order) ids.add(((Order) o).getOrderId());
        }
        return ids;
    }

    /** Clicks the row of the order with the given id and returns it. */
    protected static Order openOrder(BaseFragment orders, String orderId) {
        ListView list = orders.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof Order && orderId.equals(((Order) o).getOrderId())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle();
                return (Order) o;
            }
        }
        throw new AssertionError("no order " + orderId + " in " + orderIds(orders));
    }

    protected OrderDetailFragment detailShown(MainActivity main) {
        waitUntil("order detail", () -> main.getNavigator().getCurrentView() instanceof OrderDetailFragment
                && ((ListView) main.getNavigator().getCurrentView().getView().findViewById(R.id.list_view)).getCount() > 0);
        return (OrderDetailFragment) main.getNavigator().getCurrentView();
    }

    /** The text of the error dialog the page shows, or null while none shows. */
    protected static String errorText(BaseFragment page) {
        DialogFragment d = (DialogFragment) page.getFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        if (d == null || d.getDialog() == null || !d.getDialog().isShowing()) return null;
        return String.join(" ", texts(d.getDialog().getWindow().getDecorView()));
    }

    /**
     * Starts with the salesperson's recalled session: the login asks for a customer, so MainActivity
     * opens the customer picker, which answers with the given ship-to.
     */
    protected MainActivity startAsSalesperson(String shipTo) throws Exception {
        recallSession("sales", "sales123");
        MainActivity main = startMain();
        pickCustomer(shipTo);
        return main;
    }
}
