package com.welviro.oetouch.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.push.PushNotifier;
import com.welviro.oetouch.ui.navigation.ActivityNavigator;
import com.welviro.oetouch.ui.navigation.DrawerPageRegistry;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.sdk.push.PushMessage;
import com.welviro.sdk.push.PushNotificationService;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Collections;
import java.util.List;

/**
 * The launcher. It hosts the drawer and the page stack with HomeFragment at the root, and acts on
 * the requests ActivityNavigator sends it: customer and ship-to pickers, log out, relog, search,
 * an order comment, push messages, and the order search suggestions.
 */
public class MainActivity extends NavigationActivity implements OptionDialog.OptionSelectedListener {

    private static final int REQUEST_PICK_CUSTOMER = 1;
    private static final int ADD_COMMENT_TASK_ID = 9101;
    private static final int PUSH_ORDER_LOADER = 9102;
    private static final String ACTION_SCAN_ORDER = "com.welviro.oetouch.actions.scan_barcode";
    private static final String ACTION_ADVANCED_ORDER_SEARCH = "com.welviro.oetouch.actions.advanced_search";

    private DrawerPageRegistry pageRegistry;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_main);

        pageRegistry = new DrawerPageRegistry();
        NavigationController navigator = getNavigator();
        navigator.setContainerId(R.id.content_frame);
        navigator.setPageProvider(pageRegistry);
        if (savedInstanceState == null) {
            // A recreated activity gets its pages back from the fragment manager.
            navigator.showRootPage(new HomeFragment());
        }

        PushNotificationService.configure(new PushNotifier(), this);

        if (savedInstanceState == null) {
            handleRequest(getIntent());
        }
    }

    /**
     * MainActivity is single-top: ActivityNavigator's requests arrive here while it runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleRequest(intent);
    }

    /**
     * The drawer and home entries depend on the user that just logged in.
     */
    @Override
    public void onLoginStarted(UserSessionManager.LoginType type) {
        NavigationView drawerView = (NavigationView) findViewById(R.id.drawer_view);
        pageRegistry.updateMenu(drawerView.getMenu());
        super.onLoginStarted(type);
    }

    /**
     * Ends the session: the stored ship-to and cart are cleared and the login screen opens.
     */
    public void logout() {
        UserSessionManager.relog(this);
    }

    /**
     * A non-customer login picks the customer to work for. With allowBack the picker can be left
     * without a choice.
     */
    public void changeCustomer(boolean allowBack) {
        Intent intent = new Intent(this, CustomerSearchActivity.class);
        intent.putExtra("cust_search.backAllowed", allowBack);
        startActivityForResult(intent, REQUEST_PICK_CUSTOMER);
    }

    /**
     * A customer login picks another of its ship-tos.
     */
    public void selectShipTo() {
        User user = UserSessionManager.getUser();
        List<Customer> shipTos = user != null ? user.getShipTos() : null;
        selectShipTo(shipTos, UserSessionManager.getSelectedCustomer());
    }

    /**
     * Opens the ship-to picker on the given list with the current one marked.
     */
    public void selectShipTo(List<Customer> shipTos, Customer selected) {
        showShipToPicker(shipTos, selected, true);
    }

    private void showShipToPicker(List<Customer> shipTos, Customer selected, boolean allowBack) {
        Intent intent = new Intent(this, CustomerSearchActivity.class);
        intent.putExtra("cust_search.backAllowed", allowBack);
        ActivityNavigator.putShipTos(intent, shipTos);
        if (selected != null) {
            intent.putExtra("cust_search.sel_ship_addr", selected.getCustomerId());
        }
        startActivityForResult(intent, REQUEST_PICK_CUSTOMER);
    }

    /**
     * A picked customer logs in anew for it, so that its user is fetched. A picked ship-to logs in
     * with it: the first pick after a login (no previous ship-to) is part of that new login; a
     * later one changes the ship-to of the running session.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_CUSTOMER || resultCode != RESULT_OK || data == null) {
            return;
        }

        String customerId = data.getStringExtra("cust_search.custId");
        if (StringUtils.isNullOrEmpty(customerId)) {
            return;
        }
        if (!UserSessionManager.isCustomerLogin()) {
            UserSessionManager.loginNewUser(this, customerId);
        } else {
            boolean hadPrevious = data.getBooleanExtra("cust_search.had_prev", false);
            UserSessionManager.loginWithShipTo(this, customerId, !hadPrevious);
        }
    }

    private void handleRequest(Intent intent) {
        if (intent == null) {
            return;
        }

        ActivityNavigator.LoginPrompt prompt = ActivityNavigator.getLoginPrompt(intent);
        PushMessage push = ActivityNavigator.getPushMessage(intent);
        ActivityNavigator.clearRequest(intent);

        if (prompt != null) {
            handlePrompt(prompt, intent);
        } else if (push != null) {
            handlePush(push);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction()) || ACTION_SCAN_ORDER.equals(intent.getAction())
                || ACTION_ADVANCED_ORDER_SEARCH.equals(intent.getAction())) {
            handleOrderAction(intent);
        }
    }

    /**
     * The order search (searchable_orders): a typed search opens the order search for the text, a
     * scan opens the order search that starts the scanner, the advanced search opens its form; all
     * start from the criteria of the page that offered them.
     */
    private void handleOrderAction(Intent intent) {
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        OrderManager.OrderSearchInfo info = appData != null ? (OrderManager.OrderSearchInfo) appData.getParcelable("order_search_info") : null;
        if (info == null) {
            info = new OrderManager.OrderSearchInfo();
        }
        boolean scan = ACTION_SCAN_ORDER.equals(intent.getAction());
        boolean typed = Intent.ACTION_SEARCH.equals(intent.getAction());
        intent.setAction(null);
        if (scan || typed) {
            info.scanPending = scan;
            if (typed) {
                info.searchText = intent.getStringExtra(SearchManager.QUERY);
            }
            OrderSearchFragment page = new OrderSearchFragment();
            page.setSearchInfo(info);
            getNavigator().pushFromCurrent(page);
        } else {
            OrderSearchFragment2 page = new OrderSearchFragment2();
            page.setSearchInfo(info);
            getNavigator().pushFromCurrent(page);
        }
    }

    private void handlePrompt(ActivityNavigator.LoginPrompt prompt, Intent intent) {
        switch (prompt) {
            case SelectCustomer:
                // Right after login: a customer has to be picked.
                changeCustomer(false);
                break;

            case SelectShipTo:
                List<Customer> shipTos = ActivityNavigator.getShipTos(intent);
                showShipToPicker(shipTos, null, false);
                break;

            case PromptForLogout:
                OptionDialog.showConfirmDialog(getSupportFragmentManager(), R.string.nav_logout, R.string.msg_confirm_logout, "confirm-logout")
                        .setOnOptionSelectedListener(this);
                break;

            case RelogUser:
                UserSessionManager.relog(this);
                break;

            case AutoLogOut:
                UserSessionManager.relogAs(this, getString(R.string.msg_session_timed_out));
                break;

            case AddOrderComment:
                String comment = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!StringUtils.isNullOrEmpty(comment)) {
                    getTaskManager().startTask(CartManager.addFreeTextItemTask(comment), ADD_COMMENT_TASK_ID);
                }
                break;

            case SearchForProducts:
                ProductSearchPage.SearchInfo info = ActivityNavigator.getSearchInfo(intent);
                ProductSearchPage page = new ProductSearchPage();
                page.setSearchInfo(info != null ? info : new ProductSearchPage.SearchInfo());
                getNavigator().pushFromCurrent(page);
                break;
        }
    }

    /**
     * A campaign opens its products; an order opens its detail.
     */
    private void handlePush(PushMessage push) {
        switch (push.getType()) {
            case Campaign:
                if (!StringUtils.isNullOrEmpty(push.getCampaignId())) {
                    ProductSearchPage.SearchInfo info = new ProductSearchPage.SearchInfo();
                    info.setSearchPromo(push.getCampaignId());
                    ProductSearchPage page = new ProductSearchPage();
                    page.setSearchInfo(info);
                    getNavigator().pushFromHome(page);
                }
                break;

            case Order:
                if (!StringUtils.isNullOrEmpty(push.getOrderId())) {
                    openPushedOrder(push.getOrderId());
                }
                break;

            default:
                break;
        }
    }

    /**
     * A push names the order alone: its release is looked up, then the order's detail opens. When
     * the lookup finds no such order, the order search for its number opens instead.
     */
    private void openPushedOrder(final String orderId) {
        final OrderManager.OrderSearchInfo info = new OrderManager.OrderSearchInfo();
        info.orderType = OrderManager.OrderType.All;
        info.searchText = orderId;
        getSupportLoaderManager().restartLoader(PUSH_ORDER_LOADER, null, new LoaderManager.LoaderCallbacks<List<Order>>() {
            @NonNull
            @Override
            public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
                return OrderManager.getOrderListLoader(MainActivity.this, info);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<Order>> loader, List<Order> orders) {
                getSupportLoaderManager().destroyLoader(PUSH_ORDER_LOADER);
                for (Order order : orders != null ? orders : Collections.<Order>emptyList()) {
                    if (orderId.equalsIgnoreCase(order.getOrderId())) {
                        OrderDetailFragment page = new OrderDetailFragment();
                        page.setOrder(order.getOrderId(), order.getOrderReleaseId(), info.orderType);
                        getNavigator().pushFromHome(page);
                        return;
                    }
                }
                OrderSearchFragment page = new OrderSearchFragment();
                page.setSearchInfo(info);
                getNavigator().pushFromHome(page);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<Order>> loader) {
            }
        });
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.ButtonType buttonType) {
        if ("confirm-logout".equals(tag) && buttonType == OptionDialog.ButtonType.YES) {
            logout();
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        if (taskId == ADD_COMMENT_TASK_ID) {
            if (result.failed()) {
                OptionDialog.showErrorMessage(getSupportFragmentManager(), -1, result.getError());
            } else {
                Toast.makeText(this, R.string.msg_comment_added, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onTaskFinished(taskId, result);
        }
    }
}
