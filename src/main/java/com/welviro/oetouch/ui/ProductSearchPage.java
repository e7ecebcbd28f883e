/*
 * Shows a paged product list for a SearchInfo, which holds a query, a drill code and a promo code
 * with their display names. onCreate restores the sort and search from saved state, onCreateView
 * builds the adapter, and onActivityCreated registers task callbacks before the first
 * loadProducts. loadProducts either opens the barcode scanner or picks a sort order and starts
 * loader 0. onCreateLoader picks an empty or real loader, and onLoadFinished fills the adapter,
 * shows the non-stock button and logs analytics once per search. Add-to-cart runs as task 1 and
 * its result returns through onTaskFinished.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.analytics.AnalyticsTracker;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.managers.ProductManager.SortOrder;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.OptionListDialog;
import com.welviro.oetouch.ui.holders.ProductViewHolder;
import com.welviro.oetouch.ui.search.ActionBundleProvider;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.PagedAdapter;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ProductSearchPage extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Product>>,
																															 View.OnClickListener,
		AdapterView.OnItemClickListener, ProductViewHolder.ProductClickListener,
		OptionListDialog.Listener, TaskManager.TaskManagerCallbacks,
		PagedAdapter.LoadMoreListener {

	@UIOutlet(R.id.search_text_label) private TextView searchTextLabel;
	@UIOutlet(R.id.search_text_detail) private TextView searchTextDetail;
	@UIOutlet(R.id.search_count_label) private TextView searchCountLabel;
	@UIOutlet(R.id.list_view) private ListView listView;
	@UIOutlet(R.id.add_nonstock_btn) private Button addNonStockButton;

	/**
	 * Created in onCreateView; while it is still null, setSearchInfo only stores the info and
	 * leaves loading to onActivityCreated.
	 */
	private PagedAdapter<Product> productAdapter;
	/**
	 * Set to 48dp converted to pixels for row thumbnails, for example 96 px at a density of 2.
	 */
	private int thumbnailSizePx;

	private SearchInfo searchInfo;
	/**
	 * Stays null until the user picks a sort, saved state restores one, or loadProducts applies a
	 * default.
	 */
	private SortOrder sortOrder;
	/**
	 * True means the next successful load is logged to analytics; trackSearchResults clears it
	 * after one log.
	 */
	private boolean searchLogPending;

	/**
	 * Once the view exists, a new search re-arms logging and restarts the loader, so results from
	 * the old search are dropped.
	 */
	public void setSearchInfo(SearchInfo info) {
		searchInfo = info;
		if (productAdapter != null) {
			searchLogPending = true;
			loadProducts(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sortOrder = null;
		searchLogPending = true;

		if (savedInstanceState != null) {
			String sortString = savedInstanceState.getString("sort_by");
			if (sortString != null) {
				// valueOf matches the enum constant name written by onSaveInstanceState; an
				// unknown name throws IllegalArgumentException.
				sortOrder = SortOrder.valueOf(sortString);
			}
			searchInfo = savedInstanceState.getParcelable("search_info");
			// A restored search was already logged before the state was saved, so it is not logged
			// again.
			searchLogPending = false;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = createContentView(inflater, container, R.layout.page_prd_search, R.id.content_host);

		thumbnailSizePx = UIUtils.dpToPixels(48, getActivity());
		productAdapter = createAdapter();
		productAdapter.attachTo(listView);
		listView.setOnItemClickListener(this);
		addNonStockButton.setOnClickListener(this);

		getContentHost().setContentSource(productAdapter);
		if (isPromoSearch()) {
			searchCountLabel.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (sortOrder != null) {
			outState.putString("sort_by", sortOrder.toString());
		}
		if (searchInfo != null) {
			outState.putParcelable("search_info", searchInfo);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getTaskManager().initManagerCallbacks(this);
		// initLoader reuses loader 0 and its results if they already exist, instead of running the
		// search again.
		loadProducts(false);
	}

	@Override
	protected void configureToolbar(ActionBarState actionBarState) {
		int titleResId = R.string.title_product_search;
		ActionBundleProvider bundleProvider = null;

		if (isPromoSearch()) {
			//If this was a promotion search, the title is specified
			titleResId = R.string.title_promos;
			// The provider bundles this SearchInfo under the same key that ProductSearchActivity
			// reads from APP_DATA, so a toolbar search keeps the promo context.
			bundleProvider = new SearchInfoBundleProvider(searchInfo);
		}

		actionBarState.setTitleResId(titleResId);
		actionBarState.setThemeId(R.menu.standard_sort);
		actionBarState.setMode(SearchHelper.ListSection.Products, bundleProvider);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_sort) {
			return super.onOptionsItemSelected(item);
		} else {
			showSortDialog();
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		//Handle Barcode Scanning
		BarcodeResult result = BarcodeResult.fromIntent(data);
		if (result == null) return;

		String barcode = result.getText();
		if (StringUtils.isNullOrEmpty(barcode)) return;

		if (OrderSettings.getInstance(getContext()).isInlineSearchEnabled()) {
			//Perform an inline search for the matching product
			searchInfo.setCaptureBarcode(false);
			searchInfo.setSearchString(barcode);
			loadProducts(true);

		} else {
			//Load them directly into the detail page
			getNavigator().goBack();
			// The barcode is passed as both product identifiers, and the page is marked as opened
			// from a scan.
			ProductDetailPage page = new ProductDetailPage();
			page.setProductInfo(barcode, barcode, null);
			page.setFromScan(true);
			page.setOrigin(ProductDetailPage.PageOrigin.Search);
			getNavigator().pushFromCurrent(page);
		}
	}

	@Override
	public void onClick(View v) {
		int itemId = v.getId();

		if (itemId == R.id.add_nonstock_btn) {
			addNonStockItem();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
		// Rows whose adapter id is -1 are ignored; only rows with a real id are cast to Product
		// and opened.
		if (itemId != -1L) {
			Product product = (Product) adapterView.getItemAtPosition(position);
			ProductDetailPage page = new ProductDetailPage();
			page.setProductInfo(product.getProductId(), null, null);
			page.setOrigin(ProductDetailPage.PageOrigin.Search);
			getNavigator().pushFromCurrent(page);
		}
	}

	@Override
	public void onOptionSelected(String listTag, int whichButton) {
		// The chosen button index is matched to a SortOrder through getIndex, and the loader is
		// restarted with the new order. If no index matches, the sort and the results stay as they
		// are.
		for (SortOrder sort : SortOrder.values()) {
			if (sort.getIndex() == whichButton) {
				sortOrder = sort;
				getLoaderManager().restartLoader(0, null, this);
				break;
			}
		}
	}

	@Override
	public void onProductSelected(Product product) {
		if (product == null) return;

		//Look up the best UOM to use based on the product's pack info, if it exists
		int qty;
		ProductUOMTable.UOM uom;

		ProductPackInfo packInfo = product.getPackInfo();
		// With pack info, sellPackPair turns the sell pack quantity and UOM into a quantity and a
		// UOM code, and the code is looked up in the product's UOM table. Without pack info, one
		// unit of the default sales UOM is added.
		if (packInfo != null) {
			Pair<Integer, String> sellInto = ProductHelper.sellPackPair(packInfo.getSellPackQty(),
					packInfo.getSellPackUOM(), product.getUomTable());

			qty = sellInto.first;
			uom = product.getUomTable().findUom(sellInto.second);
		} else {
			qty = 1;
			uom = product.getUomTable().getUomForType(ProductUOMTable.DefaultType.Sales);
		}

		NovoTask task = CartManager.addItemTask(new CartManager.PendingCartItem(product, qty, uom));
		// The product goes along as extra data so handleAddToCartResult can read it back; id 1 is
		// the one onTaskFinished checks.
		task.setExtraData(product);
		getTaskManager().startTask(task, 1);
	}

	@Override
	public void onLoadMore() {
		loadMore();
	}

	@NonNull
	@Override
	public Loader<List<Product>> onCreateLoader(int i, Bundle bundle) {
		Loader<List<Product>> loader;

		// An empty loader is used when there is no SearchInfo or when the query, drill and promo
		// are all empty. The loading indicator is shown only for a real search.
		if (searchInfo == null) {
			loader = NovoLoader.emptyListLoader(getContext());
		} else if (StringUtils.isNullOrEmpty(searchInfo.searchString) &&
				StringUtils.isNullOrEmpty(searchInfo.searchDrill) &&
				StringUtils.isNullOrEmpty(searchInfo.searchPromo)) {
			loader = NovoLoader.emptyListLoader(getContext());
		} else {
			loader = ProductManager.productListLoader(getActivity(), searchInfo.searchString,
					searchInfo.searchDrill, searchInfo.searchPromo, sortOrder);
			getContentHost().showLoading();
		}

		return loader;
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<Product>> loader, List<Product> data) {
		// There are three outcomes: success fills the list, a "narrow your search" error shows
		// that message, and any other error shows the generic error state.
		Exception error = NovoLoader.getError(loader);

		if (error == null) {
			PagingInfo pagingInfo = NovoLoader.getPagingInfo(loader);
			productAdapter.setItemsWithPaging(data, pagingInfo);

			//If no products were returned from the search, then allow the user to add a non-stock product.
			if (CollectionUtils.isEmpty(data) && canAddNonStockProduct()) {
				addNonStockButton.setVisibility(View.VISIBLE);
			} else {
				addNonStockButton.setVisibility(View.GONE);
			}

			getContentHost().showContent();
			// With paging info, the total across all pages is logged; otherwise the size of the
			// list just received is logged.
			trackSearchResults(pagingInfo == null ? data.size() : pagingInfo.getTotalItems());

		} else if (error.getMessage().contains("Please narrow your search")) {
			getContentHost().setContentLoadingFailed(error.getMessage());
			trackSearchResults(2000); // too many results returned

		} else {
			// Some other API failure
			getContentHost().showError();
		}

		// Runs for every outcome, including errors, so the count label always shows what
		// applyFilter returns.
		updateResultCount(productAdapter.applyFilter());
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<Product>> loader) {
		// The adapter is emptied and the count set to 0 when the loader's data is released.
		getContentHost().showContent();
		updateResultCount(0);
		productAdapter.setItems((List) null);
	}

	@Override
	public void onTaskFinished(int taskId, NovoTaskResult result) {
		if (taskId == 1) {
			handleAddToCartResult(result);
		}
	}

	private void handleAddToCartResult(NovoTaskResult result) {
		if (result.succeeded()) {
			Product product = (Product) result.getExtraData();
			Intent intent = RelatedProductsFragment.createIntent(product, getContext());

			//Without a follow-up screen to show, just confirm that the item was added
			if (intent == null) {
				// The toast uses 1 both to choose the plural form and as the format argument.
				int units = 1;
				showToast(getResources().getQuantityString(R.plurals.toast_added_to_cart, units, units));
			} else {
				startActivity(intent);
			}
		} else {
			OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_add_to_cart_error, result.getError());
		}
	}

	private boolean isPromoSearch() {
		return searchInfo != null && !StringUtils.isNullOrEmpty(searchInfo.getSearchPromo());
	}

	/**
	 * Only the query is cleared; the drill and promo stay, and the search runs again with them.
	 */
	private void clearSearchString() {
		if (searchInfo != null) {
			searchInfo.setSearchString("");
			loadProducts(true);
		}
	}

	private void loadProducts(boolean forceRefresh) {
		if (searchInfo == null) return;

		// The flag is cleared before the scanner starts, so the scanner opens once for each
		// request.
		if (searchInfo.captureBarcode) {
			//Go straight into the barcode capture mode
			searchInfo.captureBarcode = false;
			startBarcodeCapture();

		} else {
			updateHeader();
			boolean isDrill = !StringUtils.isNullOrEmpty(searchInfo.searchDrill);

			// The default sort is set only when none exists yet. The user's drill or non-drill
			// default comes first, then RelevanceInCategory for drills or Description otherwise.
			if (sortOrder == null) {
				User user = UserSessionManager.getUser();
				if (user != null) {
					if (isDrill) {
						sortOrder = user.getDefaultDrillProductSort();
					} else {
						sortOrder = user.getDefaultProductSort();
					}
				}
			}
			if (sortOrder == null) {
				if (isDrill) {
					sortOrder = SortOrder.RelevanceInCategory;
				} else {
					sortOrder = SortOrder.Description;
				}
			}

			// restartLoader discards the cached results and searches again; initLoader keeps
			// results that already exist.
			if (forceRefresh) {
				getLoaderManager().restartLoader(0, null, this);
			} else {
				getLoaderManager().initLoader(0, null, this);
			}
		}
	}

	private void loadMore() {
		// Asks loader 0 for its next page; this does nothing when no loader exists.
		Loader loader = getLoaderManager().getLoader(0);

		if (loader != null) {
			NovoLoader.loadMoreResults(loader);
		}
	}

	private void showSortDialog() {
		// The dialog needs both a search and a sort. It offers the drill list or the general list
		// and preselects the current sort's index.
		if (searchInfo == null || sortOrder == null) return;

		int pickResId;

		if (StringUtils.isNullOrEmpty(searchInfo.searchDrill)) {
			pickResId = R.array.prod_search_sortbys;
		} else {
			pickResId = R.array.drill_prods_sortbys;
		}

		OptionListDialog.show(getFragmentManager(), R.string.action_sortby, pickResId,
				sortOrder.getIndex(), "sort-by", this);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void updateHeader() {
		// dynamically update the header text
		if (searchInfo == null) {
			searchTextLabel.setText(R.string.title_product_search);

		} else if (!StringUtils.isNullOrEmpty(searchInfo.searchDrillName)) {
			searchTextLabel.setText(searchInfo.searchDrillName);

		} else if (!StringUtils.isNullOrEmpty(searchInfo.searchPromoName)) {
			searchTextLabel.setGravity(Gravity.CENTER);
			searchTextLabel.setText(searchInfo.searchPromoName);

			if (!StringUtils.isNullOrEmpty(searchInfo.getSearchString())) {
				String txt = String.format("%s: %s", getResources().getString(R.string.prod_search_label),
						searchInfo.getSearchString());
				searchTextDetail.setVisibility(View.VISIBLE);
				searchTextDetail.setText(txt);
				searchTextDetail.setOnTouchListener(new ClearSearchTouchListener());
				UIUtils.tintCompoundDrawables(this, searchTextDetail, android.R.color.white);
			} else {
				searchTextDetail.setVisibility(View.GONE);
			}

		} else if (!StringUtils.isNullOrEmpty(searchInfo.searchString)) {
			searchTextLabel.setText(searchInfo.searchString);

		} else {
			searchTextLabel.setText(R.string.title_product_search);
		}
	}

	private void updateResultCount(int numResults) {
		// numResults is used both to choose the plural form and as its format argument; the
		// separate string is passed for the no-products case.
		String numResultStr = UIUtils.getQuantityString(getResources(), R.plurals.products_found,
				R.string.no_products_found, numResults, numResults);
		searchCountLabel.setText(numResultStr);
	}

	private PagedAdapter<Product> createAdapter() {
		return new PagedAdapter<>(getActivity(), R.layout.list_item_product, this,
				new SimpleListAdapter.ViewBinder<Product>() {
					@Override
					public void bind(View itemView, Product item, boolean isNew) {
						// Each row view keeps its ProductViewHolder in its tag, so the holder is
						// created once and reused when the row is recycled.
						ProductViewHolder viewHolder = (ProductViewHolder) itemView.getTag();

						if (viewHolder == null) {
							viewHolder = new ProductViewHolder(itemView, getImageLoader(), thumbnailSizePx);
							viewHolder.setAddToCartVisible(true);
							viewHolder.setClickListener(ProductSearchPage.this);
							itemView.setTag(viewHolder);
						}

						viewHolder.bindProduct(item);
					}
				});
	}

	private void startBarcodeCapture() {
		Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
		// Request code 0; the result returns through onActivityResult.
		startActivityForResult(intent, 0);
	}

	/**
	 * The user must be allowed to add unfound products, and the search must be neither a drill nor
	 * a promo.
	 */
	private boolean canAddNonStockProduct() {
		User user = UserSessionManager.getUser();
		// NS items are only allowed when searching all products.
		return (user != null && user.getProductNotFoundAllowed() && searchInfo != null && StringUtils.isNullOrEmpty(searchInfo.searchDrill)
				&& !isPromoSearch());
	}

	private void addNonStockItem() {
		NonStockFragment fragment = new NonStockFragment();
		// The current query is passed in to prefill the non-stock item.
		fragment.configure(NonStockFragment.Mode.AddToCart, searchInfo != null ? searchInfo.searchString :  null);
		getNavigator().pushFromCurrent(fragment);
	}

	private void trackSearchResults(int numResults) {
		// Both flags are true when the drill or promo is empty, so only plain searches are logged,
		// and only while searchLogPending is set.
		boolean isDrill = StringUtils.isNullOrEmpty(searchInfo.getSearchDrill());
		boolean isPromo = StringUtils.isNullOrEmpty(searchInfo.getSearchPromo());

		// Don't track drills or promos.
		if (searchLogPending && isDrill && isPromo) {
			searchLogPending = false;
			AnalyticsTracker.trackSearch(searchInfo.getSearchString(), "Products", numResults, getContext());
		}
	}

	private class ClearSearchTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// getCompoundDrawables returns left, top, right, bottom, so index 2 is the right
			// drawable.
			final int RIGHT_DRAWABLE_IDX = 2;

			Drawable rightDrawable;
			Drawable[] compoundDrawables = searchTextDetail.getCompoundDrawables();
			if (compoundDrawables.length >= (RIGHT_DRAWABLE_IDX + 1)) {
				rightDrawable = compoundDrawables[RIGHT_DRAWABLE_IDX];
			} else {
				rightDrawable = null;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN && rightDrawable != null) {
				int x, y;
				x = (int) event.getX();
				y = (int) event.getY();
				Rect bounds = rightDrawable.getBounds();
				// The hit area covers the right drawable plus 10 px of slack on each side. For
				// example, a width of 400, right padding of 16 and a drawable 24 wide accept x
				// from 350 to 394.
				if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - 10) &&
						x <= (v.getWidth() - v.getPaddingRight() + 10) &&
						y >= (v.getPaddingTop() - 10) && y <= ((v.getHeight() - v.getPaddingBottom()) + 10)) {
					// Returning true consumes the touch so the view handles it no further.
					clearSearchString();
					return true;
				}
			}
			return false;
		}
	}

	private static class SearchInfoBundleProvider implements ActionBundleProvider {

		/**
		 * Keeps a reference to the page's SearchInfo; toBundle parcels whatever state it holds
		 * when called.
		 */
		private final SearchInfo searchInfo;

		public SearchInfoBundleProvider(SearchInfo info) {
			searchInfo = info;
		}

		@Override
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.welviro.extra.search_info", searchInfo);
			return bundle;
		}
	}

	/**
	 * Carries a search between screens as a JSON-backed Parcelable, with CREATOR excluded from
	 * JSON. captureBarcode is a one-shot request that loadProducts clears, and the drill and promo
	 * codes drive loading while their names are only shown in the header.
	 */
	public static class SearchInfo extends JsonParcelable {

		@JsonIgnore
		public static final Parcelable.Creator<SearchInfo> CREATOR = createCreator(SearchInfo.class);

		private boolean captureBarcode;
		private String searchString;
		private String searchDrill;
		private String searchDrillName;
		private String searchPromo;
		private String searchPromoName;

		public boolean isCaptureBarcode() {
			return captureBarcode;
		}

		public void setCaptureBarcode(boolean captureBarcode) {
			this.captureBarcode = captureBarcode;
		}

		public String getSearchString() {
			return searchString;
		}

		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}

		public String getSearchDrill() {
			return searchDrill;
		}

		public void setSearchDrill(String searchDrill) {
			this.searchDrill = searchDrill;
		}

		public String getSearchDrillName() {
			return searchDrillName;
		}

		public void setSearchDrillName(String searchDrillName) {
			this.searchDrillName = searchDrillName;
		}

		public String getSearchPromo() {
			return searchPromo;
		}

		public void setSearchPromo(String searchPromo) {
			this.searchPromo = searchPromo;
		}

		public String getSearchPromoName() {
			return searchPromoName;
		}

		public void setSearchPromoName(String searchPromoName) {
			this.searchPromoName = searchPromoName;
		}
	}
}
