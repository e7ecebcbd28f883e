/*
 * Shows the checkout review step: a list with a shipping-address section and an item section built
 * from the loaded order submittal, and a submit button that either places the order or sends it
 * for approval. On start it refreshes cart prices as a background task. Only when that refresh
 * succeeds does it start the loader whose result becomes the shared submittal field, which the
 * adapter, submit and analytics code all read. Background work is tagged with task ids and routed
 * through onTaskFinished, and both submit paths end by clearing the cart and then either opening
 * the new order's detail or going home. The inner adapter can reorder items by availability, and
 * that sorted flag survives recreation through saved state.
 */
package com.welviro.oetouch.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welviro.oetouch.analytics.AnalyticsTracker;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.model.ApprovalRequestSubmittal;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.OrderConfirmation;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.AbstractProductViewHolder;
import com.welviro.oetouch.ui.holders.CustomerViewHolder;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.holders.OrderLineViewHolder;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.util.ExtraDataUtils;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.images.ImageLoader;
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
import java.util.Collections;
import java.util.List;

/**
 * Page fragment that displays ordered items to be reviewed before final submission.
 * This fragment lists the shipping address followed by the cart contents.
 */
public class CheckoutReviewFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<OrderSubmittal>, View.OnClickListener,
        AdapterView.OnItemClickListener, CheckableActionListView.OnCheckableActionListener,
        TaskManager.TaskManagerCallbacks, OptionDialog.OptionSelectedListener {

    /**
     * Id of the only loader used here, the one that delivers the order submittal; it is started in
     * handleReloadResult, not when the fragment is created.
     */
    private static final int LOADER_SUBMITTAL = 0;

    /**
     * Task ids are passed to TaskManager.startTask and matched in onTaskFinished to pick the
     * result handler, so each value must stay distinct.
     */
    private static final int TASK_SUBMIT = 1;
    private static final int TASK_CONFIRMED = 2;
    private static final int TASK_CART_UPDATE = 3;
    private static final int TASK_APPROVAL = 4;
    private static final int TASK_REFRESH_PRICES = 5;

    @UIOutlet(R.id.submit_btn)
    private FloatingActionButton submitButton;
    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;

    private ReviewAdapter adapter;
    /**
     * Latest submittal from the loader, or null before loading and after a reset; the adapter,
     * both submit methods and the analytics calls read it directly.
     */
    private OrderSubmittal submittal;

    /**
     * True once the user has asked for availability ordering; refreshItems sorts only while it is
     * set, and it is saved and restored across recreation.
     */
    private boolean sorted;
    /**
     * Left offset in pixels for item descriptions: 64dp converted for the current screen density
     * and handed to each ReviewItemHolder.
     */
    private int listItemPadding;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_checkout_review);
        // Defaults to unsorted, then takes the saved value when the fragment is being recreated.
        sorted = false;

        if (savedInstanceState != null) {
            sorted = savedInstanceState.getBoolean("sorted");
        }

        listItemPadding = UIUtils.dpToPixels(64, getContext());

        // Setup the list and its adapter.
        adapter = new ReviewAdapter(inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Long-press selection offers the delete menu, and choices come back through
        // onCheckableActionClick with flat adapter positions.
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        submitButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreateView.
        outState.putBoolean("sorted", sorted);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TaskManager tm = getTaskManager();
        // Callbacks are registered before any task starts so the price-refresh result reaches
        // onTaskFinished.
        tm.initManagerCallbacks(this);

        showMessageDialog(R.string.msg_updating_prices);

        // The loader is not started here; the list shows no order lines until this refresh
        // succeeds and handleReloadResult starts it.
        NovoTask task = CartManager.refreshPricesTask(true);
        tm.startTask(task, TASK_REFRESH_PRICES);
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.title_review_order);
    }


    //--------------------------
    //  Click/Action Handling
    //--------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                // Checked at tap time against the current session user, so the same button either
                // sends an approval request or submits the order.
                if (isApprovalRequired()) {
                    submitApproval();
                } else {
                    submitOrder();
                }
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row ids come from ReviewAdapter.getRowId: -1 header, 1 shipping address, 2 product line,
        // 3 order comment. Rows with id -2, which are nonstock lines and anything unidentified,
        // match no case and do nothing.
        switch ((int) id) {
            // Section Header
            case -1:
                // For a header row, locate maps the flat list position back to its section.
                ReviewAdapter.Position sp = adapter.locate(position);

                // Sort the items by availability when the items section header is tapped
                if (sp.section == 1 && adapter.rebuildOffsets()) {
                    sorted = true;
                    adapter.notifyDataSetChanged();
                    OptionDialog.showErrorMessage(getFragmentManager(),
                            -1, R.string.msg_review_items);
                }
                break;
            // Ship Address Item
            case 1:
                openShipAddressPage();
                break;
            // Item
            case 2:
                // getItem returns the OrderLine shown at this flat position; a null item is
                // skipped.
                OrderLine line = (OrderLine) adapter.getItem(position);
                if (line != null) {
                    openProductDetail(line);
                }
                break;
            // Order comment item
            case 3:
                line = (OrderLine) adapter.getItem(position);
                if (line != null) {
                    openCommentEditor(line);
                }
                break;
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String context, OptionDialog.ButtonType type) {
        // The context string and the to_delete list are the ones attached in deleteSelectedItems
        // when every cart item was selected; any answer other than YES leaves the cart unchanged.
        if ("delete_all".equals(context) && type == OptionDialog.ButtonType.YES) {
            deleteCartItems(ExtraDataUtils.getList("to_delete", dialog.getExtraData()));
        }
    }

    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> positions) {
        return false;
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId, List<Integer> positions) {
        // Returns false for menu items other than delete so the caller can treat them as
        // unhandled.
        boolean handled = true;

        switch (menuId) {
            case R.id.menu_delete:
                deleteSelectedItems(positions);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onCheckableActionsDismissed() {
    }


    //------------------------------------------------------
    //  Loader Callbacks
    //------------------------------------------------------

    @Override
    @NonNull
    public Loader<OrderSubmittal> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader for LOADER_SUBMITTAL loads the current order through OrderManager.
        return OrderManager.getOrderLoader(getActivity());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<OrderSubmittal> loader) {
        // Clears the shared submittal, which on the next refresh empties the item section and
        // drops the shown total to 0.
        setSubmittal(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<OrderSubmittal> loader, OrderSubmittal submittal) {
        setSubmittal(submittal);
    }


    //------------------------------------------------------
    //  Task Callbacks
    //------------------------------------------------------

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Task ids not listed here are ignored.
        switch (taskId) {
            case TASK_SUBMIT:
                handleSubmitResult(result);
                break;
            case TASK_APPROVAL:
                handleApprovalResult(result);
                break;
            case TASK_CONFIRMED:
                handleConfirmationResult(result);
                break;
            case TASK_CART_UPDATE:
                handleCartUpdateResult(result);
                break;
            case TASK_REFRESH_PRICES:
                handleReloadResult(result);
                break;
        }
    }


    //------------------------------------------------------
    //  Task Result Handlers
    //------------------------------------------------------

    private void handleSubmitResult(NovoTaskResult result) {
        showLoadingDialog();

        if (result.succeeded()) {
            // Track the conversion of the order and then clear the cart.
            OrderConfirmation conf = (OrderConfirmation) result.getValue();
            // A successful submit carries an OrderConfirmation whose release id is recorded,
            // together with the submittal, as a transaction.
            AnalyticsTracker.trackTransaction(conf.getOrderReleaseId(), submittal, getContext());

            // Clear the cart and then open the completion page
            NovoTask task = CartManager.clearCartTask();
            // The confirmation rides along as extra data on the clear-cart task so
            // handleConfirmationResult can open the order once the cart is empty.
            task.setExtraData(conf);
            TaskManager tm = getTaskManager();
            tm.startTask(task, TASK_CONFIRMED);
        } else {
            // Shows again the button hidden in submitOrder so the user can retry.
            submitButton.show();
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_submit_error,
                    result.getError());
        }
    }

    private void handleApprovalResult(NovoTaskResult result) {
        showLoadingDialog();

        if (result.succeeded()) {
            ApprovalRequest request = (ApprovalRequest) result.getValue();
            // A successful approval carries an ApprovalRequest whose id is tracked; no
            // confirmation is attached to the clear-cart task because this path ends at the home
            // page.
            saveApprovalRequest(request.getApprovalId());

            NovoTask task = CartManager.clearCartTask();
            TaskManager tm = getTaskManager();
            tm.startTask(task, TASK_CONFIRMED);
        } else {
            // Shows again the button hidden in submitApproval so the user can retry.
            submitButton.show();
            OptionDialog.showErrorMessage(getFragmentManager(),
                    -1,
                    R.string.msg_approval_fail);
        }
    }

    private void handleConfirmationResult(NovoTaskResult result) {
        // Reads the user setting again instead of remembering which submit path ran. With approval
        // on it goes home with a toast; otherwise it opens the order detail from the confirmation
        // attached in handleSubmitResult.
        if (isApprovalRequired()) {
            getNavigator().navigateTo(PageId.Home);
            Toast.makeText(getActivity(), R.string.msg_approval_success, Toast.LENGTH_LONG).show();
        } else {
            openOrderDetail((OrderConfirmation) result.getExtraData());
        }
    }

    private void handleCartUpdateResult(NovoTaskResult result) {
        if (result.succeeded()) {
            // On success, a cart that is now empty leaves nothing to review, so checkout closes;
            // otherwise the page stays as is.
            int count = CartManager.getCartItemCount();
            if (count == 0) {
                // If all items have been deleted close the checkout.
                getNavigator().navigateTo(PageId.Home);
            }
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_cart_upd_error, result.getError());
        }
    }

    private void handleReloadResult(NovoTaskResult result) {
        showLoadingDialog();

        if (result.succeeded()) {
            // Starts the submittal loader only after prices are current, so the list and total
            // reflect refreshed prices; on failure no loader is started and the error is shown.
            getLoaderManager().initLoader(LOADER_SUBMITTAL, null, this);
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_cart_upd_error, result.getError());
        }
    }


    //------------------------------------------------------
    //  Navigation
    //------------------------------------------------------

    private void openShipAddressPage() {
        CheckoutAddressFragment page = new CheckoutAddressFragment();
        getNavigator().pushFromCurrent(page);
    }

    private void openOrderDetail(OrderConfirmation confirmation) {
        // This will always happen asynchronously after the cart has been cleared.
        // In the event that the confirmation was null we will just go back.
        if (confirmation == null) {
            // A null confirmation leads back instead of to an order page.
            getNavigator().goBack();
        } else {
            OrderManager.OrderType orderType = OrderManager.OrderType.Open;
            String approvalId = confirmation.getOrderType();

            // An order type beginning with 'B' opens the detail under Bids; anything else,
            // including null or empty, opens it under Open. For example, "B1" gives Bids and "O"
            // gives Open.
            if (!StringUtils.isNullOrEmpty(approvalId) &&
                    approvalId.charAt(0) == 'B') {
                orderType = OrderManager.OrderType.Bids;
            }

            OrderDetailFragment page = new OrderDetailFragment();
            page.setOrder(confirmation.getOrderId(),
                    confirmation.getOrderReleaseId(),
                    orderType, true);
            // Pushed from the home page rather than the current one, with the last setOrder
            // argument set to true.
            getNavigator().pushFromHome(page);
        }
    }

    private void openProductDetail(OrderLine line) {
        ProductDetailPage.CartItemInfo info = new ProductDetailPage.CartItemInfo();

        // Passes the cart line id, quantity and unit so the detail page refers to this cart line.
        info.lineId = line.getCartId();
        // The order quantity is narrowed to int for the page.
        info.quantity = (int) line.getOrderQuantity();
        info.uom = line.getOrderUom();
        // Lines with a parent line item open read-only, the same condition that draws the tinted,
        // unselectable rows in ReviewItemHolder.
        info.readOnly = line.getParentLineItemId() != null;

        ProductDetailPage page = new ProductDetailPage();
        page.setProductInfo(line.getProductId(), null, info);
        page.setOrigin(ProductDetailPage.PageOrigin.Checkout);

        getNavigator().pushFromCurrent(page);
    }

    private void openCommentEditor(OrderLine line) {
        long lineId = line.getCartId();
        String name = line.getProductDescription();
        String value = line.getProductComment();

        CommentEditFragment page = new CommentEditFragment();

        // The order-wide comment line opens the editor without its current text, while a product
        // line passes its existing comment as the starting value.
        if (line.isOrderCommentLine()) {
            page.setOrderComment(lineId, name);
        } else {
            page.setLineComment(lineId, name, value);
        }

        getNavigator().pushFromCurrent(page);
    }


    //------------------------------------------------------
    //  Functional Methods
    //------------------------------------------------------

    private void setSubmittal(OrderSubmittal submittal) {
        // Any update, including null from a reset, rebuilds the adapter's rows and header total
        // through its notifyDataSetChanged override.
        this.submittal = submittal;

        // Guarded because the adapter exists only after onCreateView has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void submitOrder() {
        if (submittal == null) {
            return;
        }

        // Works on a copy so that clearing bid fields does not alter the displayed submittal or
        // the one later passed to analytics.
        OrderSubmittal copy = submittal.copy();
        if (CollectionUtils.hasItems(copy.getOrderLines())) {
            // Submit the order and then clear the cart upon completion.
            showMessageDialog(R.string.msg_submitting);

            // Bid follow-up date and notes are sent only with bid orders.
            if (!copy.isBid()) {
                copy.setBidFollowupDate(null);
                copy.setBidFollowupNotes(null);
            }

            // Hidden to block a second submit while the task runs; the failure branch of
            // handleSubmitResult shows it again.
            submitButton.hide();

            TaskManager tm = getTaskManager();
            tm.startTask(OrderManager.submitOrderTask(copy), TASK_SUBMIT);
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    -1, R.string.msg_no_items);
        }
    }

    private void submitApproval() {
        if (submittal == null) {
            return;
        }
        showMessageDialog(R.string.msg_submitting);
        submitButton.hide();

        // The approval request is built straight from the current submittal, with no copy and no
        // check for order lines.
        NovoTask task = OrderManager.updateApprovalTask(ApprovalRequestSubmittal.fromSubmittal(submittal));
        TaskManager tm = getTaskManager();
        tm.startTask(task, TASK_APPROVAL);
    }

    private void saveApprovalRequest(String id) {
        // Relies on submittal still being set from when submitApproval started the task.
        String branchId = submittal.getShipBranch();
        AnalyticsTracker.trackTransactionForBranch(id, submittal, branchId, getContext());
    }

    private void deleteSelectedItems(List<Integer> positions) {
        // An empty selection means nothing to delete.
        if (positions.size() == 0) {
            return;
        }

        List<Long> lineIds = new ArrayList<>();

        // Collect the ids of the items to be deleted.
        for (Integer pos : positions) {
            // Positions are flat adapter positions; a null item is skipped.
            OrderLine line = (OrderLine) adapter.getItem(pos);
            if (line != null) {
                lineIds.add(line.getCartId());
            }
        }

        // If all cart items are to be removed we need to warn the user about the implications.
        if (lineIds.size() == CartManager.getCartItemCount()) {
            // Selecting every cart item asks for confirmation first, and the collected ids travel
            // in the dialog's extra data under to_delete so onOptionSelected can delete them after
            // YES. For example, 3 selected of 3 in the cart shows the dialog, while 2 of 3 are
            // deleted at once.
            OptionDialog dialog = OptionDialog.showConfirmDialog(getFragmentManager(),
                    -1,
                    R.string.msg_checkout_rem_all, "delete_all");
            dialog.setOnOptionSelectedListener(this);
            ExtraDataUtils.putList("to_delete", lineIds, dialog.getExtraData());
        } else {
            deleteCartItems(lineIds);
        }
    }

    private void deleteCartItems(List<Long> lineIds) {
        if (CollectionUtils.isEmpty(lineIds)) {
            return;
        }

        // Deletion runs as a background task whose result goes to handleCartUpdateResult.
        NovoTask task = CartManager.deleteItemsTask(lineIds);

        TaskManager tm = getTaskManager();
        tm.startTask(task, TASK_CART_UPDATE);
    }

    private boolean isApprovalRequired() {
        User user = UserSessionManager.getUser();
        // With no signed-in user there is no approval; otherwise the user's approval setting must
        // be TRUE.
        return user != null && user.getUseOrderApproval() == Boolean.TRUE;
    }


    //------------------------------------------------------
    //  Inner Classes
    //------------------------------------------------------

    /**
     * Handles the display of all checkout review list information.
     */
    private class ReviewAdapter extends SectionedAdapter {

        private LayoutInflater inflater;
        /**
         * Keys for the current order lines in display order: the submittal's order, or
         * availability order while sorted is set.
         */
        private List<LineSortKey> sortedItems;
        /**
         * Highest availability type among the current lines, or 0 when there are none; it picks
         * the item header color and decides whether tapping the header sorts.
         */
        private int maxAvailType;

        public ReviewAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            sortedItems = new ArrayList<>();
            // Builds the first rows from whatever submittal is set at creation.
            refreshItems();
        }

        public boolean rebuildOffsets() {
            // True when any line has availability type 2 or higher, the only case where tapping
            // the item header sorts the list.
            return maxAvailType > 1;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rows are rebuilt before the base class is told, so every notification reflects the
            // current submittal and sort flag.
            refreshItems();
            super.notifyDataSetChanged();
        }

        @Override
        public int getSectionCount() {
            // Section 0 holds the shipping address and section 1 the order lines.
            return 2;
        }

        @Override
        public int getRowCount(int section) {
            int count = 0;

            switch (section) {
                case 0:
                    // The shipping-address section always has exactly one row, even before the
                    // submittal loads.
                    count = 1;
                    break;
                case 1:
                    count = sortedItems.size();
                    break;
            }

            return count;
        }

        @Override
        public int getHeaderTypeCount() {
            // Three matches the row types getRowViewType returns: 0 for the address, 1 for a
            // product line or missing line, and 2 for the order comment, so a recycled view is
            // only reused within its layout.
            return 3;
        }

        @Override
        public int getRowViewType(Position pos) {
            int type = 0;

            if (pos.section != 0) {
                OrderLine line = (OrderLine) getRowItem(pos);
                if (line != null) {
                    type = line.isOrderCommentLine() ? 2 : 1;
                } else {
                    type = 1;
                }
            }

            return type;
        }

        @Override
        public Object getSectionItem(int section) {
            String item;
            Resources res = getResources();

            switch (section) {
                case 0:
                    item = res.getString(R.string.section_ship_addr);
                    break;
                case 1:
                    OrderSettings settings = OrderSettings.getInstance(getContext());
                    // With pricing hidden, the item header shows a label instead of the total;
                    // otherwise the total is formatted, using 0 before the submittal loads.
                    if(settings.isHidePricing()) {
                        item = res.getString(R.string.hidden_price_label);
                    } else {
                        double orderTotal = submittal != null ? submittal.getOrderTotal() : 0;
                        item = res.getString(R.string.section_order_total, DateFormatter.formatPrice(orderTotal));
                    }
                    break;
                default:
                    item = null;
            }

            return item;
        }

        @Override
        public Object getRowItem(Position pos) {
            Object item = null;

            switch (pos.section) {
                case 0:
                    // A fresh ship-to customer is built on every request.
                    item = buildShipToCustomer();
                    break;
                case 1:
                    // The row index maps through sortedItems, so sorting changes which line
                    // appears without reordering the submittal itself.
                    LineSortKey key = sortedItems.get(pos.row);
                    item = key.line;
                    break;
            }

            return item;
        }

        @Override
        public long getRowId(Position pos) {
            long id;

            // Header rows arrive with row -1; the ids set here are the ones onItemClick switches
            // on.
            if (pos.row == -1) {
                // Header
                id = -1;
            } else if (pos.section == 0 && pos.row == 0) {
                // Shipping Address
                id = 1;
            } else if (pos.section == 1) {
                // Order Comment
                OrderLine line = (OrderLine) getRowItem(pos);
                if (line.isOrderCommentLine()) {
                    id = 3;
                } else if (line.isNonstockLine()) {
                    // Nonstock lines get -2, so tapping them opens nothing.
                    id = -2;
                } else {
                    id = 2;
                }
            } else {
                // Cannot identify
                id = -2;
            }

            return id;
        }

        @Override
        public View getSectionView(int section, View sectionView, ViewGroup parent) {
            String title = (String) getSectionItem(section);
            boolean warn = false;
            int color = R.color.app_primary;

            IconTextHolder holder;
            if (sectionView == null) {
                sectionView = inflater.inflate(R.layout.list_item_section_header, parent, false);
                holder = new IconTextHolder(sectionView);
                sectionView.setTag(holder);
            } else {
                holder = (IconTextHolder) sectionView.getTag();
            }
            holder.title.setText(title);

            // The address header keeps the primary color with no warning.
            if (section == 0) {
                warn = false;
            } else {
                // The item header color follows the highest availability type: 1 green, 2 or 3
                // orange with a warning icon, and 4 red with a warning icon. A value of 0 or any
                // other value keeps the primary color and hides the icon. For example, line types
                // 1,2,4 give maxAvailType 4 and a red header.
                switch (maxAvailType) {
                    case 1:
                        warn = false;
                        color = R.color.green_text;
                        break;
                    case 2:
                    case 3:
                        warn = true;
                        color = R.color.orange_text;
                        break;
                    case 4:
                        warn = true;
                        color = R.color.red_text;
                        break;
                }
            }
            holder.title.setBackgroundColor(UIUtils.getColor(getContext(), color));

            holder.icon.setVisibility(warn ? View.VISIBLE : View.GONE);
            // The icon image is set every time but is visible only when warn is true.
            holder.icon.setImageResource(R.drawable.ic_warning);

            return sectionView;
        }

        @Override
        public View getRowView(Position pos, View rowView, ViewGroup parent) {
            View view;

            switch (pos.section) {
                case 0:
                    view = buildCustomerView(pos, rowView, parent);
                    break;
                case 1:
                    OrderLine line = (OrderLine) getRowItem(pos);
                    // Comment lines use the comment layout; everything else, including a null
                    // line, uses the review item layout.
                    if (line != null && line.isOrderCommentLine()) {
                        view = buildCommentView(line.getProductDescription(), rowView, parent);
                    } else {
                        view = buildReviewItemView(pos, rowView, parent);
                    }
                    break;
                default:
                    view = null;
            }

            return view;
        }

        private View buildCustomerView(Position pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_customer, parent, false);
            }
            CustomerViewHolder holder = CustomerViewHolder.fromView(view);
            holder.setOptions(CustomerViewHolder.TitleStyle.Plain, false, false, true);
            holder.bind((Customer) getRowItem(pos));
            return view;
        }

        private View buildReviewItemView(Position pos, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ReviewItemHolder holder;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_item_review_item, parent, false);
                // New rows get a ReviewItemHolder stored in the tag so recycled rows reuse it;
                // prices show as extended price.
                holder = new ReviewItemHolder(rowView, getImageLoader(), listItemPadding,
                        AbstractProductViewHolder.PriceDisplay.ExtendedPrice);
                rowView.setTag(holder);
            } else {
                holder = (ReviewItemHolder) rowView.getTag();
            }
            holder.bindOrderLine((OrderLine) getRowItem(pos));
            return rowView;
        }

        private View buildCommentView(String comment, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_cart_ord_cmt, parent, false);
            }
            // Looked up on every bind; a layout without the description view is left unchanged.
            TextView commentView = (TextView) view.findViewById(R.id.cmt_desc_view);
            if (commentView != null) {
                commentView.setText(comment);
            }
            return view;
        }

        private Customer buildShipToCustomer() {

            // Assumes the session has a selected customer; the copy takes its id and name, while
            // the address is chosen below.
            Customer source = UserSessionManager.getSelectedCustomer();
            Customer shipTo = new Customer();

            // Note: Ensure that the customer ID is still set from the real customer.
            shipTo.setCustomerId(source.getCustomerId());
            shipTo.setName(source.getName());

            // Once the submittal has loaded, its shipping address is shown; before that, the
            // customer's own address is used.
            if (submittal != null) {
                shipTo.setAddress(submittal.getShippingAddress());
            } else {
                shipTo.setAddress(source.getAddress());
            }

            return shipTo;
        }

        private void refreshItems() {
            // Starts from an empty state so lines no longer in the submittal disappear and
            // maxAvailType can fall.
            maxAvailType = 0;
            sortedItems.clear();

            if (submittal != null && CollectionUtils.hasItems(submittal.getOrderLines())) {
                int idx = 0;
                for (OrderLine line : submittal.getOrderLines()) {
                    maxAvailType = Math.max(maxAvailType, line.getAvailType());
                    // Each key keeps the line's index in the submittal so that sorting falls back
                    // to the original order on ties.
                    sortedItems.add(new LineSortKey(idx++, line));
                }
            }

            if (sorted) {
                // Sorting uses LineSortKey.compareTo, so the highest availability type comes
                // first.
                Collections.sort(sortedItems);
            }
        }
    }


    /**
     * Sort key for an order line in the review list.
     */
    private static class LineSortKey implements Comparable {
        /**
         * Original index in the submittal, the tiebreaker when availability types are equal.
         */
        public final int position;
        /**
         * Copied from the line when the key is built, so a later change to the line does not move
         * it until the keys are rebuilt.
         */
        public final int availType;
        public final OrderLine line;

        @Override
        public int compareTo(@NonNull Object o) {
            return compareWithKey((LineSortKey) o);
        }

        public LineSortKey(int position, OrderLine line) {
            this.position = position;
            availType = line.getAvailType();
            this.line = line;
        }

        /**
         * Sorts items by decreasing availability type value and then by position
         */
        public int compareWithKey(@NonNull LineSortKey key) {
            // The arguments are swapped for availType to sort it in descending order, then
            // position in ascending order. For example, positions 0,1,2 with types 1,4,2 sort as
            // positions 1,2,0.
            int result = compareInts(key.availType, availType);
            return result == 0 ? compareInts(position, key.position) : result;
        }

        /**
         * Returns 1, -1 or 0 by comparison rather than by subtraction.
         */
        private int compareInts(int a, int b) {
            if (a > b) {
                return 1;
            } else if (b > a) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Click handler for a row's note control that opens the comment editor for one line.
     */
    private class ToggleClickListener implements View.OnClickListener {

        private final OrderLine line;

        private ToggleClickListener(OrderLine line) {
            this.line = line;
        }

        @Override
        public void onClick(View button) {
            ToggleButton toggle = (ToggleButton) button;
            // A ToggleButton flips its own checked state before calling this listener, so
            // inverting it again leaves the visible state unchanged.
            toggle.setChecked(!toggle.isChecked());
            openCommentEditor(line);
        }
    }

    /**
     * Extension to OrderLineViewHolder for configuring the order line
     * that is only relevant to the Checkout Review screen.
     */
    private class ReviewItemHolder extends OrderLineViewHolder {

        @UIOutlet(R.id.checked_indicator)
        private View checkedIndicator;

        /**
         * The whole row view, tinted per line in bindOrderLine.
         */
        private View rowContainer;

        private ReviewItemHolder(View rowView, ImageLoader loader,
                                 int descriptionOffset, AbstractProductViewHolder.PriceDisplay priceDisplay) {
            super(rowView, loader, descriptionOffset, priceDisplay);
            rowContainer = rowView;
            // The note control is always shown on review rows, and its click opens the comment
            // editor.
            setNoteVisible(true);
        }

        @Override
        public void bindOrderLine(OrderLine line) {
            super.bindOrderLine(line);

            int icon;
            int color;
            boolean stockInfo;

            // Availability types 1 to 4 pick the icon and color for the availability text; any
            // other type marks the line as having no stock info.
            switch (line.getAvailType()) {
                case 1:
                    stockInfo = true;
                    icon = R.drawable.ic_instock;
                    color = R.color.green_text;
                    break;
                case 2:
                case 3:
                    stockInfo = true;
                    icon = R.drawable.ic_partialstock;
                    color = R.color.orange_text;
                    break;
                case 4:
                    stockInfo = true;
                    icon = R.drawable.ic_outofstock;
                    color = R.color.red_text;
                    break;
                default:
                    stockInfo = false;
                    icon = 0;
                    color = android.R.color.black;
                    break;
            }

            String availComment = line.getAvailComment();

            // Availability text shows only for types 1 to 4 with a non-empty comment, yet icon,
            // color and text are set regardless so a recycled row never keeps an earlier line's
            // look.
            boolean showComment = stockInfo && !StringUtils.isNullOrEmpty(availComment);
            availabilityView.setVisibility(showComment ? View.VISIBLE : View.GONE);
            availabilityView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            availabilityView.setTextColor(UIUtils.getColor(CheckoutReviewFragment.this.getContext(), color));
            availabilityView.setText(availComment);
            availabilityView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            // Lines with a parent line item get the required-product background and a hidden,
            // disabled selection indicator. Both branches set every property because holders are
            // reused across lines.
            if (line.getParentLineItemId() != null) {
                rowContainer.setBackgroundColor(
                        UIUtils.getColor(CheckoutReviewFragment.this.getContext(), R.color.required_prod));

                if (checkedIndicator != null) {
                    checkedIndicator.setEnabled(false);
                    checkedIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                rowContainer.setBackgroundColor(
                        UIUtils.getColor(CheckoutReviewFragment.this.getContext(), android.R.color.white));

                if (checkedIndicator != null) {
                    checkedIndicator.setEnabled(true);
                    checkedIndicator.setVisibility(View.VISIBLE);
                }
            }

            // A new listener on each bind makes the note open the editor for the line now shown,
            // not one from an earlier bind.
            setNoteClickListener(new ToggleClickListener(line));
        }
    }
}
