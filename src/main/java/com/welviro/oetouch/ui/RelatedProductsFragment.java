/*
 * Lists the related products of a main product that are flagged to prompt, grouped under their
 * product type, and lets the user set a quantity and unit for each before adding one or all of
 * them to the cart. createIntent puts the flagged related products into the intent, and
 * onCreateView turns them into a map keyed by product id. The loader fetches full Product records
 * for those ids, and the adapter groups them into sections and seeds any missing quantity.
 * productQuantities holds the chosen quantity and unit per product id and is shared by the
 * adapter, the quantity picker callbacks and the cart task. Cart additions run as a task under id
 * 1 that carries a flag saying whether the screen should close when the task finishes.
 */
package com.welviro.oetouch.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.util.ProductUOMMap;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.util.CartResultHelper;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.CartManager.PendingCartItem;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.ProductUOMTable.UOM;
import com.welviro.oetouch.model.RelatedProduct;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.holders.AbstractProductViewHolder;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader, list click, quantity picker and task manager callback, so all of these
 * feed the same productQuantities and adapter.
 */
public class RelatedProductsFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<List<Product>>, AdapterView.OnItemClickListener, QtyPickerDialog.CallbacksProvider, QtyPickerView.QtyPickerViewCallbacks, TaskManager.TaskManagerCallbacks {
    /**
     * One titled group of the list; setProducts creates a section only when it adds a product to
     * it, so no section is ever empty.
     */
    private static class ProductSection
    {
        public final String title;
        public final List<Product> products;

        public ProductSection(String title) {
            this.title = title;
            this.products = new ArrayList<Product>();
        }
    }

    @UIOutlet(R.id.list_view)
    private ListView list_view;
    private RelatedProductsAdapter adapter;
    /**
     * Keyed by product id; supplies the ids to load, and each product's section title and starting
     * quantity in setProducts.
     */
    private Map<String, RelatedProduct> relatedProducts;
    /**
     * Entries are created in setProducts for every listed product that has none yet, so
     * onQtyChanged and buildPickerItem expect an entry for any product shown.
     */
    private ProductUOMMap productQuantities;

    /**
     * Returns null when there is nothing to prompt for. For example, three related products with
     * only one flagged give an intent carrying a list of one, and none flagged gives null.
     */
    public static @Nullable Intent createIntent(Product mainProduct, Context context)
    {
        // ensure this data exists
        if (!CollectionUtils.hasItems(mainProduct.getRelatedProducts()))
        {
            return null;
        }

        // get all products that have should prompt set true
        ArrayList<RelatedProduct> reqProds=new ArrayList<>();
        for(RelatedProduct rp:mainProduct.getRelatedProducts())
        {
            if(rp.isShouldPrompt())
            {
                reqProds.add(rp);
            }
        }

        if (CollectionUtils.isEmpty(reqProds))
        {
            return null;
        }

        // The "products" key must match the one read from the arguments in onCreateView.
        Intent intent = IntentFactory.newPageIntent(context, RelatedProductsFragment.class);
        intent.putParcelableArrayListExtra("products", reqProds);
        return intent;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view=createContentView(inflater,container,R.layout.simple_list,R.id.content_host);

        // Without arguments the map stays empty, so onCreateLoader picks the empty list loader.
        if(getArguments()!=null)
            relatedProducts = toProductMap(getArguments().getParcelableArrayList("products"));
        else
            this.relatedProducts = new HashMap<>();

        // Restoring the map keeps edited quantities across recreation; a fresh map is filled by
        // setProducts once products load.
        if(savedInstanceState!=null)
            productQuantities=(ProductUOMMap) savedInstanceState.getParcelable("prod_qtys");
        else
            productQuantities=new ProductUOMMap();

        list_view.setOnItemClickListener(this);
        adapter = new RelatedProductsAdapter();
        list_view.setAdapter(adapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateView reads back.
        outState.putParcelable("prod_qtys",productQuantities);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering for task callbacks routes finished cart tasks to onTaskFinished.
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState abState) {
        abState.setTitleResId(R.string.title_related_prducts);
        abState.setHomeAsUp(true);
        abState.setIcon(R.drawable.ic_close);
        abState.setThemeId(R.menu.reorderpad);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_sort);
        // The menu is shared with another screen; sorting is hidden here because section order
        // comes from setProducts.
        if (item != null) item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                getActivity().finish();
                return true;

            // Adds every listed product and passes true, so a successful result can close the
            // screen.
            case R.id.menu_add_to_cart:
                addProductsToCart(adapter.getAllProducts(), true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<List<Product>> onCreateLoader(int i, @Nullable Bundle bundle) {
        Context context = getContext();
        // With no ids to look up, an empty list loader stands in, and the list shows no sections.
        if (CollectionUtils.hasItems(relatedProducts)) {
            return ProductManager.productsByPnsLoader(context, new ArrayList<>(relatedProducts.keySet()));
        } else {
            return NovoLoader.<Product>emptyListLoader(context);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Product>> loader, List<Product> products) {
        if (NovoLoader.loadSucceeded(loader)) {
            getContentHost().showContent();
            adapter.setProducts(products);
        } else {
            getContentHost().showError();
            adapter.setProducts((List<Product>) null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
        getContentHost().showContent();
        adapter.setProducts((List<Product>) null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getRowId gives 1 to product rows and 0 when the row is -1, so only product rows open the
        // detail page.
        if (id == 1) {
            Product product = (Product) adapterView.getItemAtPosition(position);
            ProductDetailPage detailPage = new ProductDetailPage();
            detailPage.setProductInfo(product.getProductId(), null, null);
            detailPage.setOrigin(ProductDetailPage.PageOrigin.RelatedProducts);
            getNavigator().pushFromCurrent(detailPage);
        }
    }

    @Override
    public void onQtyChanged(QtyPickerItem item, boolean submit)
    {
        // The UOM is changed in place, so the same object seen by buildPickerItem and
        // addProductsToCart picks up the new values.
        Product product = (Product) item.itemTag;
        UOM productUOM=productQuantities.get(product.getProductId());
        productUOM.setQuantity(item.quantity);
        productUOM.setUom(item.uom);

        // update the quantity so the list shows the correct number when we go back to it
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public QtyPickerItem getNextitem(QtyPickerItem current)
    {
        Product currentProd = (Product) current.itemTag;
        // Lets the picker step forward through products across section boundaries; null ends the
        // stepping.
        Product next = this.adapter.getNextProduct(currentProd);
        return (next != null ? buildPickerItem(next) : null);
    }

    @Override
    public QtyPickerItem getPreviousItem(QtyPickerItem current)
    {
        Product currentProd = (Product) current.itemTag;
        Product previous = this.adapter.getPreviousProduct(currentProd);
        return (previous != null ? buildPickerItem(previous) : null);
    }

    @Override
    public void showQtyPickerDialog(QtyPickerItem item)
    {
        // Passes this fragment as the provider, so the dialog reaches the same callbacks as the
        // inline pickers.
        QtyPickerDialog.show(this.getFragmentManager(), item, "QTY_PICKER_DLG", this);
    }

    private void addProductToCart(Product product)
    {
        // Passes false, so a single add leaves the screen open and shows a toast.
        addProductsToCart(CollectionUtils.listOf(new Product[]{product}), false);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Id 1 is the id addProductsToCart starts its task with.
        if (taskId == 1) {
            handleAddToCartResult(result);
        }
    }

    private void handleAddToCartResult(NovoTaskResult result) {
        if (result.succeeded()) {
            // A true extra value closes the screen; otherwise a toast for one item is shown.
            if (CartResultHelper.isTrue((Boolean) result.getExtraData())) {
                getActivity().finish();
            } else {
                showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, 1));
            }
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
        }
    }

    /**
     * Later entries with the same product id replace earlier ones, and a null or empty list gives
     * an empty map.
     */
    private Map<String, RelatedProduct> toProductMap(@Nullable List<RelatedProduct> relatedProducts)
    {
        Map<String, RelatedProduct> productMap = new HashMap<>();
        if (CollectionUtils.hasItems(relatedProducts)) {
            for (RelatedProduct relProduct : relatedProducts) {
                productMap.put(relProduct.getProductId(), relProduct);
            }
        }

        return productMap;
    }

    private class RelatedProductsAdapter extends SectionedAdapter
    {
        private List<ProductSection> sections;
        private int imageSize;

        public RelatedProductsAdapter()
        {
            super();

            // 48 dp turned into pixels, for example 96 px on a screen with a density factor of
            // 2.0.
            this.imageSize = UIUtils.dpToPixels(48, getContext());
        }

        /**
         * Searches every section in order for the product id. The first product of a section
         * yields the last product of the section before, the very first product yields null, and
         * an id that is not found also yields null.
         */
        public @Nullable Product getPreviousProduct(Product product)
        {
            int numSections = sections.size();

            for (int s = 0; s < numSections; ++s)
            {
                ProductSection productSection = sections.get(s);

                int numProducts = productSection.products.size();

                for (int p = 0; p < numProducts; ++p)
                {
                    Product cProduct = productSection.products.get(p);

                    if (product.getProductId().equals(cProduct.getProductId()))
                    {
                        if (p == 0)
                        {
                            if (s == 0)
                                return null;
                            else
                            {
                                // The size() - 1 index is valid because setProducts never keeps an
                                // empty section.
                                ProductSection previousProductSection = sections.get(--s);

                                return previousProductSection.products.get(previousProductSection.products.size() - 1);
                            }

                        }
                        else
                            return productSection.products.get(--p);
                    }

                }
            }

            return null;
        }

        /**
         * Mirrors getPreviousProduct: the last product of a section yields the first of the next
         * section, the last product overall gives null, and an id that is not found also gives
         * null.
         */
        public @Nullable Product getNextProduct(Product product)
        {
            int numSections = sections.size();

            for (int s = 0; s < numSections; ++s)
            {
                ProductSection productSection = sections.get(s);

                int numProducts = productSection.products.size();

                for (int p = 0; p < numProducts; ++p)
                {
                    Product cProduct = productSection.products.get(p);

                    if (product.getProductId().equals(cProduct.getProductId()))
                    {
                        if (p == productSection.products.size() - 1)
                        {
                            if (s == sections.size() - 1)
                                return null;
                            else
                                return sections.get(++s).products.get(0);

                        }
                        else
                            return productSection.products.get(++p);
                    }

                }
            }

            return null;
        }

        /**
         * Flattens the sections in display order; before the first load, when sections is null, it
         * returns an empty list.
         */
        public List<Product> getAllProducts()
        {
            List<Product> products = new ArrayList<>();
            if (CollectionUtils.hasItems(sections))
            {
                for (ProductSection section : sections)
                {
                    products.addAll(section.products);
                }
            }

            return products;
        }

        /**
         * Groups products by the product type of their related entry, in first-seen order through
         * the LinkedHashMap. For example, types A, B, A give section A with two products followed
         * by section B with one. Each loaded product id is expected to be a key in
         * relatedProducts.
         */
        public void setProducts(List<Product> products)
        {
            Map<String, ProductSection> sectionMap = new LinkedHashMap<>();

            if (CollectionUtils.hasItems(products))
            {
                for (Product product : products)
                {
                    String id = product.getProductId();
                    RelatedProduct relatedProduct = relatedProducts.get(id);
                    String sectionTitle = relatedProduct.getProductType();
                    if (sectionTitle == null)
                        sectionTitle = "";

                    ProductSection section = sectionMap.get(sectionTitle);
                    if (section == null)
                    {
                        section = new ProductSection(sectionTitle);
                        sectionMap.put(sectionTitle, section);
                    }

                    section.products.add(product);

                    // An existing entry, restored or edited, is kept; only products without one
                    // are seeded.
                    UOM uom=productQuantities.get(product.getProductId());
                    if(uom==null)
                    {
                        // use the default sales uom and the quantity from the rel product
                        uom=product.getUomTable().getUomForType(ProductUOMTable.DefaultType.Sales);

                        // make a new one quantity set to rel prod quantity
                        UOM quantityUom=new UOM();
                        quantityUom.setUom(uom.getUom());
                        quantityUom.setQuantity(relatedProduct.getQuantity());

                        // add it to the cache
                        productQuantities.put(id,quantityUom);
                    }

                }
            }

            // A null or empty product list leaves an empty, non-null list, so getSectionCount
            // returns 0.
            this.sections = new ArrayList<>(sectionMap.values());

            notifyDataSetChanged();
        }

        @Override
        public int getSectionCount() {
            // sections stays null until the first setProducts call.
            return sections == null ? 0 : sections.size();
        }

        @Override
        public int getRowCount(int section) {
            ProductSection productSection = sections.get(section);
            return productSection.products.size();
        }

        @Override
        public Object getSectionItem(int section) {
            ProductSection productSection = sections.get(section);
            return productSection.title;
        }

        @Override
        public Object getRowItem(Position position) {
            ProductSection productSection = sections.get(position.section);
            return productSection.products.get(position.row);
        }

        /**
         * A row of -1 stands for a section header; onItemClick relies on headers getting 0 and
         * products 1.
         */
        @Override
        public long getRowId(Position position) {
            if (position.row == -1)
                return 0;
            else
                return 1;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_item_section_header, parent, false);
            }

            ProductSection productSection = sections.get(section);

            IconTextHolder holder = IconTextHolder.from(convertView);
            holder.title.setText(productSection.title);

            return convertView;
        }

        @Override
        public View getRowView(Position position, View convertView, ViewGroup parent) {

            RelatedProductViewHolder holder;
            // The holder is built once per inflated view and kept in its tag, so recycled views
            // skip the lookups.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_item_rel_product, parent, false);

                holder = new RelatedProductViewHolder(convertView, getImageLoader(), imageSize);

                convertView.setTag(holder);
            }
            else
            {
                holder = (RelatedProductViewHolder)convertView.getTag();
            }

            Product product = (Product)getRowItem(position);
            holder.bindProduct(product);

            return convertView;
        }
    }

    /**
     * One list row; its add button adds just this row's product, and its picker reports changes to
     * the fragment.
     */
    private class RelatedProductViewHolder extends AbstractProductViewHolder implements View.OnClickListener
    {
        @UIOutlet(R.id.qty_picker)
        public QtyPickerView qtyPicker;

        private Product product;

        public RelatedProductViewHolder(View view, ImageLoader imageLoader, int imageSize)
        {
            super(view, imageLoader, imageSize);

            setAddToCartVisible(true);
            // The quantity shows in the picker, so the holder's own quantity field is hidden.
            setQuantityVisible(false);

            addToCartButton.setOnClickListener(this);

            qtyPicker.setCallbacks(RelatedProductsFragment.this);
        }

        public void bindProduct(Product newProduct)
        {
            this.product = newProduct;

            bindImage(product.getThumbnailURL());
            bindDescription(product.getDescription());
            bindPrice(product);
            bindProductAvailability(product);
            bindShipAvailability(product);
            bindCustomerPartNumber(product.getCustomerPartNumber());

            // Built from productQuantities on every bind, so notifyDataSetChanged after an edit
            // shows the new value.
            qtyPicker.setItem(buildPickerItem(product));
        }

        @Override
        public void onClick(View view)
        {
            addProductToCart(product);
        }
    };

    @Override
    public QtyPickerViewCallbacks getQtyPickerCallbacks() {
        return this;
    }

    /**
     * Fills the picker from the stored UOM for this product, which setProducts created if it did
     * not exist.
     */
    public QtyPickerItem buildPickerItem(Product product)
    {
        UOM uom=productQuantities.get(product.getProductId());

        QtyPickerItem item = new QtyPickerItem();
        item.itemTag = product;
        item.imageUrl = product.getThumbnailURL();
        item.description = product.getDescription();
        item.quantity = uom.getQuantity();
        item.uom = uom.getUom();
        item.uomChoices = product.getUomTable().getUoms();

        return item;
    }

    /**
     * Products without a stored entry are skipped, and an empty result starts no task. findUom
     * maps the stored unit name back to the entry in the product's own unit table.
     */
    private void addProductsToCart(List<Product> products, boolean shouldFinishWhenComplete)
    {
        List<PendingCartItem> pendingItems=new ArrayList<>();
        for(Product p:products)
        {
            // get the product quantity and add it tot he pending items
            UOM c=productQuantities.get(p.getProductId());
            if(c!=null)
            {
                int quantity=c.getQuantity();
                UOM uom=p.getUomTable().findUom(c.getUom());
                pendingItems.add(new PendingCartItem(p,quantity,uom));
            }
        }

        if (CollectionUtils.hasItems(pendingItems))
        {
            NovoTask task = CartManager.addItemsTask(pendingItems);
            // The flag travels with the task so handleAddToCartResult can decide whether to close
            // the screen.
            task.setExtraData(shouldFinishWhenComplete);
            getTaskManager().startTask(task, 1);
        }
    }
}
