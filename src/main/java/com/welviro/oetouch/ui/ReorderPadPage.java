/*
 * Shows a searchable, sortable, paged list of products with a quantity picker on each row, so the
 * user can build up order quantities and send them all to the cart at once. A single loader with
 * id 0 fetches products using the current sortBy and search text. It is restarted on a search
 * action, when the search box is cleared, and when SortByDialog picks a new order. The shared
 * orderQtys map is written by the row pickers through ReorderPadQtyCallbacks, pruned in
 * onLoadFinished, read by addAllToCart and cleared when the cart task finishes. Both sortBy and
 * orderQtys survive recreation through the saved state bundle.
 */
package com.welviro.oetouch.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.ReorderPadInfo;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.holders.AbstractProductViewHolder;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.util.ProductUOMMap;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.PagedAdapter;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ReorderPadPage extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<Product>>, AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
        QtyPickerDialog.CallbacksProvider, ClearableEditText.OnTextClearedListener,
        TaskManager.TaskManagerCallbacks, SimpleListAdapter.ViewBinder<Product>, PagedAdapter.LoadMoreListener {
    /**
     * Passed to startTask and matched in onTaskFinished to route the add-to-cart result.
     */
    private static final int TASKID_ADDTOCART = 1;
    @UIOutlet(R.id.search_text_input)
    private ClearableEditText searchTextInput;
    @UIOutlet(R.id.list_view)
    private ListView listView;
    @UIOutlet(R.id.search_count_label)
    private TextView searchCountLabel;
    /**
     * Quantities the user has entered, keyed by product id, each holding a quantity and a UOM
     * name; only products with an entry are sent to the cart.
     */
    private ProductUOMMap orderQtys;
    /**
     * Sort order handed to the loader; onCreate guarantees it is non-null afterwards, which
     * onSaveInstanceState relies on.
     */
    private ProductManager.SortOrder sortBy;
    /**
     * Thumbnail size in pixels derived from 48dp, e.g. 96 px at a display density of 2.
     */
    private int imageSize;
    private PagedAdapter<Product> productAdapter;
    /**
     * One instance is shared by every row's picker and by the quantity picker dialog through
     * getQtyPickerCallbacks.
     */
    private QtyPickerView.QtyPickerViewCallbacks qtyPickerCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortBy = null;
        if (savedInstanceState != null) {
            // This local string shadows the field, so the field is written through this.sortBy.
            String sortBy = savedInstanceState.getString("sorbty");
            if (!StringUtils.isNullOrEmpty(sortBy)) {
                // valueOf throws IllegalArgumentException if the saved name matches no constant.
                this.sortBy = ProductManager.SortOrder.valueOf(sortBy);
            }
            orderQtys = savedInstanceState.getParcelable("order_qtys");
        }
        // Falls back to MostPopular on first creation or when no name was saved.
        if (sortBy == null) {
            sortBy = ProductManager.SortOrder.MostPopular;
        }
        if (orderQtys == null) {
            orderQtys = new ProductUOMMap();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putString("sorbty", sortBy.toString());
        outState.putParcelable("order_qtys", orderQtys);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = createContentView(inflater, container, R.layout.page_reorderpad, R.id.content_host);
        searchTextInput.setOnEditorActionListener(this);
        searchTextInput.setOnTextClearedListener(this);
        KeyboardUtils.setupKeyboard(getContext(), searchTextInput);
        // This must exist before any row is bound, because each ReorderPadItemHolder hands it to
        // its picker in the constructor.
        qtyPickerCallbacks = new ReorderPadQtyCallbacks();
        productAdapter = createAdapter();
        productAdapter.attachTo(listView);
        listView.setOnItemClickListener(this);
        imageSize = UIUtils.dpToPixels(48, getActivity());
        getContentHost().setContentSource(productAdapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize the product list
        getLoaderManager().initLoader(0, null, this);
        // Registers the page so onTaskFinished receives the add-to-cart result.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState stateManager) {
        stateManager.setTitleResId(R.string.title_reorderpad);
        stateManager.setThemeId(R.menu.reorderpad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort:
                showSortDialog();
                return true;
            case R.id.menu_add_to_cart:
                addAllToCart();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks() {
        return qtyPickerCallbacks;
    }

    @Override
    public void bind(View convertView, Product item, boolean isBusy) {
        ReorderPadItemHolder holder = (ReorderPadItemHolder) convertView.getTag();
        if (holder == null) {
            holder = new ReorderPadItemHolder(convertView, getImageLoader(), imageSize);
            convertView.setTag(holder);
        }
        holder.bind(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows with id -1 are ignored; only other rows are cast to Product and opened.
        if (l != -1) {
            Product product = (Product) adapterView.getItemAtPosition(i);
            // navigate to the product detail page
            ProductDetailPage page = new ProductDetailPage();
            page.setProductInfo(product.getProductId(), null, null);
            page.setOrigin(ProductDetailPage.PageOrigin.ReorderPad);
            getNavigator().pushFromCurrent(page);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (UIUtils.isSearchAction(actionId, event)) {
            UIUtils.clearFocus(searchTextInput, getActivity());
            // Restarting discards the current loader and runs onCreateLoader again, which reads
            // the new search text.
            getLoaderManager().restartLoader(0, null, this);
            return true;
        }
        return false;
    }

    @Override
    public void onTextCleared(ClearableEditText editText) {
        // Reloads with the now-empty search box.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoadMore() {
        loadMoreResults();
    }

    @Override
    @NonNull
    public Loader<List<Product>> onCreateLoader(int id, Bundle args) {
        // Shows the loading state on every loader creation: first load, search, clear and sort
        // change.
        getContentHost().showLoading();
        String searchText = StringUtils.emptyIfNull(UIUtils.getText(searchTextInput));
        return ProductManager.productSearchLoader(getActivity(), sortBy, searchText);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Product>> loader, List<Product> data) {
        if (NovoLoader.getError(loader) == null) {
            // fix up the order qtys
            if (CollectionUtils.hasItems(data)) {
                // The keys are copied so that entries can be removed from orderQtys while looping.
                // Every id present in data is taken out of the copy, leaving only ids of products
                // no longer listed. Example: orderQtys holds A and B and data holds B and C, so
                // the copy ends as [A], A is dropped and B keeps its quantity.
                List<String> productIds = new ArrayList<>(orderQtys.keySet());
                for (Product product : data) {
                    productIds.remove(product.getProductId());
                }
                for (String productId : productIds) {
                    orderQtys.remove(productId);
                }
            } else {
                // An empty or null result drops every entered quantity.
                orderQtys.clear();
            }
            productAdapter.setItemsWithPaging(data, NovoLoader.getPagingInfo(loader));
            getContentHost().showContent();
        } else {
            // On a load error, all quantities are discarded and the failure message replaces the
            // list.
            orderQtys.clear();
            getContentHost().setContentLoadingFailed(R.string.msg_reorderpad_error);
        }
        // The count comes from applyFilter and is shown after both success and failure.
        showResultCount(productAdapter.applyFilter());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
        // A reset empties the list, the quantities and the count together.
        getContentHost().showContent();
        orderQtys.clear();
        productAdapter.setItems((List<Product>) null);
        showResultCount(0);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch (taskId) {
            case TASKID_ADDTOCART:
                onAddToCartFinished(result);
                break;
        }
    }

    private void onAddToCartFinished(NovoTaskResult result) {
        if (result.succeeded()) {
            // This is the number of orderQtys entries at completion, read before the map is
            // cleared below.
            int count = orderQtys.size();
            showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, count, count));
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_to_cart_error, result.getError());
        }
        // The map is cleared on both success and failure. The refresh rebinds rows, and with no
        // entry left createPickerItem shows quantity 0.
        orderQtys.clear();
        productAdapter.notifyDataSetChanged();
    }

    private PagedAdapter<Product> createAdapter() {
        // The page serves as both the row binder and the load-more listener.
        return new PagedAdapter<>(getActivity(), R.layout.list_item_reorderpad, this, this);
    }

    private void showResultCount(int count) {
        String text = UIUtils.getQuantityString(getResources(), R.plurals.products_found,
                R.string.no_products_found, count, count);
        searchCountLabel.setText(text);
    }

    private QtyPickerView.QtyPickerItem createPickerItem(Product product) {
        QtyPickerView.QtyPickerItem item = new QtyPickerView.QtyPickerItem();
        // A saved entry is used when present. Otherwise the product's default Sales UOM is shown
        // at quantity 0, and nothing is stored in orderQtys until the user changes it.
        ProductUOMTable.UOM uom = orderQtys.get(product.getProductId());
        if (uom == null) {
            ProductUOMTable.UOM defaultUom = product.getUomTable().getUomForType(ProductUOMTable.DefaultType.Sales);
            uom = new ProductUOMTable.UOM();
            uom.setUom(defaultUom.getUom());
            uom.setQuantity(0);
        }
        // The Product is carried in itemTag so the callbacks can cast it back and find its adapter
        // index.
        item.itemTag = product;
        item.imageUrl = product.getThumbnailURL();
        item.description = product.getDescription();
        item.quantity = uom.getQuantity();
        item.uom = uom.getUom();
        item.uomChoices = product.getUomTable().getUoms();
        return item;
    }

    private void loadMoreResults() {
        Loader<List<Product>> loader = getLoaderManager().getLoader(0);
        // Loader 0 can be absent, so the paging request is skipped then.
        if (loader != null) {
            NovoLoader.loadMoreResults(loader);
        }
    }

    private void showSortDialog() {
        SortByDialog dialog = new SortByDialog();
        // The current order is passed so the dialog preselects it.
        dialog.setSortBy(sortBy);
        dialog.show(getFragmentManager(), "sorbty");
    }

    /**
     * Walks every adapter item, skipping anything that is not a Product and any product without an
     * orderQtys entry. For example, five listed products with entries for two produce two pending
     * items. No task is started when none qualify.
     */
    private void addAllToCart() {
        List<CartManager.PendingCartItem> items = new ArrayList<>();
        int count = productAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Object o = productAdapter.getItem(i);
            if (o instanceof Product) {
                Product product = (Product) o;
                ProductUOMTable.UOM order = orderQtys.get(product.getProductId());
                if (order == null) {
                    continue;
                }
                int qty = order.getQuantity();
                // The stored UOM name is looked up in the product's own table, so the cart
                // receives that table's UOM rather than the one built in onQtyChanged.
                ProductUOMTable.UOM cartUOM = product.getUomTable().findUom(order.getUom());
                items.add(new CartManager.PendingCartItem(product, qty, cartUOM));
            }
        }
        if (items.size() > 0) {
            getTaskManager().startTask(CartManager.addItemsTask(items), TASKID_ADDTOCART);
        }
    }

    /**
     * Single-choice list built from R.array.reorderpad_sortbys, whose positions map to SortOrder
     * through indexOfSort. On a pick, it finds the current page through MainActivity's navigator,
     * writes sortBy into it directly and restarts its loader. It is a static nested class so that
     * the framework can recreate it on its own.
     */
    public static class SortByDialog extends DialogFragment
            implements android.content.DialogInterface.OnClickListener {
        private ProductManager.SortOrder sortBy = ProductManager.SortOrder.MostPopular;

        public void setSortBy(ProductManager.SortOrder sortBy) {
            this.sortBy = sortBy;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // After recreation setSortBy is not called again, so the saved selection is
                // restored here.
                sortBy = ProductManager.SortOrder.valueOf(savedInstanceState.getString("sorbty"));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.action_sortby)
                    .setSingleChoiceItems(R.array.reorderpad_sortbys, indexOfSort(sortBy), this);
            return builder.create();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("sorbty", sortBy.toString());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // If the activity is not MainActivity or the current page is not a ReorderPadPage, the
            // pick is dropped after dismissing.
            dialog.dismiss();
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                BaseFragment page = ((MainActivity) activity).getNavigator().getCurrentView();
                if (page instanceof ReorderPadPage) {
                    ReorderPadPage reorderPage = (ReorderPadPage) page;
                    // This is a reverse lookup: it takes the first constant whose index equals the
                    // chosen position, e.g. position 3 gives LastDate. Any constant not listed in
                    // indexOfSort also maps to 0, so for position 0 the first such constant in
                    // declaration order wins.
                    for (ProductManager.SortOrder s : ProductManager.SortOrder.values()) {
                        if (indexOfSort(s) == which) {
                            reorderPage.sortBy = s;
                            reorderPage.getLoaderManager().restartLoader(0, null, reorderPage);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * These positions must match the order of entries in the string array.
         */
        private int indexOfSort(ProductManager.SortOrder sortOrder) {
            switch (sortOrder) {
                case Description:
                    return 1;
                case DescriptionDesc:
                    return 2;
                case LastDate:
                    return 3;
                case LastDateDesc:
                    return 4;
                case MostPopular:
                default:
                    return 0;
            }
        }
    }

    /**
     * This is an inner class, so it can reach qtyPickerCallbacks, createPickerItem and the page's
     * resources.
     */
    private class ReorderPadItemHolder extends AbstractProductViewHolder {
        @UIOutlet(R.id.qty_picker)
        public QtyPickerView qtyPicker;
        @UIOutlet(R.id.last_sale_view)
        public TextView lastSaleView;

        public ReorderPadItemHolder(View itemView, ImageLoader imageLoader, int imageSize) {
            super(itemView, imageLoader, imageSize);
            qtyPicker.setCallbacks(qtyPickerCallbacks);
        }

        public void bind(Product product) {
            bindImage(product.getThumbnailURL());
            bindDescription(product.getDescription());
            bindPrice(product);
            bindProductAvailability(product);
            bindShipAvailability(product);
            bindCustomerPartNumber(product.getCustomerPartNumber());
            bindLastSale(product);
            // The picker item is rebuilt on every bind so the row reflects the current orderQtys
            // entry.
            qtyPicker.setItem(createPickerItem(product));
        }

        /**
         * Defaults apply when data is missing. Example: with no ReorderPadInfo and no UOM table,
         * the quantity becomes "0", the UOM stays "ea" and value_last_sale is used without a date.
         */
        private void bindLastSale(Product product) {
            String lastSaleDt = "";
            String lastSaleQty = "";
            String lastSaleUom = "ea";
            ReorderPadInfo reorderpadInfo = product.getReorderPadInfo();
            if (reorderpadInfo != null) {
                lastSaleDt = DateFormatter.formatDate(reorderpadInfo.getLastDate());
                lastSaleQty = DateFormatter.formatInteger(reorderpadInfo.getLastQty());
            }
            ProductUOMTable uomTable = product.getUomTable();
            if (uomTable != null) {
                lastSaleUom = uomTable.getLowestUom().getUom();
            }
            // format the last sale information
            if (StringUtils.isNullOrEmpty(lastSaleQty)) {
                lastSaleQty = "0";
            }
            // The format with a date is chosen only when a date string was produced.
            if (StringUtils.isNullOrEmpty(lastSaleDt)) {
                lastSaleView.setText(ReorderPadPage.this.getResources().getString(R.string.value_last_sale,
                        lastSaleQty, lastSaleUom));
            } else {
                lastSaleView.setText(ReorderPadPage.this.getResources().getString(R.string.value_last_sale_dt,
                        lastSaleQty, lastSaleUom, lastSaleDt));
            }
        }
    }

    /**
     * Next and previous step through the adapter's order around the current product, returning
     * null past either end. Example: at index 4 with a count of 5, 5 < 5 fails, so getNextitem
     * returns null. Quantity changes update orderQtys and rebind the rows.
     */
    private class ReorderPadQtyCallbacks implements QtyPickerView.QtyPickerViewCallbacks {
        @Override
        public QtyPickerView.QtyPickerItem getNextitem(QtyPickerView.QtyPickerItem currentItem) {
            Product product = (Product) currentItem.itemTag;
            int index = productAdapter.indexOf(product);
            if (index + 1 < productAdapter.getCount()) {
                return createPickerItem(productAdapter.getItem(index + 1));
            }
            return null;
        }

        @Override
        public QtyPickerView.QtyPickerItem getPreviousItem(QtyPickerView.QtyPickerItem currentItem) {
            Product product = (Product) currentItem.itemTag;
            int index = productAdapter.indexOf(product);
            if (index - 1 >= 0) {
                return createPickerItem(productAdapter.getItem(index - 1));
            }
            return null;
        }

        @Override
        public void onQtyChanged(QtyPickerView.QtyPickerItem item, boolean removed) {
            Product product = (Product) item.itemTag;
            // A fresh UOM is built from the picker's quantity and UOM name.
            ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
            uom.setQuantity(item.quantity);
            uom.setUom(item.uom);
            // Replaces any earlier entry. A removed row (its quantity taken to 0) drops the entry.
            if (removed) {
                orderQtys.remove(product.getProductId());
            } else {
                orderQtys.put(product.getProductId(), uom);
            }
            // Rebinding makes every visible picker show the updated quantity.
            productAdapter.notifyDataSetChanged();
        }

        @Override
        public void showQtyPickerDialog(QtyPickerView.QtyPickerItem item) {
            // Dialog results are delivered to the page, which implements CallbacksProvider.
            QtyPickerDialog.show(getFragmentManager(), item, "QTY_PICKER_DLG", ReorderPadPage.this);
        }
    }
}
