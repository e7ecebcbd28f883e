/*
 * Shows one order release (a bid or an order) with its lines, totals, shipping instructions and
 * signature, and offers actions on it. setOrder supplies the ids before display, onCreate restores
 * or defaults them, onCreateView builds the list and tabs, and onActivityCreated starts loader 0,
 * whose onLoadFinished rebinds the header, lines, optional tabs and buttons. The orderRelease
 * field holds the last good load; the action methods read it and do nothing while it is null.
 * Background work goes through the task manager with request codes 1 (group), 2 (cart) and 3
 * (print), routed back by onTaskFinished. Activity results use code 1 for the edit screen, which
 * triggers a reload, and code 2 for the group picker, which adds the lines to the chosen group.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.model.ShipmentTrackingInfo;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.OrderLineAdapter;
import com.welviro.oetouch.ui.dialogs.OrderLineCommentsDialog;
import com.welviro.oetouch.ui.dialogs.PopupMenuDialog;
import com.welviro.oetouch.ui.holders.OrderTotalsViewHolder;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.rest.NovoLoader;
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
 * Acts as the loader callback for the release, the click handler for the approve and track
 * buttons, the row click handler, the per-line callback from the adapter, the listener for the
 * send popup, and the receiver of task-manager results.
 */
public class OrderDetailFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<OrderRelease>, View.OnClickListener,
        AdapterView.OnItemClickListener, OrderLineAdapter.LineClickCallback, PopupMenuDialog.OnItemSelectedListener,
        TaskManager.TaskManagerCallbacks {

    @UIOutlet(R.id.oid_label)
    private TextView oidLabel;
    @UIOutlet(R.id.oid_view)
    private TextView oidView;
    @UIOutlet(R.id.expired_label)
    private TextView expiredLabel;
    @UIOutlet(R.id.cust_po_view)
    private TextView custPoView;

    @UIOutlet(R.id.ship_date_label)
    private TextView shipDateLabel;
    @UIOutlet(R.id.ship_date_view)
    private TextView shipDateView;

    @UIOutlet(R.id.list_view)
    private ListView listView;
    @UIOutlet(R.id.track_button)
    private Button trackButton;

    @UIOutlet(android.R.id.tabhost)
    private TabHost tabHost;
    @UIOutlet(android.R.id.tabs)
    private TabWidget tabWidget;

    @UIOutlet(R.id.ord_instrs_view)
    private TextView instructionsView;
    @UIOutlet(R.id.ord_sig_view)
    private ImageView signatureView;
    @UIOutlet(R.id.approve_btn)
    private FloatingActionButton approveButton;

    /**
     * Loader key; if this or releaseId is null or empty, onCreateLoader returns a null loader and
     * makes no fetch.
     */
    private String orderId;
    private String releaseId;
    /**
     * Picks the bid or order labels and gates editing, approval and printing; onCreate defaults it
     * to Bids when neither setOrder nor saved state provided one.
     */
    private OrderManager.OrderType orderType;
    /**
     * Last successfully loaded release; it is null before the first load, after a failed load and
     * after a loader reset.
     */
    private OrderRelease orderRelease;
    /**
     * Only switches the toolbar title between the confirmation and detail titles; it is also saved
     * and restored with the ids.
     */
    private boolean confirmation;
    /**
     * Built once in onCreateView and added to the host again on each load, because clearAllTabs
     * removes the tabs from the host while the specs stay reusable.
     */
    private TabHost.TabSpec detailsTab;
    private TabHost.TabSpec totalsTab;
    private TabHost.TabSpec instructionsTab;
    private TabHost.TabSpec signatureTab;

    private OrderLineAdapter linesAdapter;
    private OrderTotalsViewHolder headerView;


    /*****************************************************************
     * Public API
     *****************************************************************/

    public void setOrder(String orderId, String releaseId, OrderManager.OrderType orderType) {
        // Delegates with confirmation false, so the toolbar shows the ordinary detail title.
        setOrder(orderId, releaseId, orderType, false);
    }//setOrder

    /**
     * Only stores the keys the loader reads; nothing here restarts the loader, so it must be
     * called before onActivityCreated creates it for the values to take effect on the first load.
     */
    public void setOrder(String orderId, String releaseId, OrderManager.OrderType orderType, boolean confirmation) {
        this.orderId = orderId;
        this.releaseId = releaseId;
        this.orderType = orderType;
        this.confirmation = confirmation;
    }//setOrder


    /*****************************************************************
     * Initialization
     *****************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values replace whatever setOrder stored, so a recreated fragment shows the same
        // release it showed before.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("order_id");
            releaseId = savedInstanceState.getString("release_id");

            String orderTypeName = savedInstanceState.getString("order_type");
            // valueOf throws on a null or unknown name; this check skips null and empty names,
            // leaving orderType null so the default below applies.
            if (!StringUtils.isNullOrEmpty(orderTypeName))
                orderType = OrderManager.OrderType.valueOf(orderTypeName);

            confirmation = savedInstanceState.getBoolean("is_confirmation", false);
        }//if restoring state

        // Fallback that keeps orderType non-null for the comparisons below and for the toString
        // call in onSaveInstanceState.
        if (orderType == null)
            orderType = OrderManager.OrderType.Bids;
    }//onCreate

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null ids are not written; getString in onCreate then returns null for them, which
        // matches the unsaved state.
        if (orderId != null)
            outState.putString("order_id", orderId);

        if (releaseId != null)
            outState.putString("release_id", releaseId);

        // Read back in onCreate through OrderType.valueOf.
        outState.putString("order_type", orderType.toString());
        outState.putBoolean("is_confirmation", confirmation);
    }//onSaveInstanceState

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list, buttons and tab views are used right after this call, so the outlet fields
        // have to be populated by the time it returns.
        View v = createContentView(inflater, container, R.layout.page_order_detail, R.id.content_host);
        // Passing this as the LineClickCallback routes taps on a line's own control to
        // onLineClicked, while whole-row taps go to onItemClick.
        linesAdapter = new OrderLineAdapter(getActivity(), getImageLoader(), this);
        listView.setAdapter(linesAdapter);
        listView.setOnItemClickListener(this);
        trackButton.setOnClickListener(this);

        headerView = new OrderTotalsViewHolder(v);

        // Stays hidden until updateApproveButton runs after a load.
        approveButton.hide();
        approveButton.setOnClickListener(this);

        getContentHost().setContentSource(linesAdapter);

        Context ctx = getContext();
        // setup must be called before adding tabs to a TabHost that is not hosted by a
        // TabActivity.
        tabHost.setup();

        detailsTab = tabHost.newTabSpec("details");
        detailsTab.setIndicator(TabViewFactory.newTabView(ctx, R.string.title_order_detail));
        detailsTab.setContent(R.id.list_view);

        totalsTab = tabHost.newTabSpec("totals");
        totalsTab.setIndicator(TabViewFactory.newTabView(ctx, R.string.title_order_totals));
        totalsTab.setContent(R.id.ord_totals_content);

        instructionsTab = tabHost.newTabSpec("instructions");
        instructionsTab.setIndicator(TabViewFactory.newTabView(ctx, R.string.title_order_instrs));
        instructionsTab.setContent(R.id.ord_instrs_view);

        signatureTab = tabHost.newTabSpec("signature");
        signatureTab.setIndicator(TabViewFactory.newTabView(ctx, R.string.title_order_sig));
        signatureTab.setContent(R.id.ord_sig_view);

        // Only the details and totals tabs are added here; the instructions and signature tabs are
        // added per load, when the order has that data.
        tabHost.addTab(detailsTab);
        tabHost.addTab(totalsTab);

        // Kept gone so their content does not show while their tabs are absent.
        instructionsView.setVisibility(View.GONE);
        signatureView.setVisibility(View.GONE);

        return v;
    }//onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader; onActivityResult restarts it after an edit. initLoader reuses
        // an existing loader across configuration changes, so the last result is delivered again
        // instead of being fetched again.
        getLoaderManager().initLoader(0, null, this);
        // Registers for results of the tasks started below with request codes 1, 2 and 3.
        getTaskManager().initManagerCallbacks(this);
    }//onActivityCreated


    /*****************************************************************
     * Activity Results
     *****************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 comes from chooseGroup's picker; code 1 comes from startEdit's edit
        // activity.
        switch (requestCode) {
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK the picker's intent is taken to be present; a missing group
                    // extra is ignored.
                    ProductGroup group = data.getParcelableExtra("selected_group");
                    if (group != null)
                        addLinesToGroup(group);
                }
                break;
            }//pick group

            case 1: {
                // Reloads whatever the result code is, so the release is fetched again even after
                // a cancelled edit.
                getLoaderManager().restartLoader(0, null, this);
                break;
            }//edit order
        }//switch
    }//onActivityResult


    /*****************************************************************
     * Settings
     *****************************************************************/

    @Override
    protected void configureToolbar(ActionBarState actionBarState) {
        actionBarState.setTitleResId(confirmation ? R.string.title_order_conf : R.string.title_order_detail);
        actionBarState.setThemeId(R.menu.order_detail);
        actionBarState.setMode(SearchHelper.ListSection.Orders);
    }//configureToolbar


    /*****************************************************************
     * Menu
     *****************************************************************/

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // findItem returns null when the inflated menu lacks the item, so each item is checked
        // before it is changed.
        MenuItem editItem = menu.findItem(R.id.menu_edit);
        if (editItem != null)
            editItem.setVisible(canEditOrder());

        MenuItem sendItem = menu.findItem(R.id.menu_send);
        if (sendItem != null) {
            // The icon and title name the single available action, or a generic send that opens a
            // chooser when both email and print are allowed.
            switch (getSendOptions()) {
                case EmailOrPrint:
                    sendItem.setVisible(true);
                    sendItem.setIcon(R.drawable.ic_launch);
                    sendItem.setTitle(R.string.button_send);
                    break;

                case Email:
                    sendItem.setVisible(true);
                    sendItem.setIcon(R.drawable.ic_email);
                    sendItem.setTitle(R.string.button_email);
                    break;

                case Print:
                    sendItem.setVisible(true);
                    sendItem.setIcon(R.drawable.ic_print);
                    sendItem.setTitle(R.string.button_print);
                    break;

                case None:
                    sendItem.setVisible(false);
                    break;
            }//switch

            // Tints whichever icon was set above, including when the item is hidden.
            UIUtils.tintIcon(getContext(), sendItem, R.color.app_primary);
        }//if send


        MenuItem groupItem = menu.findItem(R.id.menu_add_to_group);
        if (groupItem != null) {
            // The group action is hidden only when group management is view-only.
            groupItem.setVisible(ProductGroupManager.getViewOnlyStatus() != GroupViewOnlyStatus.ViewOnly);
        }
    }//onPrepareOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_to_cart:
                addToCart();
                return true;

            case R.id.menu_add_to_group:
                chooseGroup();
                return true;

            case R.id.menu_edit:
                // false requests an ordinary edit; the approve button passes true instead.
                startEdit(false);
                return true;

            case R.id.menu_send:
                sendOrder();
                return true;
        }//switch

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected


    /*****************************************************************
     * Event Handlers
     *****************************************************************/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list mixes product rows with job management, comment and subtotal rows; only product
        // rows open the product page.
        OrderLine orderLine = (OrderLine) listView.getItemAtPosition(position);
        if (orderLine == null
                || orderLine.isJobManagementLine()
                || orderLine.isOrderCommentLine()
                || orderLine.isSubtotalLine())
            return;

        ProductDetailPage page = new ProductDetailPage();
        // Only the product id from the line is supplied.
        page.setProductInfo(orderLine.getProductId(), null, null);
        page.setOrigin(ProductDetailPage.PageOrigin.Order);

        getNavigator().pushFromCurrent(page);
    }//onItemClick

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.approve_btn:
                startEdit(true);
                break;

            case R.id.track_button:
                trackShipment();
                break;
        }//switch
    }//onClick

    @Override
    public void onLineClicked(int position) {
        // Looks the line up by adapter position, as the adapter reports it, and opens its comments
        // dialog.
        OrderLine orderLine = (OrderLine) linesAdapter.getItem(position);
        if (orderLine == null)
            return;

        OrderLineCommentsDialog.open(getFragmentManager(), orderLine);
    }//onLineClicked

    //PopupMenuDialog.OnPopupItemListener
    @Override
    public void onItemSelected(int commandCode) {
        // The codes match the items added in sendOrder: 1 emails and 2 prints; 0 is the cancel
        // item and takes no action.
        switch (commandCode) {
            case 1:
                emailOrder();
                break;

            case 2:
                printOrder();
                break;
        }//switch
    }//onItemSelected


    /*****************************************************************
     * Data Loader
     *****************************************************************/

    //LoaderManager.LoaderCallbacks<OrderRelease>

    @Override
    @NonNull
    public Loader<OrderRelease> onCreateLoader(int id, Bundle args) {
        // Without both keys no fetch is made and the loading indicator is not shown.
        if (StringUtils.isNullOrEmpty(orderId) || StringUtils.isNullOrEmpty(releaseId))
            return NovoLoader.nullLoader(getContext());

        getContentHost().showLoading();
        return OrderManager.getReleaseLoader(getActivity(), orderId, releaseId);
    }//onCreateLoader

    @Override
    public void onLoadFinished(@NonNull Loader<OrderRelease> loader,
                               OrderRelease orderRelease) {
        // Errors are read from the loader instead of the result value; either one being bad leads
        // to the error path.
        Exception loaderError = NovoLoader.getError(loader);
        // Tabs are rebuilt on every delivery so optional tabs from an earlier release do not
        // linger, and the first tab is selected again.
        tabHost.clearAllTabs();

        tabHost.addTab(detailsTab);
        tabHost.addTab(totalsTab);
        tabWidget.setCurrentTab(0);

        // On failure every binding is cleared, so the action methods see a null release and
        // updateApproveButton hides the button before the error view is shown.
        if (loaderError != null || orderRelease == null) {
            this.orderRelease = null;
            linesAdapter.setOrderRelease(null);
            headerView.bindOrderRelease(null);
            updateApproveButton();
            getContentHost().showError();
            return;
        }//if invalid

        getContentHost().showContent();
        this.orderRelease = orderRelease;
        linesAdapter.setOrderRelease(orderRelease);
        headerView.bindOrderRelease(orderRelease);

        Resources res = getResources();

        String oid;
        int clrResId, dlbResId;
        String strDate;
        boolean isExpired = false;

        oidView.setText(orderRelease.getOrder().getOrderId());
        custPoView.setText(orderRelease.getOrder().getCustomerPo());

        // Bids show the order date, in red with the expired label visible once the bid has
        // expired; other order types show the ship date in black. For example, an expired bid gets
        // the bid id label, red date text and a visible expired label.
        if (orderType == OrderManager.OrderType.Bids) {
            oid = res.getString(R.string.bid_id_label);
            strDate = DateFormatter.formatDate(orderRelease.getOrder().getOrderDate());

            if (orderRelease.getOrder().isExpiredBid()) {
                isExpired = true;
                clrResId = R.color.red_text;
                dlbResId = R.string.bid_date_label;
            } else {
                clrResId = android.R.color.black;
                dlbResId = R.string.bid_date_label;
            }
        } else {
            oid = res.getString(R.string.order_id_label);
            strDate = DateFormatter.formatDate(orderRelease.getOrder().getShipDate());
            clrResId = android.R.color.black;
            dlbResId = R.string.ship_date_label;
        }//if ..

        expiredLabel.setVisibility(isExpired ? View.VISIBLE : View.GONE);
        oidLabel.setText(oid);

        int color = UIUtils.getColor(getActivity(), clrResId);
        shipDateLabel.setTextColor(color);
        // The label string is formatted with an empty string as its argument.
        shipDateLabel.setText(res.getString(dlbResId, ""));
        shipDateView.setTextColor(color);
        shipDateView.setText(strDate);

        // Both buttons read the orderRelease field, so they are updated only after it is assigned
        // above.
        updateTrackButton();
        updateApproveButton();

        String instructions = orderRelease.getOrder().getShippingInstructions();
        // An empty value leaves the instructions tab absent and its view gone.
        if (StringUtils.isNullOrEmpty(instructions)) {
            instructionsView.setVisibility(View.GONE);
        } else {
            tabHost.addTab(instructionsTab);
            instructionsView.setText(instructions);
        }//if-else

        String signature = orderRelease.getOrder().getSignature();
        if (StringUtils.isNullOrEmpty(signature)) {
            signatureView.setVisibility(View.GONE);
        } else {
            tabHost.addTab(signatureTab);
            // The signature is Base64 image data; decodeByteArray returns null for bytes it cannot
            // decode, which leaves the image view blank.
            byte[] imgBytes = Base64.decode(signature, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            signatureView.setImageBitmap(bitmap);
        }//if-else

        resetNavigation();
    }//onLoadFinished

    @Override
    public void onLoaderReset(@NonNull Loader<OrderRelease> loader) {
        // Unlike the error path, this shows the content host with every binding cleared and only
        // the two fixed tabs.
        getContentHost().showContent();

        orderRelease = null;
        linesAdapter.setOrderRelease(null);
        headerView.bindOrderRelease(null);

        tabHost.clearAllTabs();
        tabHost.addTab(detailsTab);
        tabHost.addTab(totalsTab);
        tabWidget.setCurrentTab(0);
    }//onLoaderReset

    //TaskManager callback
    @Override
    public void onTaskFinished(int requestCode, NovoTaskResult result) {
        // The request codes match the startTask calls: 1 from addLinesToGroup, 2 from addToCart
        // and 3 from printOrder.
        switch (requestCode) {
            case 1:
                onGroupTaskResult(result);
                break;

            case 2:
                onCartTaskResult(result);
                break;

            case 3:
                onPrintTaskResult(result);
                break;
        }//switch
    }//onTaskFinished


    /*****************************************************************
     * Implementation
     *****************************************************************/

    private void onGroupTaskResult(NovoTaskResult result) {
        // Success clears the loading state and shows a toast; failure shows the error title in the
        // content host in place of the content.
        if (result.succeeded()) {
            getContentHost().showContent();
            showToastResource(R.string.toast_ord_added_to_grp);
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_ord_to_group_err);
        }//if-else
    }//onGroupTaskResult

    private void onCartTaskResult(NovoTaskResult result) {
        if (result.succeeded()) {
            getContentHost().showContent();
            showToastResource(R.string.toast_ord_added_to_cart);
        } else {
            getContentHost().setContentLoadingFailed(R.string.title_ord_to_cart_err);
        }//if-else
    }//onCartTaskResult

    private void onPrintTaskResult(NovoTaskResult result) {
        // The loading state is cleared for either outcome; a failure is reported in a dialog
        // carrying the task's error.
        getContentHost().showContent();
        if (result.succeeded()) {
            showToastResource(R.string.msg_print_success);
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
        }//if-else
    }//onPrintTaskResult

    private void chooseGroup() {
        Intent intent = IntentFactory.newPageIntent(getContext(), ProductGroupPickerFragment.class);
        // Code 2 brings the picked group back through onActivityResult.
        startActivityForResult(intent, 2);
    }//chooseGroup

    private void addLinesToGroup(ProductGroup group) {
        // Returns before showLoading when there are no lines, so no loading state is left that no
        // task would clear.
        if (orderRelease == null || !CollectionUtils.hasItems(orderRelease.getOrderLines()))
            return;

        getContentHost().showLoading();

        List<ProductGroupItem> groupItems = new ArrayList<>();
        for (OrderLine ln : orderRelease.getOrderLines()) {
            // comment lines are not products
            if ("C".equals(ln.getProductId()))
                continue;

            // The cast narrows the ship quantity to int; for a floating value the fraction is
            // dropped toward zero.
            ProductGroupItem item = new ProductGroupItem();
            item.setId(ln.getProductId());
            item.setDescription(ln.getProductDescription());
            item.setQuantity((int) ln.getShipQuantity());
            item.setImageUrl(ln.getThumbnailURL());
            item.setSellPackQty(ln.getSellPackQty());
            item.setDefaultUom(ln.getDefaultUom());

            groupItems.add(item);
        }//for

        // Request code 1 routes the result to onGroupTaskResult.
        getTaskManager().startTask(ProductGroupManager.addToGroupTask(groupItems, group),
                1);
    }//addLinesToGroup

    private void emailOrder() {
        if (orderRelease == null)
            return;

        EmailOrderFragment emailOrderFragment = new EmailOrderFragment();
        // The email page is given the order's release id, not the orderId field.
        emailOrderFragment.setOrderId(orderRelease.getOrder().getOrderReleaseId());
        getNavigator().pushFromCurrent(emailOrderFragment);
    }//emailOrder

    private void printOrder() {
        if (orderRelease == null || orderRelease.getOrder() == null)
            return;

        // This local shadows the orderId field and holds the release id from the loaded order.
        String orderId = orderRelease.getOrder().getOrderReleaseId();
        getContentHost().showLoading();
        // Code 3 routes the result to onPrintTaskResult, which clears the loading state.
        getTaskManager().startTask(OrderManager.printOrderTask(getContext(), orderId),
                3);
    }//printOrder

    private void addToCart() {
        if (orderRelease == null)
            return;

        getContentHost().showLoading();
        // Code 2 routes the result to onCartTaskResult.
        getTaskManager().startTask(CartManager.releasePricesTask(orderRelease),
                2);
    }//addToCart

    private void updateTrackButton() {

        // Visible only when the first shipment has a description; only that first entry is
        // checked, while trackShipment works with the full list.
        int visibility = View.GONE;

        if (orderRelease != null) {
            Order order = orderRelease.getOrder();
            if (CollectionUtils.hasItems(order.getShipments())
                    && !StringUtils.isNullOrEmpty(order.getShipments().get(0).getDescription())) {
                visibility = View.VISIBLE;
            }//if
        }//if

        trackButton.setVisibility(visibility);
    }//updateTrackButton

    private void trackShipment() {
        if (orderRelease == null)
            return;

        List<ShipmentTrackingInfo> shipments = orderRelease.getOrder().getShipments();
        // No shipments does nothing, a single shipment opens its URL directly, and more than one
        // opens a picker dialog.
        int numShipments = CollectionUtils.itemCount(shipments);

        if (numShipments == 0) {
            return;
        } else if (numShipments == 1) {
            openTrackingUrl(shipments.get(0));
        } else {
            ShipmentPickerDialog dlg = new ShipmentPickerDialog();
            dlg.setShipments(shipments);
            // The dialog holds no reference to this fragment; it finds the current page through
            // the activity when an entry is picked.
            dlg.show(getFragmentManager(), "PICK_SHIPMENT");
        }//if-else
    }//trackShipment

    private void openTrackingUrl(ShipmentTrackingInfo info) {
        // A shipment without a URL is ignored, with no message.
        if (StringUtils.isNullOrEmpty(info.getUrl()))
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
        startActivity(intent);
    }//openTrackingUrl

    /**
     * Each check can only deny: editing needs a loaded bid that has not expired and allows edits,
     * pricing that is not hidden, a non-customer login, and a user with order views and price
     * change permission. For example, a salesperson viewing an unexpired bid with pricing hidden
     * gets false.
     */
    private boolean canEditOrder() {

        if (orderRelease == null)
            return false;
        if (orderType != OrderManager.OrderType.Bids)
            return false;
        if (orderRelease.getOrder().isExpiredBid())
            return false;
        if (orderRelease.getOrder().isEditNotAllowed())
            return false;
        if (OrderSettings.getSalespersonSettings(getContext()).isHidePricing())
            return false;
        if (UserSessionManager.isCustomerLogin())
            return false;

        User user = UserSessionManager.getUser();
        if (CollectionUtils.isEmpty(user.getOrderViews()))
            return false;
        if (!user.getPriceChangeAllowed())
            return false;

        return true;
    }//canEditOrder

    private void startEdit(boolean isApproveBid) {
        if (orderRelease == null)
            return;

        Intent intent = new Intent(getContext(), OrderEditActivity.class);
        // The whole release travels as an intent extra, so OrderRelease has to be a type putExtra
        // accepts.
        intent.putExtra("order_to_edit", orderRelease);
        intent.putExtra("bid_approval", isApproveBid);

        // Code 1 makes onActivityResult restart the loader when the edit screen returns.
        startActivityForResult(intent, 1);
    }//startEdit

    private void updateApproveButton() {

        boolean showFab = false;

        // Approval is the customer-side counterpart of editing: the button shows only for a loaded
        // bid that allows quote approval, viewed by a customer whose user does not use order
        // approval. canEditOrder returns false for every customer login, so the first condition
        // always holds once the customer check passes.
        if (!canEditOrder()
                && orderRelease != null
                && orderType == OrderManager.OrderType.Bids
                && orderRelease.getOrder().isAllowQuoteApproval()
                && UserSessionManager.isCustomerLogin()
                && !UserSessionManager.getUser().getUseOrderApproval()) {
            showFab = true;
        }//if

        if (showFab) {
            approveButton.show();
        } else {
            approveButton.hide();
        }//if-else
    }//updateApproveButton

    private void sendOrder() {
        // None does nothing here; onPrepareOptionsMenu hides the send item in that case.
        switch (getSendOptions()) {
            case EmailOrPrint: {
                PopupMenuDialog dlg = new PopupMenuDialog();
                dlg.setItemClickListener(this);
                dlg.addItem(1)
                        .setIcon(R.drawable.ic_email, R.color.app_primary)
                        .setText(R.string.button_email);
                dlg.addItem(2)
                        .setIcon(R.drawable.ic_print, R.color.app_primary)
                        .setText(R.string.button_print);
                // Code 0 is the cancel entry, which onItemSelected ignores.
                dlg.addItem(0)
                        .setTextAndColor(R.string.cancel, R.color.red_text);
                dlg.show(getFragmentManager(), "SEND_ORDER");
                break;
            }//EmailOrPrint

            case Email:
                emailOrder();
                break;

            case Print:
                printOrder();
                break;
        }//switch
    }//sendOrder


    /*****************************************************************
     * Infrastructure
     *****************************************************************/

    public static class ShipmentPickerDialog extends DialogFragment {

        /**
         * Kept as an ArrayList so it can be saved with putParcelableArrayList across recreation.
         */
        private ArrayList<ShipmentTrackingInfo> shipments;


        /**
         * @param shipments list of shipments
         */
        public void setShipments(List<ShipmentTrackingInfo> shipments) {
            // Copies the caller's list, so later changes to it do not reach the dialog; a null
            // argument throws here.
            this.shipments = new ArrayList<>(shipments);
        }//setShipments


        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The setter is not called again after recreation, so the list comes back from the
            // saved bundle.
            if (savedInstanceState != null)
                this.shipments = savedInstanceState.getParcelableArrayList("tracking");

            List<String> items = new ArrayList<>();
            if (this.shipments != null) {
                for (ShipmentTrackingInfo info : this.shipments)
                    items.add(info.getDescription());
            }//if

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getActivity(), android.R.layout.simple_list_item_single_choice, items);

            // No item is preselected (-1); a tap acts on that entry at once, and a single-choice
            // list with a listener does not dismiss the dialog by itself.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_select_track)
                    .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onShipmentPicked(which);
                        }
                    })
                    .create();
        }//onCreateDialog

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            if (this.shipments != null)
                outState.putParcelableArrayList("tracking", this.shipments);
        }//onSaveInstanceState


        private void onShipmentPicked(int shipmentIndex) {
            // The index is the list position, which matches the shipments order because the items
            // list was built from it in the same order.
            ShipmentTrackingInfo info = this.shipments.get(shipmentIndex);

            // Reaches the current page through the activity's navigator instead of holding a
            // fragment reference; if the current page is not an order detail page, nothing opens.
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null)
                    return;

                BaseFragment fragment = mainActivity.getNavigator().getCurrentView();
                if (fragment instanceof OrderDetailFragment)
                    ((OrderDetailFragment) fragment).openTrackingUrl(info);
            }//if
        }//onShipmentPicked

    }//ShipmentPickerDialog

    /**
     * The send actions the menu can offer, as derived by getSendOptions.
     */
    private enum SendOption {
        None,
        Email,
        Print,
        EmailOrPrint
    }//SendOption

    /**
     * Email needs a user with email permission; printing needs a bid, a non-customer login and a
     * printer location in the salesperson settings. For example, a customer with email allowed who
     * views a bid gets Email, because customers cannot print.
     */
    private SendOption getSendOptions() {

        if (orderRelease == null) {
            return SendOption.None;
        }//if

        User user = UserSessionManager.getUser();
        boolean canEmail = user != null && user.getEmailAllowed();

        boolean canPrint = false;
        if (OrderManager.OrderType.Bids == orderType) {
            SalespersonSettings settings = OrderSettings.getSalespersonSettings(getContext());
            canPrint = !UserSessionManager.isCustomerLogin()
                    && !StringUtils.isNullOrEmpty(settings.getPrinterLocationId());
        }//if

        if (canEmail && canPrint) {
            return SendOption.EmailOrPrint;
        } else if (canEmail) {
            return SendOption.Email;
        } else if (canPrint) {
            return SendOption.Print;
        }//if-else

        return SendOption.None;
    }//getSendOptions
}//OrderDetailFragment
