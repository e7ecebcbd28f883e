/*
 * Keeps a scratch list of products through ProductCart's static methods and sends the whole list
 * to the cart in one task. A search typed in the field runs as TASK_SEARCH, and a result opens
 * QuickPadSearchPage. The list is re-read from ProductCart by showItems whenever it changes. Each
 * row's QtyPickerView edits quantity and unit through one shared QuickPadQtyCallbacks object,
 * which writes back to ProductCart by item id. Task results arrive in onTaskFinished, keyed by
 * task id, and the options menu is rebuilt after each showItems so its items follow the item
 * count.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.managers.ProductCart;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A scratch list of products (ProductCart). Products are found through the search field and
 * picked on QuickPadSearchPage; each gets a quantity and unit here, and the whole list is then
 * added to the cart at once.
 */
public class QuickPadPage extends BaseFragment implements TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, CheckableActionListView.OnCheckableActionListener,
        TaskManager.TaskManagerCallbacks, SimpleListAdapter.ViewBinder<ProductCart.CartItem>,
        QtyPickerDialog.CallbacksProvider {

    /**
     * Ids passed to startTask and matched in onTaskFinished, so the two must differ.
     */
    private static final int TASK_SEARCH = 1;
    private static final int TASK_ADD_TO_CART = 2;

    @UIOutlet(R.id.search_text_input)
    private EditText searchInput;
    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;

    private SimpleListAdapter<ProductCart.CartItem> adapter;
    private QtyPickerView.QtyPickerViewCallbacks qtyPickerCallbacks;
    /**
     * The trimmed query of the running search. It is saved across recreation so onSearchFinished
     * can still hand it to QuickPadSearchPage, and it is reset to null once the result arrives.
     */
    private String pendingSearch;
    private int imageSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pendingSearch = savedInstanceState.getString("pending_search");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_search", pendingSearch);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_quickpad, R.id.content_host);
        imageSize = UIUtils.dpToPixels(48, getActivity());
        // One callbacks object serves all rows; the row holders and the quantity dialog, through
        // getQtyPickerCallbacks, both get it.
        qtyPickerCallbacks = new QuickPadQtyCallbacks();

        adapter = new SimpleListAdapter<>(getActivity(), R.layout.list_item_quickpad, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.configureCheckableActions(R.menu.quickpad_context, this);

        searchInput.setOnEditorActionListener(this);
        KeyboardUtils.setupKeyboard(getContext(), searchInput);

        getContentHost().setEmptyCaption(R.string.msg_quickpad_empty);
        getContentHost().setContentSource(adapter);
        // The adapter starts from the current ProductCart contents each time the view is created.
        showItems();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Links this fragment to its task manager so finished tasks reach onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        bar.setTitleResId(R.string.title_quickpad);
        bar.setThemeId(R.menu.quickpad);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // On an empty list, Add to cart stays visible but disabled, while Clear is hidden.
        // showItems invalidates the menu, so this runs again after each change.
        boolean hasItems = ProductCart.getCount() > 0;
        MenuItem item = menu.findItem(R.id.menu_add_to_cart);
        if (item != null) {
            item.setEnabled(hasItems);
        }
        item = menu.findItem(R.id.menu_clear);
        if (item != null) {
            item.setVisible(hasItems);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_to_cart:
                addAllToCart();
                return true;
            case R.id.menu_clear:
                // Clears without asking for confirmation, then re-reads the list so the rows and
                // menu match the empty cart.
                ProductCart.clear();
                showItems();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // A search action is consumed even when the text is blank, so the key has no other effect.
        // Text of only spaces, such as "   ", passes the empty check but fails the trim check and
        // starts nothing.
        if (UIUtils.isSearchAction(actionId, event)) {
            String text = UIUtils.getText(searchInput);
            if (!StringUtils.isNullOrEmpty(text) && !text.trim().isEmpty()) {
                UIUtils.clearFocus(searchInput, getActivity());
                pendingSearch = text.trim();
                getContentHost().showLoading();
                // Searches products by the trimmed text, sorted by description, with the other
                // arguments left null.
                getTaskManager().startTask(ProductManager.createProductListTask(pendingSearch, null,
                        ProductManager.SortOrder.Description, null), TASK_SEARCH);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductCart.CartItem item = (ProductCart.CartItem) parent.getItemAtPosition(position);
        if (item != null) {
            ProductDetailPage page = new ProductDetailPage();
            // Only the product id is passed, and the detail page is told it was opened from the
            // quick pad.
            page.setProductInfo(item.product.getProductId(), null, null);
            page.setOrigin(ProductDetailPage.PageOrigin.QuickPad);
            getNavigator().pushFromCurrent(page);
        }
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int actionId, List<Integer> positions) {
        if (actionId == R.id.menu_delete) {
            // The adapter's items at the checked positions are gathered first and removed in one
            // call. The positions refer to the adapter's copy, not to ProductCart itself.
            List<ProductCart.CartItem> removed = new ArrayList<>();
            for (int position : positions) {
                removed.add(adapter.getItem(position));
            }
            ProductCart.removeItems(removed);
            showItems();
            return true;
        }
        return false;
    }

    @Override
    public void onCheckableActionsDismissed() {
    }

    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> positions) {
        return false;
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch (taskId) {
            case TASK_SEARCH:
                onSearchFinished(result);
                break;
            case TASK_ADD_TO_CART:
                onAddToCartFinished(result);
                break;
        }
    }

    @Override
    public void bind(View view, ProductCart.CartItem item, boolean isBusy) {
        // The holder is cached in the row's tag, so outlets are connected and callbacks set once
        // per row view; recycled rows are only rebound.
        QuickPadItemHolder holder = (QuickPadItemHolder) view.getTag();
        if (holder == null) {
            holder = new QuickPadItemHolder(view);
            view.setTag(holder);
        }
        holder.bind(item);
    }

    @Override
    public QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks() {
        return qtyPickerCallbacks;
    }

    private void onSearchFinished(NovoTaskResult result) {
        // The host leaves the loading state on every outcome, before the result is checked.
        getContentHost().showContent();
        // The query is taken and cleared first, so failed and empty searches also end the pending
        // search.
        String searchText = pendingSearch;
        pendingSearch = null;
        if (result.failed()) {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_prod_search_error, result.getError());
            return;
        }
        Product.ProductList products = result.getValue();
        // With no results, the typed text stays in the field and a toast is shown. Only a hit
        // clears the field and opens the picker page with the query and its products.
        if (products == null || CollectionUtils.isEmpty(products.getProducts())) {
            showToastResource(R.string.no_products_found);
            return;
        }
        searchInput.setText(null);
        QuickPadSearchPage page = new QuickPadSearchPage();
        page.setSearchState(searchText, products);
        getNavigator().pushFromCurrent(page);
    }

    private void onAddToCartFinished(NovoTaskResult result) {
        getContentHost().showContent();
        if (result.succeeded()) {
            // The count is read before clear resets it. For example, 3 items give the plural form
            // for 3 and the number 3 in the toast text.
            int count = ProductCart.getCount();
            ProductCart.clear();
            showItems();
            showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, count, count));
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_to_cart_error, result.getError());
        }
    }

    /**
     * Every product needs a quantity before the list goes to the cart.
     */
    private void addAllToCart() {
        // Checked before any task starts: a single item with a quantity of 0 or less stops the
        // whole submit and shows one error.
        for (ProductCart.CartItem item : ProductCart.getItems()) {
            if (item.quantity <= 0) {
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_qty_required, R.string.msg_quickpad_qty_required);
                return;
            }
        }
        NovoTask task = ProductCart.createSubmitTask();
        if (task != null) {
            getContentHost().showLoading();
            getTaskManager().startTask(task, TASK_ADD_TO_CART);
        }
    }

    private void showItems() {
        // A copy of ProductCart's items, so the adapter's positions stay fixed until the next call
        // even if the cart changes.
        adapter.setItems(new ArrayList<>(ProductCart.getItems()));
        // Invalidating the menu re-runs onPrepareOptionsMenu so the add and clear items follow the
        // new count. This is skipped when getNavigationActivity gives null.
        NavigationActivity activity = getNavigationActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    private QtyPickerView.QtyPickerItem createPickerItem(ProductCart.CartItem cartItem) {
        QtyPickerView.QtyPickerItem item = new QtyPickerView.QtyPickerItem();
        // The tag carries the cart item itself, which the callbacks use to find its list position
        // and its id.
        item.itemTag = cartItem;
        item.imageUrl = cartItem.product.getThumbnailURL();
        item.description = cartItem.product.getDescription();
        item.quantity = cartItem.quantity;
        item.uom = cartItem.uom;
        // A product without a UOM table gives no unit choices.
        item.uomChoices = cartItem.product.getUomTable() != null ? cartItem.product.getUomTable().getUoms() : null;
        return item;
    }

    private class QuickPadItemHolder extends BaseViewHolder2 {
        @UIOutlet(R.id.prod_img_view) public ImageView imageView;
        @UIOutlet(R.id.prod_desc_view) public TextView descriptionView;
        @UIOutlet(R.id.prod_id_view) public TextView productIdView;
        @UIOutlet(R.id.qty_picker) public QtyPickerView qtyPicker;

        public QuickPadItemHolder(View view) {
            super(view);
            // All rows share the page's callbacks, so these must exist before the first holder is
            // made; onCreateView sets them before creating the adapter.
            qtyPicker.setCallbacks(qtyPickerCallbacks);
        }

        public void bind(ProductCart.CartItem item) {
            getImageLoader().loadImage(item.product.getThumbnailURL(), imageView, imageSize);
            descriptionView.setText(item.product.getDescription());
            productIdView.setText(StringUtils.emptyIfNull(item.product.getPartNumber()));
            qtyPicker.setItem(createPickerItem(item));
        }
    }

    private class QuickPadQtyCallbacks implements QtyPickerView.QtyPickerViewCallbacks {
        @Override
        public QtyPickerView.QtyPickerItem getNextitem(QtyPickerView.QtyPickerItem currentItem) {
            // Finds the current item in the adapter's copy. For example, with 3 rows and the
            // picker on index 2, 2 + 1 < 3 is false, and the null return ends the forward move.
            int index = adapter.indexOf((ProductCart.CartItem) currentItem.itemTag);
            return index + 1 < adapter.getCount()
                    ? createPickerItem(adapter.getItem(index + 1)) : null;
        }

        @Override
        public QtyPickerView.QtyPickerItem getPreviousItem(QtyPickerView.QtyPickerItem currentItem) {
            int index = adapter.indexOf((ProductCart.CartItem) currentItem.itemTag);
            // At index 0 there is no previous item, so null is returned.
            return index - 1 >= 0 ? createPickerItem(adapter.getItem(index - 1)) : null;
        }

        /**
         * A quantity of 0 keeps the product on the list; it is removed through the list's
         * delete action.
         */
        @Override
        public void onQtyChanged(QtyPickerView.QtyPickerItem item, boolean removed) {
            ProductCart.CartItem cartItem = (ProductCart.CartItem) item.itemTag;
            // Writes the quantity and unit to ProductCart by the item's id, then redraws the rows.
            ProductCart.updateItem(cartItem.id, item.quantity, item.uom);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void showQtyPickerDialog(QtyPickerView.QtyPickerItem item) {
            // The dialog gets this page as its CallbacksProvider, so it can look up the same
            // callbacks through getQtyPickerCallbacks.
            QtyPickerDialog.show(getFragmentManager(), item, "QTY_PICKER_DLG", QuickPadPage.this);
        }
    }
}
