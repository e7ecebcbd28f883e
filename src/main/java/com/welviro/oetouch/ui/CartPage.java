/*
 * Shows the cart lines from a loader and lets the user change quantities, prices, comments and
 * deletions. Each change starts a task through the task manager; onTaskFinished restarts the cart
 * loader, and onLoadFinished fills the adapter and calls showCartState, which sets the subtotal,
 * the checkout button and the menu. The chosen order view sets the adapter's view type.
 * basisLineId ties a price-basis pick back to its line across the dialog and a saved state.
 * CartManager calls cartCountChanged when the count changes.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.analytics.AnalyticsTracker;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.CartRow;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.cart.adapter.CartAdapter;
import com.welviro.oetouch.ui.dialogs.OptionListDialog;
import com.welviro.oetouch.ui.dialogs.OrderTotalsDialog;
import com.welviro.oetouch.ui.dialogs.OrderViewSelectionDialog;
import com.welviro.oetouch.ui.navigation.ActivityNavigator;
import com.welviro.oetouch.ui.views.recyclers.BaseAdapter;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductHelper;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart: its lines with the prices of the last reprice, the subtotal, and checkout. A line
 * opens its product (quantity and unit), its note button the line comment; checked lines can be
 * deleted. Edit mode turns the lines into quantity and, for salespeople, price inputs.
 */
public class CartPage extends BaseFragment implements LoaderManager.LoaderCallbacks<List<CartRow>>,
        BaseAdapter.OnViewEventListener, TaskManager.TaskManagerCallbacks, View.OnClickListener,
        CartManager.CartCountListener, OrderViewSelectionDialog.OnOrderViewSelectedListener,
        OptionDialog.OptionSelectedListener, OptionListDialog.Listener {

    // Events the cart row holders report (CartItemHolders, CartEditViewHolders).
    private static final int EVENT_QTY = 3;
    private static final int EVENT_PRICE = 6;
    private static final int EVENT_NOTE = 11;
    /**
     * The GP-on-COGS and GP-on-cost inputs both end in the same GP override through changePrice.
     */
    private static final int EVENT_GP_COGS = 17;
    private static final int EVENT_GP_COST = 18;
    private static final int EVENT_BASIS = 19;
    private static final int EVENT_FORMULA = 20;

    /**
     * Task ids tell onTaskFinished which result arrived: a reprice only records whether it failed,
     * while an update or price change also shows an error dialog on failure.
     */
    private static final int TASK_REPRICE = 1;
    private static final int TASK_UPDATE = 2;
    private static final int TASK_PRICE_CHANGE = 3;

    /**
     * Dialog tags route each confirmation or pick to the right branch of the onOptionSelected
     * overloads.
     */
    private static final String TAG_DELETE = "delete_lines";
    private static final String TAG_CLEAR = "clear_cart";
    private static final String TAG_BASIS = "price_basis";

    @UIOutlet(R.id.list_view) private RecyclerView listView;
    @UIOutlet(R.id.cart_total_view) private TextView totalView;
    @UIOutlet(R.id.checkout_btn) private Button checkoutButton;

    private CartAdapter adapter;
    /**
     * Null when the user has no order views; getViewType then falls back to ExtPrc.
     */
    private OrderView orderView;
    /**
     * The line whose price basis is being picked.
     */
    private long basisLineId = -1;
    /**
     * Set from each reprice result and read in onLoadFinished; it keeps its last value until the
     * next reprice finishes.
     */
    private boolean repriceFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the chosen view and any pending basis line come back from the bundle;
        // otherwise the first of the user's order views is chosen.
        if (savedInstanceState != null) {
            orderView = savedInstanceState.getParcelable("order_view");
            basisLineId = savedInstanceState.getLong("basis_line", -1);
        } else {
            List<OrderView> views = getOrderViews();
            orderView = CollectionUtils.hasItems(views) ? views.get(0) : null;
        }
        // Held weakly by the manager; this page keeps itself as the listener.
        CartManager.registerListener(this, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null view is left out; on restore, getParcelable then returns null for it.
        if (orderView != null) {
            outState.putParcelable("order_view", orderView);
        }
        outState.putLong("basis_line", basisLineId);
        // The adapter is created in onCreateView, so it can still be null here.
        if (adapter != null) {
            adapter.saveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_cart, R.id.content_host);
        // The adapter reads its own state from the same bundle onSaveInstanceState wrote, and
        // starts with the view type of the chosen order view.
        adapter = new CartAdapter(getActivity(), getViewType(), getImageLoader(), savedInstanceState);
        adapter.setOnViewEventListener(this);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);

        checkoutButton.setOnClickListener(this);
        totalView.setOnClickListener(this);
        getContentHost().setEmptyCaption(R.string.msg_cart_empty);
        getContentHost().setErrorCaption(R.string.msg_cart_error);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Callbacks are set before the reprice task below starts, so its result reaches
        // onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
        // The cart loader keeps its rows, so the lines are read again each time the page shows.
        getLoaderManager().restartLoader(0, null, this);

        // Each time the page shows, a logged-in user's cart is repriced (line edits made on
        // the product page are not).
        if (!UserSessionManager.isLoggedOut()) {
            // When the reprice finishes, onTaskFinished restarts the loader, so the lines are read
            // twice: once right away and once with the new prices.
            getTaskManager().startTask(CartManager.refreshPricesTask(false), TASK_REPRICE);
        }
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        // The count comes from CartManager, not the adapter rows; cartCountChanged calls
        // resetNavigation when it changes.
        bar.setTitle(getResources().getString(R.string.title_cart_count, CartManager.getCartItemCount()));
        bar.setThemeId(R.menu.cart);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each item is looked up in case the menu lacks it; with no lines, edit, delete, order
        // view and clear are all hidden.
        boolean hasLines = adapter != null && adapter.getItemCount() > 0;

        MenuItem item = menu.findItem(R.id.menu_edit);
        if (item != null) {
            item.setVisible(hasLines);
            item.setTitle(adapter != null && adapter.isEditing() ? R.string.cart_action_done : R.string.cart_action_edit);
        }
        item = menu.findItem(R.id.menu_delete);
        if (item != null) {
            // adapter cannot be null here when hasLines is true, because hasLines checks it first.
            item.setVisible(hasLines && !adapter.getCheckedItemIds().isEmpty());
        }
        item = menu.findItem(R.id.menu_order_view);
        if (item != null) {
            // Order views are offered only when the user has some and the salesperson settings do
            // not hide pricing.
            item.setVisible(hasLines && CollectionUtils.hasItems(getOrderViews())
                    && !OrderSettings.getSalespersonSettings(getActivity()).isHidePricing());
        }
        item = menu.findItem(R.id.menu_clear_cart);
        if (item != null) {
            item.setVisible(hasLines);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Focus is cleared before the mode switch, as checkout also does, so no list input
                // stays focused while the rows change layout.
                clearInputFocus();
                adapter.setEditing(!adapter.isEditing());
                // Invalidating the menu makes onPrepareOptionsMenu run again, so the title
                // switches between done and edit.
                refreshMenu();
                return true;
            case R.id.menu_delete:
                OptionDialog.showConfirmDialog(getFragmentManager(), R.string.title_delete_lines,
                        R.string.msg_delete_lines, TAG_DELETE).setOnOptionSelectedListener(this);
                return true;
            case R.id.menu_order_view:
                OrderViewSelectionDialog.open(getFragmentManager(), getOrderViews(), orderView, this);
                return true;
            case R.id.menu_clear_cart:
                OptionDialog.showConfirmDialog(getFragmentManager(), R.string.title_clear_cart,
                        R.string.msg_clear_cart, TAG_CLEAR).setOnOptionSelectedListener(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkout_btn:
                checkout();
                break;
            case R.id.cart_total_view:
                showTotals();
                break;
        }
    }

    @Override
    public void cartCountChanged(int newCount) {
        // The manager can call while the page is detached; isAdded keeps navigation from being
        // touched then.
        if (isAdded()) {
            resetNavigation();
        }
    }

    @Override
    public void onOrderViewSelected(OrderView view) {
        orderView = view;
        // Only the adapter's view type changes; the rows are not loaded again.
        adapter.setViewType(getViewType());
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.ButtonType buttonType) {
        // Only YES or OK act; any other button does nothing.
        if (buttonType != OptionDialog.ButtonType.YES && buttonType != OptionDialog.ButtonType.OK) {
            return;
        }
        if (TAG_DELETE.equals(tag)) {
            // The checked ids are copied into a new list, so later check changes in the adapter do
            // not change the list handed to the task.
            List<Long> ids = new ArrayList<>(adapter.getCheckedItemIds());
            startUpdate(CartManager.deleteItemsTask(ids));
        } else if (TAG_CLEAR.equals(tag)) {
            // The line count and subtotal are read before the clear starts, while the adapter
            // still holds the lines.
            AnalyticsTracker.trackDeleteCart(adapter.getItems().size(), getSubtotal(), getActivity());
            startUpdate(CartManager.clearCartTask());
        }
    }

    /**
     * A price basis was picked for the line in basisLineId.
     */
    @Override
    public void onOptionSelected(String tag, int index) {
        // The row is found by id, not position, because the list can reload while the dialog is
        // open. basisLineId is reset whatever happens, so an old id cannot reach a later pick.
        CartRow row = findRow(basisLineId);
        basisLineId = -1;
        // The index is checked against the row's current names: if the row now has two names
        // (indexes 0 and 1), a pick of index 2 is dropped.
        if (TAG_BASIS.equals(tag) && row != null && row.basisNames != null && index >= 0 && index < row.basisNames.size()) {
            PriceOverride override = newOverride(row);
            override.setBasis(row.basisNames.get(index));
            // A basis change keeps the line's current formula, just as a formula change below
            // keeps the current basis.
            override.setFormula(row.currentFormula);
            startPriceChange(override);
        }
    }

    @Override
    public void onViewEvent(int eventId, int position, View view) {
        // A null row means nothing is at that adapter position any more, and the event is ignored.
        CartRow row = adapter.getItemAt(position);
        if (row == null) {
            return;
        }
        switch (eventId) {
            case BaseViewHolder.EVENT_ITEM_CLICK:
                openLine(position, row);
                break;
            case BaseViewHolder.EVENT_CHECK_TOGGLED:
                refreshMenu();
                break;
            case EVENT_QTY:
                changeQuantity(position, row, (EditText) view);
                break;
            case EVENT_NOTE:
                openComment(row);
                break;
            case EVENT_PRICE:
                changePrice(position, row, view, false);
                break;
            case EVENT_GP_COGS:
            case EVENT_GP_COST:
                changePrice(position, row, view, true);
                break;
            case EVENT_BASIS:
                if (CollectionUtils.hasItems(row.basisNames)) {
                    basisLineId = row.cartItemId;
                    // indexOf gives -1 when the current basis is not among the names.
                    OptionListDialog.show(getFragmentManager(), R.string.title_price_basis, row.basisNames,
                            row.basisNames.indexOf(row.currentBasis), TAG_BASIS, this);
                }
                break;
            case EVENT_FORMULA: {
                PriceOverride override = newOverride(row);
                override.setBasis(row.currentBasis);
                // The formula text is sent trimmed; an empty input sends an empty formula.
                override.setFormula(StringUtils.emptyIfNull(UIUtils.getText((EditText) view)).trim());
                startPriceChange(override);
                break;
            }
        }
    }

    @NonNull
    @Override
    public Loader<List<CartRow>> onCreateLoader(int id, Bundle args) {
        // restartLoader calls this each time, so the loading state shows before every read of the
        // cart.
        getContentHost().showLoading();
        return CartManager.createCartLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<CartRow>> loader, List<CartRow> data) {
        // A loader error replaces the list with the error state; a failed reprice keeps the lines
        // and only flags them.
        if (NovoLoader.getError(loader) == null) {
            adapter.setItems(data);
            if (repriceFailed) {
                // The lines stay, under the message that their prices are not current.
                getContentHost().setContentLoadingFailed(R.string.msg_cart_reprice_error);
            } else {
                getContentHost().showContent();
            }
        } else {
            getContentHost().showError();
        }
        // Runs after both outcomes, so the total, the checkout button and the menu follow the
        // adapter.
        showCartState();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<CartRow>> loader) {
        // Clears the adapter so it holds no rows from a loader that is being reset.
        adapter.setItems(null);
        showCartState();
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch (taskId) {
            case TASK_REPRICE:
                // Stored before the reload, so the next onLoadFinished chooses between the reprice
                // message and plain content.
                repriceFailed = result.failed();
                reload();
                break;
            case TASK_UPDATE:
                if (result.failed()) {
                    OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_cart_update_error, result.getError());
                }
                reload();
                break;
            case TASK_PRICE_CHANGE:
                if (result.failed()) {
                    OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_price_change_error, result.getError());
                }
                reload();
                break;
        }
    }

    private void reload() {
        // Task results can arrive after the page is detached, when its loader manager must not be
        // used.
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    private void startUpdate(NovoTask task) {
        // Loading shows at once; the loader restart after the task ends brings the content back.
        getContentHost().showLoading();
        getTaskManager().startTask(task, TASK_UPDATE);
    }

    private void startPriceChange(PriceOverride override) {
        getContentHost().showLoading();
        getTaskManager().startTask(CartManager.applyPriceOverrideTask(override), TASK_PRICE_CHANGE);
    }

    private void showCartState() {
        // Emptiness counts adapter items, while the subtotal sums flat rows, which include
        // required products.
        boolean empty = adapter.getItemCount() == 0;
        getContentHost().setIsEmpty(empty);
        if (OrderSettings.getSalespersonSettings(getActivity()).isHidePricing()) {
            totalView.setText(R.string.hidden_price_label);
        } else {
            totalView.setText(getResources().getString(R.string.cart_subtotal_value, DateFormatter.formatCurrency(getSubtotal())));
        }
        User user = UserSessionManager.getUser();
        // Checkout needs at least one line; with no user, or a DisableOrderSubmit flag that is
        // null or false, it stays enabled.
        checkoutButton.setEnabled(!empty && (user == null || user.getDisableOrderSubmit() != Boolean.TRUE));
        refreshMenu();
    }

    private void refreshMenu() {
        // With no navigation activity, the menu is left as it is.
        NavigationActivity activity = getNavigationActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * The lines' extended prices, required products included, as the rows show them.
     */
    private double getSubtotal() {
        double total = 0;
        for (CartRow row : adapter.getFlatItems()) {
            // The sum covers every flat row, so required products count; an empty cart gives 0.
            total += ProductHelper.extendedPrice(row.quantity, row.uomQty, row.price);
        }
        return total;
    }

    /**
     * Cost totals are shown for the costs the user's order views include.
     */
    private void showTotals() {
        // Nothing opens when pricing is hidden or the cart has no lines.
        if (OrderSettings.getSalespersonSettings(getActivity()).isHidePricing() || adapter.getItemCount() == 0) {
            return;
        }
        boolean cogsVisible = false;
        boolean commVisible = false;
        List<OrderView> views = getOrderViews();
        if (views != null) {
            for (OrderView view : views) {
                // A cost total is shown if any of the user's order views has that type, not only
                // the chosen view: with views PrcCogsGp and ExtPrc, only the COGS total shows.
                cogsVisible |= view.getViewType() == OrderView.ViewType.PrcCogsGp;
                commVisible |= view.getViewType() == OrderView.ViewType.PrcCommGp;
            }
        }
        double cogs = 0;
        double comm = 0;
        // Both costs are summed even when hidden; the flags passed to the dialog decide what it
        // shows.
        for (CartRow row : adapter.getFlatItems()) {
            cogs += row.cogsCost;
            comm += row.commCost;
        }
        OrderTotalsDialog.open(getFragmentManager(), getSubtotal(), cogsVisible, cogs, commVisible, comm);
    }

    private void checkout() {
        clearInputFocus();
        // A logged-out user is sent to log in again instead of going on to checkout.
        if (UserSessionManager.isLoggedOut()) {
            startActivity(ActivityNavigator.createIntent(ActivityNavigator.LoginPrompt.RelogUser, getActivity()));
        } else {
            getNavigator().pushFromCurrent(new CheckoutShipInfoFragment());
        }
    }

    /**
     * A footer row shows or hides the line's required products; a comment line opens the comment;
     * a product line opens its detail page, where quantity and unit are changed.
     */
    private void openLine(int position, CartRow row) {
        // Toggling expanded rebuilds the rows right away and saves the state with task id 0, which
        // matches no case in onTaskFinished, so no reload follows.
        if (adapter.isHeaderRow(position)) {
            row.expanded = !row.expanded;
            adapter.rebuildRows();
            getTaskManager().startTask(CartManager.setItemExpandedTask(row), 0);
        } else if ("C".equals(row.productId)) {
            CommentEditFragment page = new CommentEditFragment();
            page.setOrderComment(row.cartItemId, row.comment);
            getNavigator().pushFromCurrent(page);
        } else if ("***ProductNotFound***".equals(row.productId)) {
            openComment(row);
        } else {
            ProductDetailPage.CartItemInfo info = new ProductDetailPage.CartItemInfo();
            info.lineId = row.cartItemId;
            info.uom = row.uom;
            info.quantity = row.quantity;
            // Required products follow their parent line.
            info.readOnly = row.parentId != null;

            ProductDetailPage page = new ProductDetailPage();
            page.setProductInfo(row.productId, null, info);
            page.setOrigin(ProductDetailPage.PageOrigin.Cart);
            getNavigator().pushFromCurrent(page);
        }
    }

    private void openComment(CartRow row) {
        CommentEditFragment page = new CommentEditFragment();
        page.setLineComment(row.cartItemId, row.productDescription, row.comment);
        getNavigator().pushFromCurrent(page);
    }

    private void changeQuantity(int position, CartRow row, EditText input) {
        // Blank or unparsable input gives 0. Below 1 the row is redrawn from its stored quantity,
        // and an unchanged value sends nothing: typing 0 over 3 restores 3, typing 5 sends an
        // update.
        int quantity = StringUtils.toInt(StringUtils.emptyIfNull(UIUtils.getText(input)).trim(), 0);
        if (quantity < 1) {
            adapter.notifyItemChanged(position);
        } else if (quantity != row.quantity) {
            startUpdate(CartManager.setItemQuantityTask(row.cartItemId, quantity));
        }
    }

    /**
     * An emptied price (or GP) input clears the line's override, so the server price returns.
     */
    private void changePrice(int position, CartRow row, View input, boolean gp) {
        // Everything but digits, dots and minus signs is removed, so "$1,234.50" becomes
        // "1234.50"; text that still fails to parse, like "1.2.3", redraws the row and sends
        // nothing.
        String text = StringUtils.emptyIfNull(UIUtils.getText((EditText) input)).replaceAll("[^0-9.\\-]", "");
        PriceOverride override = newOverride(row);
        if (!text.isEmpty()) {
            try {
                double value = Double.parseDouble(text);
                // Both GP inputs set the GP override; the plain price input sets the price
                // override.
                if (gp) {
                    override.setGpOverride(value);
                } else {
                    override.setPriceOverride(value);
                }
            } catch (NumberFormatException e) {
                adapter.notifyItemChanged(position);
                return;
            }
        }
        startPriceChange(override);
    }

    private PriceOverride newOverride(CartRow row) {
        // Each override names its line and product; callers then set only the value they change.
        PriceOverride override = new PriceOverride();
        override.setCartItemId(row.cartItemId);
        override.setProductId(row.productId);
        return override;
    }

    private CartRow findRow(long cartItemId) {
        // Flat rows are searched so that required-product lines are found too.
        for (CartRow row : adapter.getFlatItems()) {
            if (row.cartItemId == cartItemId) {
                return row;
            }
        }
        return null;
    }

    private void clearInputFocus() {
        View focused = listView.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    private List<OrderView> getOrderViews() {
        User user = UserSessionManager.getUser();
        // Null when no user is signed in; callers treat null as having no order views.
        return user != null ? user.getOrderViews() : null;
    }

    private OrderView.ViewType getViewType() {
        // ExtPrc is used when no view is chosen or the chosen view has no type.
        return orderView != null && orderView.getViewType() != null ? orderView.getViewType() : OrderView.ViewType.ExtPrc;
    }
}
