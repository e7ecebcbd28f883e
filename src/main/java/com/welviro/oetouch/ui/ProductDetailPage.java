/*
 * Shows one product's details as a list of rows and lets the user add it to the cart, update an
 * existing cart line, add it to an order being edited, or save it to a product group. A loader
 * keyed on productId and productUpc fetches the product. onLoadFinished hands it to bindProduct,
 * which fills the title, quantity field, unit picker, add button and the inner ProductAdapter
 * rows. Row taps and button clicks start background tasks through the task manager, and their
 * results come back to onTaskFinished, which dispatches on the task id. Callers set product info,
 * origin and the scan flag before the page is shown; these values are written to and read back
 * from the saved-state bundle.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.analytics.AnalyticsTracker;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductSpecifications;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.RelatedProduct;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.QtyBreaksDialog;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.holders.ProductDetailViewHolder;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.ui.orderedit.OrderEditFragment;
import com.welviro.oetouch.ui.views.TextBubble;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailPage
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Product>, View.OnClickListener,
        AdapterView.OnItemClickListener, TaskManager.TaskManagerCallbacks
{
    /**
     * Task ids passed to startTask and matched again in onTaskFinished, so each must stay distinct
     * for its result to reach the right handler.
     */
    private static final int TASK_ADD_TO_CART = 1;
    private static final int TASK_ADD_TO_GROUP = 2;
    private static final int TASK_BRANCH_AVAIL = 3;

    /**
     * Each UIOutlet annotation ties a field to a view id in the page layout; onCreateView uses
     * these fields right after createContentView returns.
     */
    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.list_view) private ListView listView;
    @UIOutlet(R.id.add_nonstock_btn) private Button addNonstockButton;
    @UIOutlet(R.id.qty_field) public EditText qtyField;
    @UIOutlet(R.id.uom_picker) public Spinner uomPicker;
    @UIOutlet(R.id.pack_qty_label) public TextView packQtyLabel;
    @UIOutlet(R.id.add_to_cart_button) public Button addToCartButton;
    @UIOutlet(R.id.add_to_group_button) public Button addToGroupButton;
    @UIOutlet(R.id.reminder_flag_button) public ImageButton reminderFlagButton;

    /**
     * Where the user opened this page from; it changes button labels, toolbar icons and navigation
     * for OrderEdit. Saved state stores the constant's name (for example "OrderEdit"), not its
     * label ("Edit Order"), because onCreate restores it with Enum.valueOf.
     */
    public enum PageOrigin
    {
        Search("Search"),
        Cart("Cart"),
        Checkout("Checkout"),
        Group("Group"),
        Order("Order"),
        OrderEdit("Edit Order"),
        OrderApproval("OrderApproval"),
        QuickPad("QuickPad"),
        ReorderPad("ReorderPad"),
        ProductDetail("ProductDetail"),
        RelatedProducts("RelatedProducts");

        /**
         * Used only as the source text passed to analytics when the product is first viewed.
         */
        private String label;

        PageOrigin(String label) {
            this.label = label;
        }
    }

    /**
     * Present only when the page edits an existing cart line: it seeds the quantity and unit,
     * switches the button to update mode, and with readOnly set disables the cart controls. It
     * extends JsonParcelable with a generated CREATOR so it can be put into the saved-state
     * bundle.
     */
    public static class CartItemInfo
            extends JsonParcelable
    {
        public static final Parcelable.Creator<CartItemInfo> CREATOR = createCreator(CartItemInfo.class);

        /**
         * Identifies the cart line to change; passed to CartManager.updateItemTask.
         */
        public long lineId;
        public String uom;
        public int quantity;
        public boolean readOnly;
    }

    /**
     * Key for the product loader; a null or empty id makes onCreateLoader return a null loader, so
     * nothing is fetched.
     */
    private String productId;
    private String productUpc;
    /**
     * Null means the page adds a new item; non-null means it updates the described cart line.
     */
    private CartItemInfo cartItemInfo;
    private PageOrigin origin;
    private ProductAdapter adapter;
    private TextBubble reminderBubble;
    /**
     * True only on a fresh creation until the first successful load, so analytics records one view
     * per page and not again after recreation.
     */
    private boolean firstLoad;
    /**
     * Allows the not-found fallback in shouldAllowNotFound, which shows the non-stock button for
     * scanned codes.
     */
    private boolean fromScan = false;

    /**
     * Must be called before the fragment's loader is created, since onCreateLoader reads productId
     * and productUpc and bindProduct reads cartItemInfo.
     */
    public void setProductInfo(String productId, String productUpc, CartItemInfo cartItemInfo) {
        this.productId = productId;
        this.productUpc = productUpc;
        this.cartItemInfo = cartItemInfo;
    }

    public void setFromScan(boolean fromScan)
    {
        this.fromScan = fromScan;
    }

    public void setOrigin(PageOrigin origin) {
        this.origin = origin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the restore branch, which clears it again, so only a brand-new page reports a
        // product view.
        this.firstLoad = true;

        if (savedInstanceState != null)
        {
            productId = savedInstanceState.getString("product_id");
            productUpc = savedInstanceState.getString("product_upc");
            cartItemInfo = savedInstanceState.getParcelable("cart_item_info");
            fromScan = savedInstanceState.getBoolean("from_scan");

            String originStr = savedInstanceState.getString("origin");
            // An absent origin leaves the field null; a stored name that matches no constant makes
            // valueOf throw, and the page falls back to Search.
            if(StringUtils.isNullOrEmpty(originStr) == false) {
                try {
                    origin = Enum.valueOf(PageOrigin.class, originStr);
                }
                catch(Exception e) {
                    origin = PageOrigin.Search;
                }
            }

            firstLoad = false;
        }
    }

    @Override public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = createContentView(inflater, container, R.layout.page_product_detail, R.id.content_host);
        // 130 dp is converted to pixels for the current screen density and handed to the image
        // loader as its reserved height.
        int bottomHeight = UIUtils.dpToPixels(130, getActivity());
        getImageLoader().setReservedHeight(bottomHeight);

        // Related-product sections are hidden when editing an order, so the origin must already be
        // set when the view is created.
        adapter = new ProductAdapter(origin != PageOrigin.OrderEdit);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getContentHost().setContentSource(adapter);

        addNonstockButton.setOnClickListener(this);
        addToCartButton.setOnClickListener(this);
        addToGroupButton.setOnClickListener(this);
        reminderFlagButton.setOnClickListener(this);

        // With credits enabled the field accepts a minus sign; addToCart rejects only zero, so a
        // negative quantity reaches the cart task.
        if(UserSessionManager.canUseCredits())
            qtyField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // A read-only cart line locks quantity, unit and the cart button, while the add-to-group
        // button stays usable.
        if(cartItemInfo != null && cartItemInfo.readOnly) {
            addToCartButton.setEnabled(false);
            qtyField.setEnabled(false);
            uomPicker.setEnabled(false);
        }

        return view;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null values are skipped; Bundle.getString then returns null for the missing key in
        // onCreate, restoring the same state.
        if(productId != null)
            outState.putString("product_id", productId);
        if(productUpc != null)
            outState.putString("product_upc", productUpc);
        if(cartItemInfo != null)
            outState.putParcelable("cart_item_info", cartItemInfo);

        if(origin != null)
            outState.putString("origin", origin.toString());

        outState.putBoolean("from_scan", fromScan);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this page for task results before the loader starts, so onTaskFinished can
        // receive results; loader id 0 is the page's only loader.
        getTaskManager().initManagerCallbacks(this);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override protected void configureToolbar(ActionBarState toolbar) {
        toolbar.setTitleResId(R.string.title_product_detail);

        // In order-edit mode the home icon becomes a close icon, and onOptionsItemSelected turns
        // that tap into a back navigation.
        if(origin == PageOrigin.OrderEdit) {
            toolbar.setShowLogo(true);
            toolbar.setIcon(R.drawable.ic_close);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only order-edit mode handles home here; for any other origin the base class decides what
        // home does.
        if(menuItem.getItemId() == android.R.id.home && origin == PageOrigin.OrderEdit) {
            getNavigator().goBack();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override public void onPause() {
        super.onPause();
        // Closes an open reminder bubble when the page pauses; the bubble's dismiss listener then
        // clears the field.
        if(reminderBubble != null)
            reminderBubble.dismiss();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one addToGroup uses to launch the group picker, whose result
        // carries the chosen group under "selected_group".
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle extras = intent.getExtras();
            ProductGroup selectedGroup = extras.getParcelable("selected_group");
            if(selectedGroup != null)
                addProductToGroup(selectedGroup);
        }
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The adapter's item id is the row type constant, so the switch acts on what kind of row
        // was tapped; the position i is still needed to find a specific section or related
        // product. Description and list-price rows have no tap action.
        switch((int)id) {
            case ProductAdapter.IMAGE_ROW: showProductImage(); break;
            case ProductAdapter.SPEC_ROW: showSpecifications(); break;
            case ProductAdapter.PRICE_ROW: {
                OrderSettings settings = OrderSettings.getInstance(getContext());
                // With pricing hidden, a tap on the price row does nothing, matching the price row
                // that shows no value or icon.
                if(!settings.isHidePricing())
                    showQtyBreaks();
            }
            break;
            case ProductAdapter.AVAIL_ROW: {
                Product product = adapter.getProduct();
                if(product != null) {
                    // Standard availability, or custom availability that allows branch lookup,
                    // opens the branch check. Otherwise the custom availability text is searched
                    // for a phone number, which is dialed when found; with no number the tap does
                    // nothing.
                    if(!ProductHelper.hasCustomAvailability(product) || ProductHelper.allowsBranchLookup(product)) {
                        checkBranchAvailability();
                    }
                    else {
                        String availText = ProductHelper.getAvailabilityText(product, getActivity());
                        String phoneText = StringUtils.findPhoneNumber(availText);
                        if(phoneText != null)
                            dialPhone(phoneText);
                    }
                }
            }
            break;
            case ProductAdapter.GROUP_HEADER_ROW: adapter.toggleSection(i); break;
            case ProductAdapter.RELATED_PROD_ROW: openRelatedProduct(i); break;
        }
    }

    @Override public void onClick(View view) {
        int viewId = view.getId();
        switch(viewId) {
            case R.id.add_to_cart_button: addToCart(); break;
            case R.id.add_to_group_button: addToGroup(); break;
            case R.id.reminder_flag_button: showReminderBubble(); break;
            case R.id.add_nonstock_btn: addNonstockItem(); break;
        }
    }

    //region Loader Callbacks
    @NonNull @Override
    public Loader<Product> onCreateLoader(int id, Bundle args) {
        // The loading state is shown only when a real fetch starts; the null loader path leaves
        // the content host as it is.
        if(StringUtils.isNullOrEmpty(productId) == false)
        {
            getContentHost().showLoading();
            return ProductManager.productLoader(getActivity(), productId, productUpc);
        }
        else {
            return NovoLoader.nullLoader(getContext());
        }
    }

    @Override public void onLoaderReset(@NonNull Loader<Product> loader) {
        // A reset loader clears the adapter and puts back the default title, quantity 1 and unit
        // "ea" through bindProduct(null).
        getContentHost().showContent();
        bindProduct(null);
    }

    @Override public void onLoadFinished(
            @NonNull Loader<Product> loader,
            Product product)
    {
        // The loader stores its failure separately from the result, so a null product with no
        // error still binds as an empty page.
        Exception error = NovoLoader.getError(loader);
        if(error == null) {
            bindProduct(product);
            getContentHost().showContent();

            // Analytics fires once, on the first successful load that returned a product.
            if(product != null && firstLoad) {
                firstLoad = false;
                String origLabel = origin != null ? origin.label : null;
                AnalyticsTracker.trackProductViewed(product, origLabel, getContext());
            }

        }
        else if(shouldAllowNotFound(error)) {
            // A scanned code that is not found shows the add-non-stock button and empties the
            // product rows; bindProduct is not called, so the title, quantity and unit controls
            // keep their earlier values.
            addNonstockButton.setVisibility(View.VISIBLE);
            adapter.setProduct(null);
            getContentHost().showContent();
        }
        else {
            // Any other failure hides the non-stock button and switches the content host to its
            // error state.
            addNonstockButton.setVisibility(View.GONE);
            getContentHost().showError();
        }
    }
    //endregion

    //region TaskManager Callbacks
    @Override public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch(taskId) {
            case TASK_ADD_TO_CART: handleAddToCartResult(result); break;
            case TASK_ADD_TO_GROUP: handleAddToGroupResult(result); break;
            case TASK_BRANCH_AVAIL: handleBranchAvailResult(result); break;
        }
    }

    /**
     * Both branches re-enable the buttons that addToCart disabled before starting the task.
     */
    private void handleAddToCartResult(NovoTaskResult result) {
        if(result.succeeded()) {
            addToCartButton.setEnabled(true);
            addToGroupButton.setEnabled(true);

            // This local shadows the field. The extra data is the CartItemInfo that addToCart
            // attaches only for updates, so null here means a new item was added.
            CartItemInfo cartItemInfo = (CartItemInfo)result.getExtraData();
            if(cartItemInfo == null) {
                Intent intent = RelatedProductsFragment.createIntent(adapter.getProduct(), getContext());
                // After a new add, a related-products screen opens when RelatedProductsFragment
                // provides an intent; otherwise a toast built from the count-of-one plural
                // confirms the add.
                if(intent == null) {
                    String toastMsg =  getResources().getQuantityString(
                            R.plurals.toast_added_to_cart, 1, 1);
                    showToast(toastMsg);
                }
                else {
                    startActivity(intent);
                }
            }
            else {
                showToast(getResources().getString(R.string.toast_cart_item_updated));
            }
        }
        else {
            addToCartButton.setEnabled(true);
            addToGroupButton.setEnabled(true);
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_add_to_cart_error, result.getError());
        }
    }

    /**
     * addProductToGroup showed the loading state before the task, so both branches replace it,
     * with content on success or a failure state on error.
     */
    private void handleAddToGroupResult(NovoTaskResult result) {
        if(result.succeeded()) {
            getContentHost().showContent();
            showToastResource(R.string.toast_prod_added_to_grp);
        }
        else {
            getContentHost().setContentLoadingFailed(R.string.title_prod_to_group_err);
        }
    }

    /**
     * The loading state shown by checkBranchAvailability is cleared first whatever the outcome.
     */
    private void handleBranchAvailResult(NovoTaskResult result) {
        getContentHost().showContent();
        boolean showErrorMsg = false;

        // Any failure shows the generic branch error, except a ResourceErrorException with status
        // 500, which goes on to the branch-list path below as a success does. For example, status
        // 404 sets showErrorMsg to true, while status 500 leaves it false.
        if(result.failed()) {
            Exception ex = result.getError();
            if(ex instanceof ResourceErrorException) {
                int statusCode = ((ResourceErrorException)ex).getError().getStatusCode();
                showErrorMsg = statusCode != HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            else {
                showErrorMsg = true;
            }
        }

        if(showErrorMsg) {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    -1, R.string.msg_branches_error);
        }
        else {
            BranchAvail.BranchAvailList branchAvailList
                    = (BranchAvail.BranchAvailList)result.getValue();
            Product product = adapter.getProduct();
            // With no branch entries, a dialog shows the product's own availability text, prefixed
            // by the availability label and a space unless the product uses custom availability
            // text.
            if(branchAvailList == null || CollectionUtils.itemCount(branchAvailList.getItems()) == 0)
            {
                String prodAvail = ProductHelper.getAvailabilityText(product, getActivity());
                if(!ProductHelper.hasCustomAvailability(product)) {
                    String statusText = getResources().getString(R.string.avail_label);
                    prodAvail = statusText + " " + prodAvail;
                }

                OptionDialog.showErrorMessage(getFragmentManager(), -1, prodAvail);
            }
            else {
                // The branch screen receives only the product id, not the list fetched here.
                BranchAvailFragment availFragment = new BranchAvailFragment();
                availFragment.setProductId(product.getProductId());
                getNavigator().pushFromCurrent(availFragment);
            }
        }
    }
    //endregion

    @SuppressLint("SetTextI18n")
    private void bindProduct(Product product) {
        // Defaults apply when product is null: quantity 1, pack 1 "ea", the plain "add to cart"
        // label, no reminder flag, and the page title in place of a part number.
        Resources resources = getResources();
        int initialQty = 1;
        int packQty = 1;
        String defaultUOM = "ea";
        String packUOM = "ea";
        int addToCartLabel = R.string.add_to_cart_label;
        boolean reminderVisible = false;
        String partNum = null;

        // This local spinner adapter shadows the ProductAdapter field; the field is reached as
        // this.adapter below.
        SimpleListAdapter<ProductUOMTable.UOM> adapter
                = new SimpleListAdapter<>(
                        getActivity(), android.R.layout.simple_spinner_item, new UomViewBinder());
        adapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);

        // Stays -1 when no unit matches defaultUOM, and then the picker's selection is not set.
        int selIndex = -1;
        if(product != null) {
            ProductPackInfo packInfo = product.getPackInfo();
            partNum = product.getPartNumber();
            if(partNum == null) partNum = "";

            // The part number is cut to 35 characters before the "Part# " prefix is added, so a
            // 40-character number shows its first 35 characters and the title is 41 characters
            // long.
            final int MAX_PART_LEN = 35;
            if(partNum.length() > MAX_PART_LEN)
                partNum = partNum.substring(0, MAX_PART_LEN);
            partNum = "Part# " + partNum;

            CartItemInfo cartItemInfo = this.cartItemInfo;
            // A new item starts at the quantity and unit that sellPackPair derives from the sell
            // pack and the unit table; the raw Pair is cast to Integer and String. An existing
            // cart line starts at its own quantity and unit instead.
            if(cartItemInfo == null) {
                if(packInfo != null) {
                    Pair pair = ProductHelper.sellPackPair(packInfo.getSellPackQty(),
                            packInfo.getSellPackUOM(), product.getUomTable());
                    initialQty = (Integer)pair.first;
                    defaultUOM = (String)pair.second;
                }

                // Order-edit mode relabels the button as "add to order" only for new items;
                // updates always read "update cart".
                if(origin == PageOrigin.OrderEdit)
                    addToCartLabel = R.string.add_to_order_label;
            }
            else {
                initialQty = cartItemInfo.quantity;
                defaultUOM = cartItemInfo.uom;
                addToCartLabel = R.string.update_cart_label;
            }

            // The pack label shows the sell pack whether or not a cart line is being edited.
            if(packInfo != null) {
                packQty = packInfo.getSellPackQty();
                packUOM = packInfo.getSellPackUOM();
            }

            List<ProductUOMTable.UOM> uoms = product.getUomTable().getUoms();
            // A product with no units gets a single "ea" unit of quantity 1, so the picker always
            // has something to select.
            if(!CollectionUtils.hasItems(uoms)) {
                ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
                uom.setUom("ea");
                uom.setQuantity(1);

                uoms = new ArrayList<>();
                uoms.add(uom);
            }

            adapter.setItems(uoms);
            // The loop does not stop at the first match, so with duplicates the last matching unit
            // wins; for units [ea, bx, ea] and a default of "ea", selIndex ends at 2.
            for(int i = 0; i < uoms.size(); i++) {
                if(uoms.get(i).getUom().equals(defaultUOM))
                    selIndex = i;
            }

            reminderVisible = StringUtils.isNullOrEmpty(product.getReminderMessage()) == false;
        }

        if(partNum == null)
            partNum = resources.getString(R.string.title_product_detail);

        titleView.setText(partNum);
        this.adapter.setProduct(product);
        packQtyLabel.setText(resources.getString(R.string.qty_value,
                DateFormatter.formatInteger(packQty), packUOM));
        // The quantity field is overwritten on every bind, which discards anything typed before a
        // reload.
        qtyField.setText(Integer.toString(initialQty));
        uomPicker.setAdapter(adapter);
        if(selIndex >= 0)
            uomPicker.setSelection(selIndex);
        addToCartButton.setText(addToCartLabel);
        reminderFlagButton.setVisibility(
                reminderVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A parse failure leaves qty at 0, so empty or non-numeric text such as "abc" gives the same
     * "quantity required" error as typing 0.
     */
    private void addToCart() {
        clearQtyFocus();
        Product product = adapter.getProduct();
        if(product == null) return;

        String qtyText = qtyField.getText().toString();
        int qty = 0;
        try {
            qty = Integer.parseInt(qtyText);
        }
        catch(Exception ignored) {}

        if(qty == 0) {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_qty_required, R.string.msg_qty_required);
            return;
        }

        // The picker holds UOM objects from bindProduct's spinner adapter, so the selected item is
        // cast back to a unit.
        ProductUOMTable.UOM uom = (ProductUOMTable.UOM)uomPicker.getSelectedItem();
        if(uom == null) {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_uom_required, R.string.msg_uom_required);
            return;
        }

        // Both buttons stay disabled while the task runs so the same item cannot be submitted
        // twice. The result handler re-enables them.
        addToCartButton.setEnabled(false);
        addToGroupButton.setEnabled(false);

        CartManager.PendingCartItem cartItem
                = new CartManager.PendingCartItem(product, qty, uom);

        NovoTask task = null;
        // A new item in order-edit mode goes straight to the hosting OrderEditActivity's edit
        // fragment with no task, and the page navigates back at once; the cast requires that
        // activity to host this page in that mode.
        if(cartItemInfo == null) {
            if(origin != PageOrigin.OrderEdit) {
                task = CartManager.addItemTask(cartItem);
            }
            else {
                OrderEditActivity activity = (OrderEditActivity)getActivity();
                if(activity != null) {
                    OrderEditFragment fragment = activity.getOrderEditFragment();
                    if(fragment != null) {
                        fragment.addItem(
                                product.getProductId(), product.getDescription(),
                                product.getImageURL(), qty, uom);
                    }
                }
                getNavigator().goBack();
            }
        }
        else {
            // The cart item info rides along as extra data so handleAddToCartResult knows an
            // update happened and shows the "updated" toast.
            task = CartManager.updateItemTask(cartItemInfo.lineId, cartItem);
            task.setExtraData(cartItemInfo);
        }

        if(task != null)
            getTaskManager().startTask(task, TASK_ADD_TO_CART);
    }

    /**
     * A view-only group status blocks adding entirely. Only an empty quantity is rejected here;
     * the text is parsed after the picker returns, where non-numeric text becomes 0.
     */
    private void addToGroup() {
        clearQtyFocus();

        if(ProductGroupManager.getViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly) {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_view_only, R.string.msg_vo_groups);
            return;
        }

        String qtyText = qtyField.getText().toString();
        if(StringUtils.isNullOrEmpty(qtyText)) {
            OptionDialog.showErrorMessage(getFragmentManager(),
                    R.string.title_qty_required, R.string.msg_qty_required);
            return;
        }

        // Request code 1 is matched in onActivityResult, which passes the picked group to
        // addProductToGroup.
        startActivityForResult(IntentFactory.newPageIntent(getContext(),
                ProductGroupPickerFragment.class), 1);
    }

    private void addProductToGroup(ProductGroup group) {
        Product product = adapter.getProduct();
        if(product == null) return;

        String qtyText = qtyField.getText().toString();
        int qty;
        try {
            // A value that cannot be parsed is sent as quantity 0 rather than stopping the add.
            qty = Integer.parseInt(qtyText);
        }
        catch(NumberFormatException ex) {
            qty = 0;
        }

        getContentHost().showLoading();

        ProductGroupItem item = new ProductGroupItem();
        item.setId(product.getProductId());
        item.setDescription(product.getDescription());
        item.setQuantity(qty);
        item.setImageUrl(product.getThumbnailURL());

        ProductPackInfo packInfo = product.getPackInfo();
        // A product without pack info is saved with a sell pack of 1.
        if(packInfo != null)
            item.setSellPackQty(packInfo.getSellPackQty());
        else
            item.setSellPackQty(1);

        ProductUOMTable uomTable = product.getUomTable();
        // The sales default unit of the unit table becomes the item's default unit, with "ea" when
        // the table has none.
        ProductUOMTable.UOM uom = uomTable.getUomForType(ProductUOMTable.DefaultType.Sales);
        if(uom != null)
            item.setDefaultUom(uom.getUom());
        else
            item.setDefaultUom("ea");

        // Wraps the one item in a single-element list because the group task takes a collection of
        // items.
        NovoTask task = ProductGroupManager.addToGroupTask(java.util.Collections.singletonList(item), group);
        getTaskManager().startTask(task, TASK_ADD_TO_GROUP);
    }

    private void clearQtyFocus() {
        // Focus is cleared only when the quantity field holds it, before any value is read from
        // that field.
        if(qtyField.hasFocus())
            UIUtils.clearFocus(qtyField, getActivity());
    }

    private void showProductImage() {
        Product product = adapter.getProduct();
        if(product == null) return;

        ProductImageFragment imageFragment = new ProductImageFragment();
        imageFragment.setImageInfo(product.getProductId(), product.getImageURL());
        getNavigator().pushFromCurrent(imageFragment);
    }

    /**
     * Does nothing without specifications; the spec row itself appears only when specs hold tech
     * specs or external links.
     */
    private void showSpecifications() {
        Product product = adapter.getProduct();
        if(product == null) return;

        ProductSpecifications specs = product.getSpecifications();
        if(specs == null) return;

        ProductDetailFragment detailFragment = new ProductDetailFragment();
        detailFragment.setSpecs(specs);
        getNavigator().pushFromCurrent(detailFragment);
    }

    private void checkBranchAvailability() {
        Product product = adapter.getProduct();
        if(product == null)
            return;

        // The loading state stays up until handleBranchAvailResult shows the content again.
        getContentHost().showLoading();
        NovoTask task = BranchManager.getBranchAvailTask(getContext(), product.getProductId());
        getTaskManager().startTask(task, TASK_BRANCH_AVAIL);
    }

    private void showQtyBreaks() {
        Product product = adapter.getProduct();
        // The quantity-breaks dialog opens only when the product has breaks, the same condition
        // that shows the price row's icon; "qty-breaks" is its fragment tag.
        if(product != null && CollectionUtils.hasItems(product.getQtyBreaks())) {
            QtyBreaksDialog.show(
                    getFragmentManager(),
                    product.getQtyBreaks(),
                    "qty-breaks");
        }
    }

    private void openRelatedProduct(int i) {
        Row row = (Row)adapter.getItem(i);
        if(row == null || row.rowType != ProductAdapter.RELATED_PROD_ROW)
            return;

        // Opens a new detail page in add mode (no UPC, no cart line) with ProductDetail as its
        // origin.
        RelatedProduct relatedProduct = (RelatedProduct)row.payload;
        ProductDetailPage productPage = new ProductDetailPage();
        productPage.setProductInfo(relatedProduct.getProductId(), null, null);
        productPage.setOrigin(PageOrigin.ProductDetail);
        getNavigator().pushFromCurrent(productPage);
    }

    private boolean shouldAllowNotFound(Exception ex) {
        // All four conditions must hold: opened from a scan, a resource error, status 404, and the
        // signed-in user allowed to add products that are not found.
        User user = UserSessionManager.getUser();
        return fromScan &&
                ex instanceof ResourceErrorException &&
                ((ResourceErrorException)ex).getError().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND &&
                user.getProductNotFoundAllowed();
    }

    private void addNonstockItem() {
        // Going back first and then pushing replaces this page with the non-stock form, which
        // starts from the scanned product id.
        getNavigator().goBack();

        NonStockFragment nonStockFragment = new NonStockFragment();
        nonStockFragment.configure(NonStockFragment.Mode.AddToCart, productId);
        getNavigator().pushFromCurrent(nonStockFragment);
    }

    private void dialPhone(String number) {
        Activity activity = getActivity();
        Intent intent = IntentFactory.createDialIntent(activity, number);
        // Dials only when the page is still attached and a dial intent could be built.
        if(activity != null && intent != null)
            activity.startActivity(intent);
    }

    private void showReminderBubble() {
        Product product = adapter.getProduct();
        if(product == null)
            return;

        String reminderMessage = product.getReminderMessage();
        if(StringUtils.isNullOrEmpty(reminderMessage))
            return;

        // Only one bubble is shown at a time; an open one is dismissed before the new one replaces
        // it.
        if(reminderBubble != null)
            reminderBubble.dismiss();

        Context context = getContext();
        if(context == null)
            return;

        TextBubble.RelativePosition preferredPosition;
        // In landscape the bubble sits to the right of the flag button, and in portrait it sits
        // above it.
        if(UIUtils.isLandscape(context)) {
            preferredPosition = TextBubble.RelativePosition.ToRightOf;
        }
        else {
            preferredPosition = TextBubble.RelativePosition.Above;
        }

        reminderBubble = new TextBubble(context, reminderMessage);
        // Clearing the field on dismiss keeps onPause and the next show from acting on a closed
        // bubble.
        reminderBubble.setOnDismissListner(new TextBubble.OnTextBubbleDismissedListener() {
            @Override public void onTextBubbleDismissed(TextBubble bubble) {
                reminderBubble = null;
            }
        });

        reminderBubble.showRelativeTo(reminderFlagButton, preferredPosition);
    }

    /**
     * The closed spinner shows only the unit, while drop-down rows add its quantity; a unit "bx"
     * of 12 shows "bx" closed and "bx (12)" in the list.
     */
    private static class UomViewBinder
            implements SimpleListAdapter.ViewBinder<ProductUOMTable.UOM>
    {
        @SuppressLint("DefaultLocale")
        @Override public void bind(View view, ProductUOMTable.UOM item, boolean dropDownView) {
            String uom = dropDownView ?
                    String.format("%s (%d)", item.getUom(), item.getQuantity()) :
                    item.getUom();

            TextView textView = (TextView)view;
            textView.setText(uom);
        }
    }

    /**
     * One list entry: rowType picks the binder and tap action and also serves as the item id,
     * viewType picks the recycling bucket, and payload holds the section or related product for
     * those row types.
     */
    private static class Row {
        public final int rowType;
        public final int viewType;
        public final Object payload;

        public Row(int rowType, int viewType) {
            this(rowType, viewType, null);
        }

        public Row(int rowType, int viewType, Object payload) {
            this.rowType = rowType;
            this.viewType = viewType;
            this.payload = payload;
        }
    }

    /**
     * Flattens the current product into typed rows and rebuilds them whenever the product changes
     * or a section is expanded or collapsed.
     */
    private class ProductAdapter extends BaseAdapter {
        /**
         * Row kinds; getItemId returns these values, and onItemClick switches on them.
         */
        private static final int IMAGE_ROW = 0;
        private static final int DESC_ROW = 1;
        private static final int SPEC_ROW = 2;
        private static final int PRICE_ROW = 3;
        private static final int AVAIL_ROW = 4;
        private static final int LIST_PRICE_ROW = 5;
        private static final int GROUP_HEADER_ROW = 6;
        private static final int RELATED_PROD_ROW = 7;

        private Product product;
        private boolean showSections;
        private boolean hidePrices;

        private List<ProductGroupSection> sections;
        private List<Row> rows;

        private String techInfoLabel;
        private String priceLabel;
        private String availLabel;
        private String listPriceLabel;

        private int grayTextColor;
        private int priceColor;
        private int availColor;
        private int notAvailColor;

        /**
         * Hidden pricing is read once here, so the labels and price rows keep that setting for the
         * adapter's lifetime.
         */
        public ProductAdapter(boolean showSections) {
            this.showSections = showSections;

            OrderSettings settings = OrderSettings.getInstance(getContext());
            hidePrices = settings.isHidePricing();
            product = null;
            rows = new ArrayList<>();

            Resources resources = getResources();
            techInfoLabel = resources.getString(R.string.tech_info_label);
            priceLabel = resources.getString(
                    hidePrices ? R.string.hidden_price_label : R.string.price_label);
            availLabel = resources.getString(R.string.avail_label);
            listPriceLabel = resources.getString(
                    !hidePrices ? R.string.list_price_label : R.string.hidden_price_label);

            Context context = getContext();
            grayTextColor = UIUtils.getColor(context, R.color.gray_text);
            priceColor = UIUtils.getColor(context, R.color.app_price);
            availColor = UIUtils.getColor(context, R.color.app_avail);
            notAvailColor = UIUtils.getColor(context, R.color.app_not_avail);
        }

        public void setProduct(Product product) {
            this.product = product;

            List<ProductGroupSection> sections = null;
            // Required and related products are merged and grouped by product type in first-seen
            // order, which LinkedHashMap keeps; a null type falls into a "" group. Every section
            // starts expanded.
            if(product != null && showSections) {
                List<RelatedProduct> items = CollectionUtils.mergedList(
                        product.getRequiredProducts(),
                        product.getRelatedProducts());

                if (CollectionUtils.hasItems(items)) {
                    Map<String, ProductGroupSection> secMap = new LinkedHashMap<>();
                    for(RelatedProduct item: items) {
                        String groupName = item.getProductType();
                        if(groupName == null)
                            groupName = "";

                        ProductGroupSection sec = secMap.get(groupName);
                        if (sec == null) {
                            sec = new ProductGroupSection(groupName);
                            secMap.put(groupName, sec);
                        }

                        sec.expanded = true;
                        sec.items.add(item);
                    }

                    // sections stays null when there are no items, and rebuildRows then adds no
                    // section rows.
                    if (CollectionUtils.hasItems(secMap))
                        sections = new ArrayList<>(secMap.values());
                }
            }

            this.sections = sections;
            rebuildRows();
        }

        public Product getProduct() {
            return product;
        }

        public void toggleSection(int pos) {
            // Only a header row toggles; any other position is ignored. Toggling flips the
            // section's flag and rebuilds all rows.
            Row row = (Row)getItem(pos);
            if(row == null || row.rowType != GROUP_HEADER_ROW)
                return;

            ProductGroupSection sec = (ProductGroupSection)row.payload;
            sec.expanded = !sec.expanded;
            rebuildRows();
        }

        private void rebuildRows() {
            List<Row> rows = new ArrayList<>();
            // Row order is image, description, price, optional list price, availability, optional
            // specifications, then each section header followed by its items while the section is
            // expanded. Without a product the list is empty.
            if(product != null) {
                rows.add(new Row(IMAGE_ROW, 0));
                // View types used: 0 image, 1 info (price, list price, spec), 2 description, 3
                // availability, 4 section header, 5 related product; these six values must match
                // getViewTypeCount.
                rows.add(new Row(DESC_ROW, 2));
                rows.add(new Row(PRICE_ROW, 1));
                if(showListPriceRow())
                    rows.add(new Row(LIST_PRICE_ROW, 1));
                rows.add(new Row(AVAIL_ROW, 3));

                ProductSpecifications specs = product.getSpecifications();
                if(specs != null) {
                    if(CollectionUtils.hasItems(specs.getTechSpecs()) ||
                            CollectionUtils.hasItems(specs.getExternalLinks()))
                    {
                        rows.add(new Row(SPEC_ROW, 1));
                    }
                }

                if(CollectionUtils.hasItems(sections)) {
                    for (ProductGroupSection sec : sections) {
                        rows.add(new Row(GROUP_HEADER_ROW, 4, sec));

                        if(sec.expanded) {
                            for(RelatedProduct relProd: sec.items)
                                rows.add(new Row(RELATED_PROD_ROW, 5, relProd));
                        }
                    }
                }
            }

            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override public int getViewTypeCount() {
            return 6;
        }

        @Override public int getCount() {
            return rows.size();
        }

        @Override public int getItemViewType(int i) {
            Row row = (Row)getItem(i);
            // An out-of-range position falls back to the info view type.
            return row != null ? row.viewType : 1;
        }

        @Override public Object getItem(int i) {
            return i >= 0 && i < rows.size() ? rows.get(i) : null;
        }

        @Override public long getItemId(int i) {
            // Returns the row type rather than a unique id, so rows of the same kind share an id.
            return i >= 0 && i < rows.size() ? rows.get(i).rowType : 0;
        }

        @Override public View getView(int i, View view, ViewGroup viewGroup) {
            Row row = (Row)getItem(i);
            // A recycled view passed in always comes from the same view type, so each binder can
            // reuse its tag holder; a null view makes the binder inflate a new one.
            if(row == null) return null;

            View rowView = null;
            switch(row.rowType) {
                case IMAGE_ROW: rowView = bindImageRow(view); break;
                case DESC_ROW: rowView = bindDescriptionRow(view); break;
                case SPEC_ROW: rowView = bindInfoRow(
                        view, techInfoLabel, null, grayTextColor, true); break;
                case PRICE_ROW: {
                    // Hidden pricing shows only the hidden-price label, with no value and no icon.
                    if(hidePrices) {
                        rowView = bindInfoRow(view, priceLabel, null, priceColor, false);
                    }
                    else {
                        String priceValue = ProductHelper.getPriceText(
                                product, getActivity(), 0, R.string.hidden_price_label);
                        // The icon marks prices that have quantity breaks; tapping the row opens
                        // them.
                        boolean showIcon = CollectionUtils.hasItems(product.getQtyBreaks());
                        rowView = bindInfoRow(view, priceLabel, priceValue, priceColor, showIcon);
                    }
                }
                break;
                case LIST_PRICE_ROW: {
                    if(hidePrices) {
                        rowView = bindInfoRow(view, listPriceLabel, null, grayTextColor, false);
                    }
                    else {
                        String priceValue = ProductHelper.getListPriceText(
                                product, getActivity(), 0, R.string.hidden_price_label);
                        rowView = bindInfoRow(
                                view, listPriceLabel, priceValue, grayTextColor, false);
                    }
                }
                break;
                case AVAIL_ROW: rowView = bindAvailRow(view); break;
                case GROUP_HEADER_ROW:
                    rowView = bindSectionRow(view, (ProductGroupSection)row.payload); break;
                case RELATED_PROD_ROW:
                    rowView = bindRelatedRow(view, (RelatedProduct)row.payload); break;
            }

            return rowView;
        }

        @SuppressLint("InflateParams")
        private View bindImageRow(View view) {
            IconTextHolder holder;
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_product_image, null);

                holder = new IconTextHolder(view);
                view.setTag(holder);
            }
            else {
                holder = (IconTextHolder)view.getTag();
            }

            // Assumes a loaded product; rows exist only while product is non-null.
            getImageLoader().loadImage(product.getImageURL(), holder.icon);
            return view;
        }

        @SuppressLint("InflateParams")
        private View bindInfoRow(
                View view, String title, String subtitle, int textColor, boolean showIcon)
        {
            IconTextHolder holder;
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_det_info, null);
                holder = new IconTextHolder(view);

                view.setTag(holder);
            }
            else {
                holder = (IconTextHolder)view.getTag();
            }

            // A null title or subtitle hides that text view, so shared info rows can show a label
            // alone.
            if(title != null) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(title);
                holder.title.setTextColor(textColor);
            }
            else {
                holder.title.setVisibility(View.GONE);
            }

            if(subtitle != null) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(subtitle);
                holder.subtitle.setTextColor(textColor);
            }
            else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so info rows line up with or
            // without it.
            holder.icon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        @SuppressLint("InflateParams")
        private View bindDescriptionRow(View view) {
            ProductDetailViewHolder holder;
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_desc, null);

                holder = new ProductDetailViewHolder(view);
                view.setTag(holder);
            }
            else {
                holder = (ProductDetailViewHolder)view.getTag();
            }

            // The UPC, catalog number, customer part number and non-stock message are each hidden
            // when empty; the product id line is always shown.
            String upc = product.getUpc();
            String epn = product.getProductId();
            String catalogNumber = product.getCatalogNumber();
            String customerPartNumber = product.getCustomerPartNumber();
            String warningMessage = product.getNonstockMessage();

            holder.descriptionView.setText(product.getDescription());

            Resources resources = getResources();
            if(StringUtils.isNullOrEmpty(upc) == false) {
                holder.upcView.setVisibility(View.VISIBLE);
                String upcStr = resources.getString(R.string.upc_value, upc);
                holder.upcView.setText(upcStr);
            }
            else {
                holder.upcView.setVisibility(View.GONE);
            }

            String epnStr = resources.getString(R.string.epn_value, epn);
            holder.epnView.setText(epnStr);

            if(StringUtils.isNullOrEmpty(catalogNumber) == false) {
                holder.catalogNumberView.setVisibility(View.VISIBLE);
                String catStr = resources.getString(R.string.cat_num_value, catalogNumber);
                holder.catalogNumberView.setText(catStr);
            }
            else {
                holder.catalogNumberView.setVisibility(View.GONE);
            }

            if(StringUtils.isNullOrEmpty(customerPartNumber) == false) {
                holder.customerPoView.setVisibility(View.VISIBLE);
                String cpoStr = resources.getString(R.string.your_pn, customerPartNumber);
                holder.customerPoView.setText(cpoStr);
            }
            else {
                holder.customerPoView.setVisibility(View.GONE);
            }

            if(StringUtils.isNullOrEmpty(warningMessage) == false) {
                holder.nonstockMessageView.setVisibility(View.VISIBLE);
                holder.nonstockMessageView.setText(warningMessage);
            }
            else {
                holder.nonstockMessageView.setVisibility(View.GONE);
            }

            return view;
        }

        @SuppressLint("InflateParams")
        private View bindAvailRow(View view) {
            AvailHolder holder;
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_det_avail, null);
                holder = new AvailHolder(view);

                view.setTag(holder);
            }
            else {
                holder = (AvailHolder)view.getTag();
            }

            // Both availability texts share one color: the available color when the product's
            // availability counts as available, otherwise the not-available color.
            int textColor = ProductHelper.isAvailable(product.getAvailability())
                    ? this.availColor
                    : this.notAvailColor;
            // Custom availability text is shown without the standard availability label.
            String title = !ProductHelper.hasCustomAvailability(product)
                    ? this.availLabel
                    : null;
            String avlText = ProductHelper.getAvailabilityText(product, getActivity());
            String secondary = ProductHelper.getShippingText(product);

            if(title == null) {
                holder.titleView.setVisibility(View.GONE);
            }
            else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(textColor);
                holder.titleView.setText(title);
            }

            holder.qtyView.setTextColor(textColor);
            holder.qtyView.setText(avlText);

            // The shipping line is hidden only when there is no shipping text.
            if(secondary == null) {
                holder.shipView.setVisibility(View.GONE);
            }
            else {
                holder.shipView.setVisibility(View.VISIBLE);
                holder.shipView.setText(secondary);
            }

            return view;
        }

        private View bindSectionRow(View view, ProductGroupSection sec) {
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_section_header, null);
            }

            // Header rows are inflated without setting a tag here, and IconTextHolder.from returns
            // the holder for the view.
            IconTextHolder holder = IconTextHolder.from(view);
            Resources resources = getResources();

            int count = sec.items.size();
            String title = sec.productType;
            // The title is the product type followed by a pluralized count in parentheses; a ""
            // type gives just the parenthesized count. The icon shows collapse when expanded and
            // expand when collapsed.
            String cntText = resources.getQuantityString(
                    R.plurals.products_in_grp, count, count);
            title = String.format("%s (%s)", title != null ? title : "", cntText);
            holder.title.setText(title);

            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(
                    sec.expanded ?
                            R.drawable.ic_expand_less : R.drawable.ic_expand_more);

            return view;
        }

        private View bindRelatedRow(View view, RelatedProduct relProd) {
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_prd_det_rel, null);
            }

            IconTextHolder holder = IconTextHolder.from(view);
            holder.title.setText(relProd.getDescription());

            // Thumbnails are loaded at 48 dp converted to pixels for the current density.
            int imageSize = UIUtils.dpToPixels(48, getContext());
            getImageLoader().loadImage(relProd.getImageUrl(), holder.icon, imageSize);

            // Both branches set the background because rows are recycled; otherwise a required
            // product's highlight would stay on a reused row.
            if(relProd.isRequired()) {
                view.setBackgroundColor(UIUtils.getColor(getContext(), R.color.required_prod));
            }
            else {
                view.setBackgroundColor(UIUtils.getColor(getContext(), android.R.color.white));
            }

            return view;
        }

        private boolean showListPriceRow() {
            // The list price row needs both price and list price non-null and non-zero, and
            // pricing not hidden; a price of 10 with a list price of 0 gives no row.
            if(product != null) {
                ProductPrice info = product.getPrice();
                if(info != null && info.getPrice() != null && info.getPrice() != 0
                        && info.getListPrice() != null && info.getListPrice() != 0)
                {
                    return !hidePrices;
                }
            }

            return false;
        }
    }

    /**
     * One group of related products sharing a product type; expanded controls whether its items
     * appear in the rows.
     */
    private static class ProductGroupSection {
        public final String productType;
        public boolean expanded = true;
        public List<RelatedProduct> items = new ArrayList<>();

        public ProductGroupSection(String productType) {
            this.productType = productType;
        }
    }

    /**
     * Holder for the availability row, with its three text views bound by UIOutlet from the row
     * layout.
     */
    private static class AvailHolder
            extends BaseViewHolder2
    {
        @UIOutlet(R.id.avail_title) public TextView titleView;
        @UIOutlet(R.id.avail_qty) public TextView qtyView;
        @UIOutlet(R.id.avail_ship) public TextView shipView;

        public AvailHolder(View rootView) {
            super(rootView);
        }
    }
}
