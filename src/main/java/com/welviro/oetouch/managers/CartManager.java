/*
 * Keeps the shopping cart as rows in a content-provider table and changes it only through
 * background tasks built by the static factory methods. CartOperationTask runs one local edit,
 * recounts the rows when the edit may have changed them, and, when the edit asks for it, reprices
 * every line through the customer's reprice endpoint and writes the answers back. A top-level row
 * may own child rows for its required products, linked by parent_id and kept in proportion to the
 * parent's quantity. Other tasks copy the cart to and from a per-user saved cart on the server, or
 * add repriced order-release lines. The static item count is pushed to weakly held listeners after
 * changes that can alter the row count.
 */
package com.welviro.oetouch.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;

import com.welviro.oetouch.util.AppLog;
import com.welviro.oetouch.util.CartResultHelper;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.CartItemPrice;
import com.welviro.oetouch.model.CartItemPriceId;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductCost;
import com.welviro.oetouch.model.ProductPackInfo;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.RelatedProduct;
import com.welviro.oetouch.model.SavedCartItem;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.provider.OetouchContract.CartItems;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestCall.Response;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

public class CartManager {
    private static final String logTag = AppLog.makeLogTag("CartManager");
    /**
     * Created lazily by getInstance and holds only the listener list; the cart itself and the
     * count are static.
     */
    private static CartManager instance;
    /**
     * Last known number of cart rows other than free-text rows, as counted by countLocalItems. It
     * starts at 0 and can become -1 when a count fails in insertItems, resetLocalCart or
     * fetchSavedCart, because those store the result without checking it.
     */
    private static int cartItemCount;

    /**
     * Weak references, so registering never keeps a listener alive; references whose listener has
     * been collected are removed during the next notifyListeners pass.
     */
    private List<WeakReference<CartCountListener>> listeners = new ArrayList<>();

    public interface CartCountListener {
        /**
         * Receives the count just stored in cartItemCount; when it comes from CartCountTask it is
         * called in onPostExecute, on the main thread.
         */
        void cartCountChanged(int newCount);
    }

    private CartManager() {

    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    public static int getCartItemCount() {
        return cartItemCount;
    }

    /**
     * Adds the listener, then starts a background recount. When the count finishes, every live
     * listener receives it, not only the new one, so a new listener gets a first value without
     * waiting for a cart change.
     */
    public static void registerListener(CartCountListener listener, Context ctx) {
        getInstance().listeners.add(new WeakReference<>(listener));
        new CartCountTask().execute(ctx);
    }

    /**
     * The loader's result is the grouped list from readCartRows, and it keeps the last list it
     * delivered.
     */
    public static Loader<List<CartRow>> createCartLoader(Context ctx) {
        return new CartLoader(ctx);
    }

    /**
     * Each CartOperationTask factory only stores an operation code and its payload; the work, and
     * every read of the payload, happens later in doWork.
     */
    public static NovoTask addItemTask(PendingCartItem pendingCartItem) {
        return new CartOperationTask(CartOperationTask.OP_ADD_ITEM, pendingCartItem);
    }

    public static NovoTask addItemsTask(List<PendingCartItem> pendingCartItems) {
        return new CartOperationTask(CartOperationTask.OP_ADD_ITEMS, pendingCartItems);
    }

    /**
     * Reprices the release's lines and adds each priced line as a new cart row; rows already in
     * the cart stay.
     */
    public static NovoTask releasePricesTask(OrderRelease objOrderRelease) {
        return new ReleasePriceTask(objOrderRelease);
    }

    /**
     * Adds one row with the not-found product id, a zero price in EA, and the text as both
     * description and comment. readPriceRequests skips such rows, but countLocalItems counts them.
     */
    public static NovoTask addUnknownProductTask(String value) {
        return addItemTask(unknownProductItem(value));
    }

    /**
     * Changes the caller's item by storing the row id on it; updateItem needs that id to find the
     * row, and recalcChildQuantities uses it to find the children.
     */
    public static NovoTask updateItemTask(long lCartId, PendingCartItem pendingCartItem) {
        pendingCartItem.rowId = lCartId;
        return new CartOperationTask(CartOperationTask.OP_UPDATE_ITEM, pendingCartItem);
    }

    /**
     * Writes the new quantity, rescales the row's children and reprices the whole cart unless the
     * session is logged out. The row count does not change, so listeners are not notified.
     */
    public static NovoTask setItemQuantityTask(long lCartId, int quantity) {
        Pair<Long,Integer> payload = new Pair<>(lCartId, quantity);
        return new CartOperationTask(CartOperationTask.OP_SET_ITEM_QTY, payload);
    }

    /**
     * An override with no price, GP, basis or formula clears the override flag and reprices. Any
     * other override must be accepted by the server before the row changes.
     */
    public static NovoTask applyPriceOverrideTask(PriceOverride override) {
        return new CartOperationTask(CartOperationTask.OP_APPLY_PRICE_OVERRIDE, override);
    }

    /**
     * Both comment setters share one operation; the flag in CommentUpdate decides whether
     * product_desc takes the same text, and only setItemDescriptionTask turns it on.
     */
    public static NovoTask setItemCommentTask(long lCartId, String strComment) {
        CommentUpdate payload = new CommentUpdate(lCartId, strComment, false);
        return new CartOperationTask(CartOperationTask.OP_SET_ITEM_COMMENT, payload);
    }

    public static NovoTask setItemDescriptionTask(long lCartId, String strComment) {
        CommentUpdate payload = new CommentUpdate(lCartId, strComment, true);
        return new CartOperationTask(CartOperationTask.OP_SET_ITEM_COMMENT, payload);
    }

    /**
     * Each id also removes that row's children. Once no rows remain at all, free-text rows
     * included, the stored orders are deleted too.
     */
    public static NovoTask deleteItemsTask(List<Long> itemRowIds) {
        return new CartOperationTask(CartOperationTask.OP_REMOVE_ITEMS, itemRowIds);
    }

    /**
     * Needs no payload: every row and the stored orders are deleted, and the new count is
     * published.
     */
    public static NovoTask clearCartTask() {
        return new CartOperationTask(CartOperationTask.OP_CLEAR_CART, null);
    }

    public static NovoTask addFreeTextItemTask(String description) {
        // Builds a zero-priced product with id "C" and an empty unit, so the row carries only
        // text. With that id, countLocalItems leaves the row out of the cart count and
        // readPriceRequests leaves it out of repricing. The description is also stored as the
        // comment.
        ProductPrice freeTextPrice = new ProductPrice();
        freeTextPrice.setUnitPrice(0.0);
        freeTextPrice.setPrice(0.0);
        freeTextPrice.setUom("");
        freeTextPrice.setPricePerQty(1);

        Product freeTextProduct = new Product();
        freeTextProduct.setProductId("C");
        freeTextProduct.setDescription(description);
        freeTextProduct.setPrice(freeTextPrice);

        ProductUOMTable.UOM freeTextUom = new ProductUOMTable.UOM();
        freeTextUom.setUom("");
        freeTextUom.setQuantity(1);

        PendingCartItem item = new PendingCartItem(freeTextProduct, 1, freeTextUom);
        item.comment = description;
        return addItemTask(item);
    }

    /**
     * Runs no local edit, only a reprice of the whole cart. Passing true sends the order's ship
     * branch, or the user's default branch, with the request.
     */
    public static NovoTask refreshPricesTask(boolean shipFromCurrent) {
        return new CartOperationTask(CartOperationTask.OP_REFRESH_PRICES, shipFromCurrent);
    }

    /**
     * Uploads a snapshot of the current rows as the saved cart of the current user, named by alias
     * or, failing that, username.
     */
    public static NovoTask saveCartToServerTask() {
        return new PushSavedCartTask();
    }

    /**
     * Replaces the whole local cart with the server's saved cart, but only when the download
     * succeeds.
     */
    public static NovoTask loadCartFromServerTask() {
        return new FetchSavedCartTask();
    }

    /**
     * Only row.cartItemId and row.expanded are used; the other fields of the row are ignored.
     */
    public static NovoTask setItemExpandedTask(CartRow row) {
        return new CartOperationTask(CartOperationTask.OP_SET_ITEM_EXPANDED, row);
    }

    /**
     * Reads every row through the CartColumns indexes and groups them. Rows with a null parent_id
     * form the returned list. Other rows are gathered per parent id and attached after the loop,
     * so a child can appear before its parent in the cursor. A parent without children keeps
     * children null, and a child whose parent id matches no top-level row is not returned. With no
     * cursor the result is an empty list.
     */
    @SuppressLint("UseSparseArrays")
    public static List<CartRow> readCartRows(ContentResolver resolver) {
        List<CartRow> result = new ArrayList<>();
        Map<Long,List<CartRow>> tempChildMap = new HashMap<>();
        Cursor cursor = resolver.query(CartItems.CONTENT_URI, CartManager.CartColumns.columns, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CartRow row = new CartRow(cursor.getLong(0));
                row.productId = cursor.getString(1);
                row.productDescription = cursor.getString(2);
                row.quantity = cursor.getInt(3);
                row.uom = cursor.getString(4);
                row.uomQty = cursor.getInt(5);
                row.price = cursor.getDouble(6);
                row.unitPrice = cursor.getDouble(7);
                row.priceUom = cursor.getString(8);
                row.pricePerQty = cursor.getInt(9);
                row.imageUrl = cursor.getString(10);
                row.comment = cursor.getString(11);
                // A stored pack size of 0 or less is read as 1.
                row.sellPackQty = Math.max(1, cursor.getInt(12));
                row.availType = cursor.getInt(13);
                row.availComment = cursor.getString(14);
                row.cogsCost = cursor.getDouble(15);
                row.commCost = cursor.getDouble(16);
                row.cogsGp = cursor.getDouble(17);
                row.commGp = cursor.getDouble(18);
                row.currentBasis = cursor.getString(19);
                row.currentFormula = cursor.getString(20);
                row.unitCogsCost = cursor.getDouble(21);
                row.unitCommCost = cursor.getDouble(22);
                // The stored value is the JSON array string written by toJsonString.
                row.basisNames = parseStringList(cursor.getString(23));
                // Flags are stored as integers, and only exactly 1 reads as true.
                row.priceOverridden = cursor.getInt(24) == 1;
                row.expanded = cursor.getInt(25) == 1;
                // A null parent_id marks a top-level row; the parent id and multiplier are read
                // only for child rows.
                if (cursor.isNull(26)) {
                    result.add(row);
                } else {
                    row.parentId = cursor.getLong(26);
                    row.childMultiplier = cursor.getInt(27);
                    List<CartRow> siblings = tempChildMap.get(row.parentId);
                    if (siblings == null) {
                        siblings = new ArrayList<>();
                        tempChildMap.put(row.parentId, siblings);
                    }
                    siblings.add(row);
                }
            }

            cursor.close();
        }
        // Children are attached only to top-level rows, so the tree has one level.
        for (CartRow r : result) {
            r.children = tempChildMap.get(r.cartItemId);
        }
        return result;
    }

    /**
     * Reads a JSON array of strings as written by toJsonString; for example ["A","B"] gives a list
     * of two names. Null, empty or malformed input gives an empty, unmodifiable list instead of an
     * exception.
     */
    public static List<String> parseStringList(String joinedBlob) {
        try {
            if (StringUtils.isNullOrEmpty(joinedBlob)) return Collections.emptyList();
            ObjectMapper mapper = NovoSdk.getConfiguration().getObjectMapper();
            JavaType listType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class);
            return mapper.readValue(joinedBlob, listType);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Inverse of parseStringList. A null or empty list, or one that fails to serialize, is stored
     * as an empty string, which parseStringList reads back as an empty list.
     */
    public static String toJsonString(List<String> names) {
        try {
            if (CollectionUtils.hasItems(names)) {
                return NovoSdk.getConfiguration().getObjectMapper().writeValueAsString(names);
            } else {
                return "";
            }
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The order of these names fixes the cursor indexes that readCartRows and readPriceRequests
     * read by number, such as 0 for _id, 3 for quantity, 5 for uom_qty and 26 for parent_id.
     * Adding or moving a name means updating those indexes.
     */
    public interface CartColumns {
        String[] columns = new String[] {
                "_id",
                "product_id",
                "product_desc",
                "quantity",
                "uom",
                "uom_qty",
                "price",
                "unit_price",
                "price_uom",
                "price_per_qty",
                "thumbnail_url",
                "comment",
                "sell_pack_qty",
                "avail_type",
                "avail_cmt",
                "cogs_cost",
                "comm_cost",
                "cogs_gp",
                "comm_gp",
                "current_basis",
                "current_formula",
                "unit_cogs_cost",
                "unit_comm_cost",
                "basis_name_list",
                "has_prc_ovrd",
                "is_expanded",
                "parent_id",
                "parent_qty_mult",
        };
    }

    /**
     * Deletes every row and the stored orders, then recounts. Listeners are not told here; callers
     * publish the count themselves, for example through notifyCountChanged or a task's finish
     * step.
     */
    static void resetLocalCart(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(CartItems.CONTENT_URI, null, null);
        cartItemCount = countLocalItems(resolver, false);
        OrderManager.deleteOrders(resolver);
    }

    /**
     * Publishes the stored count without recounting it.
     */
    static void notifyCountChanged() {
        notifyListeners(cartItemCount);
    }

    /**
     * Inserts the items in order and recounts once at the end. Null items or items without a
     * product are skipped by insertItem, and a null or empty list returns before the recount.
     */
    static void insertItems(List<PendingCartItem> items, ContentResolver resolver) {
        if (!CollectionUtils.hasItems(items)) return;
        for (PendingCartItem item : items) {
            insertItem(item, resolver);
        }
        cartItemCount = countLocalItems(resolver, false);
    }

    /**
     * Reprices without sending a ship branch; a failure is returned, not thrown, and null means
     * success or nothing to price.
     */
    static Exception repriceCart(Context context) {
        return repriceCartItems(context, false);
    }

    /**
     * Builds the request list, posts it and writes the answers back. Every failure, thrown or
     * carried in the response, becomes the return value, so the caller decides how to report it.
     * When no row needs a price, for example a cart of only free-text rows, it returns null
     * without a call.
     */
    private static Exception repriceCartItems(Context context, boolean useCurrentBranch) {
        try {
            final ContentResolver resolver = context.getContentResolver();
            List<CartItemPriceId> priceIds = readPriceRequests(resolver);
            if (!CollectionUtils.hasItems(priceIds)) return null;

            Response<CartItemPrice.CartItemPriceList> apiResponse = postReprice(context, priceIds, useCurrentBranch);
            if (apiResponse.error == null) {
                applyPriceUpdates(apiResponse.result.getItems(), resolver);
                return null;
            } else {
                return apiResponse.error;
            }
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Builds one request per priced row, keyed by the row id as a string; the cursor is closed in
     * finally even if a read throws.
     */
    private static List<CartItemPriceId> readPriceRequests(ContentResolver resolver) {
        List<CartItemPriceId> priceIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(CartItems.CONTENT_URI, CartManager.CartColumns.columns, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String productId = cursor.getString(1);
                    // unknown products and free-text lines have no server price
                    if ("***ProductNotFound***".equals(productId) || "C".equals(productId)) {
                        continue;
                    }
                    CartItemPriceId id = new CartItemPriceId();
                    id.setCartId(cursor.getString(0));
                    id.setProductId(productId);
                    // The quantity sent is in base units: 3 of a 12-count unit sends 36.
                    id.setQuantity(cursor.getInt(3) * cursor.getInt(5));
                    priceIds.add(id);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return priceIds;
    }

    /**
     * A ship branch is sent only when asked for: first the order's ship branch, then the logged-in
     * user's default branch; if neither is found it stays null. The call returns the response
     * directly, so it blocks until the server answers.
     */
    private static Response<CartItemPrice.CartItemPriceList> postReprice(Context context, List<CartItemPriceId> priceIds, boolean useCurrentBranch) {
        String shipBranch = null;
        if (useCurrentBranch) {
            shipBranch = OrderManager.getShipBranch(context);
            if (StringUtils.isNullOrEmpty(shipBranch)) {
                User user = UserSessionManager.getUser();
                if (user != null) {
                    AuthBranch defaultBranch = user.getDefaultBranch();
                    if (defaultBranch != null) {
                        shipBranch = defaultBranch.getId();
                    }
                }
            }
        }

        CartItemPriceId.CartItemPriceIdList priceIdList = new CartItemPriceId.CartItemPriceIdList();
        priceIdList.setItems(priceIds);
        priceIdList.setShipBranch(shipBranch);
        // Path: /sales/customers/{customer id}/cart/reprice, with the request list and ship branch
        // in the body.
        ObjectRequest request = ObjectRequest.POST("/sales/customers", CartItemPrice.CartItemPriceList.class)
                .appendPathComponent(UserSessionManager.getCustomerId())
                .appendPathComponent("/cart/reprice")
                .setRequestObject(priceIdList);

        return new NovoRestCall<>(request).execute(context);
    }

    /**
     * Each answer's cart id selects the row to update, and the one-element idArray is reused as
     * the selection argument for each answer. An answer whose id matches no row updates nothing.
     */
    private static void applyPriceUpdates(List<CartItemPrice> newPrices, ContentResolver resolver) {
        if (CollectionUtils.isEmpty(newPrices)) return;

        String[] idArray = new String[1];
        for (CartItemPrice price : newPrices) {
            idArray[0] = price.getCartId();
            ContentValues update = new ContentValues();
            // manually overridden prices are kept, only availability is refreshed
            if (!hasPriceOverride(idArray, resolver)) {
                update.put("price", price.getPrice());
                update.put("price_uom", price.getPriceUom());
                update.put("unit_price", price.getUnitPrice());
                update.put("price_per_qty", price.getPricePerQty());
                update.put("cogs_cost", nonNullPrice(price.getCogsCost()));
                update.put("comm_cost", nonNullPrice(price.getCommCost()));
                update.put("cogs_gp", nonNullPrice(price.getCogsGP()));
                update.put("comm_gp", nonNullPrice(price.getCommGP()));
                update.put("current_basis", price.getCurrentBasis());
                update.put("current_formula", price.getCurrentFormula());
                update.put("unit_cogs_cost", nonNullPrice(price.getUnitCogsCost()));
                update.put("unit_comm_cost", nonNullPrice(price.getUnitCommCost()));
                update.put("basis_name_list", toJsonString(price.getBasisNames()));
            }

            // Availability is written for every answered row, whether or not its price is
            // overridden.
            update.put("avail_type", price.getAvailType());
            update.put("avail_cmt", price.getAvailComment());
            resolver.update(CartItems.CONTENT_URI, update, "_id = ?", idArray);
        }
    }

    /**
     * Reads the flag of the single id in ids; a missing row counts as not overridden.
     */
    private static boolean hasPriceOverride(String[] ids, ContentResolver resolver) {
        String[] colArr = new String[1];
        colArr[0] = "has_prc_ovrd";
        Cursor c = resolver.query(CartItems.CONTENT_URI, colArr, "_id = ?", ids, null);
        if (c != null && c.moveToNext()) {
            int value = c.getInt(0);
            c.close();
            return (value == 1);
        }

        if (c != null) c.close();
        return false;
    }

    /**
     * By default counts rows whose product id is not 'C', which leaves out free-text rows; passing
     * true counts every row. Returns -1 when the query gives no cursor or throws, and callers use
     * that to skip publishing.
     */
    private static int countLocalItems(ContentResolver resolver, boolean includeCStubs) {
        try {
            String[] cols = new String[1];
            cols[0] = "_id";
            String where = includeCStubs ? null : "product_id<> 'C'";
            Cursor cursor = resolver.query(CartItems.CONTENT_URI, cols, where, null, null);
            if (cursor != null) {
                int value = cursor.getCount();
                cursor.close();
                return value;
            }
            return -1;
        } catch (Exception e) {
            AppLog.logError(logTag, "Error retrieving item count", e);
            return -1;
        }
    }

    /**
     * Returns the new row id parsed from the insert URI, or 0 without inserting when the item or
     * its product is null.
     */
    private static long insertItem(PendingCartItem item, ContentResolver resolver) {
        if (item == null || item.product == null) return 0;

        ContentValues args = toContentValues(item);
        Uri newItemUri = resolver.insert(CartItems.CONTENT_URI, args);
        return ContentUris.parseId(newItemUri);
    }

    /**
     * Null items are skipped; the saved row's fields are inserted as they are, with no price
     * lookup.
     */
    private static void insertSavedItem(SavedCartItem savedCartItem, ContentResolver resolver) {
        if (savedCartItem == null) return;
        ContentValues args = savedItemToValues(savedCartItem);
        resolver.insert(CartItems.CONTENT_URI, args);
    }

    /**
     * Rewrites the columns that toContentValues fills for the row named by rowId. Without a rowId,
     * which only updateItemTask sets, nothing is written.
     */
    private static void updateItem(PendingCartItem item, ContentResolver resolver) {
        if (item == null || item.product == null || item.rowId == null) return;

        ContentValues args = toContentValues(item);
        String[] idArray = new String[1];
        idArray[0] = item.rowId.toString();
        resolver.update(CartItems.CONTENT_URI, args, "_id = ?", idArray);
    }

    /**
     * Adds required products as children of row lCartId. The parent's quantity and unit size are
     * read first and stay 1 if the row is missing. For each answer a product is built from the
     * price, its unit chosen by buildUomAndPack, and its quantity scaled to the parent: parent
     * quantity 3 of a 12-count unit, multiplier 2 and a child unit of 6 give ((12 * 2) / 6) * 3 =
     * 12. Integer division drops any remainder.
     */
    private static void applyRepriceToItem(long lCartId, List<CartItemPrice> newPrices, ContentResolver resolver) {
        if (CollectionUtils.isEmpty(newPrices)) return;

        String[] idArray = new String[1];
        idArray[0] = Long.toString(lCartId);
        Cursor c = resolver.query(CartItems.CONTENT_URI, CartQuantityColumns.columns, "_id = ?", idArray, null);
        int qty = 1;
        int uomQty = 1;
        if (c != null) {
            if (c.moveToNext()) {
                qty = c.getInt(1);
                uomQty = c.getInt(2);
            }
            c.close();
        }

        List<PendingCartItem> itemsToAdd = new ArrayList<>();
        for (CartItemPrice price : newPrices) {
            ProductPrice prodPrice = new ProductPrice();
            prodPrice.setPrice(price.getPrice());
            prodPrice.setUnitPrice(price.getUnitPrice());
            prodPrice.setUom(price.getPriceUom());
            prodPrice.setPricePerQty(price.getPricePerQty());

            Pair<ProductUOMTable.UOM,ProductPackInfo> uomPack = buildUomAndPack(price);
            Product prod = new Product();
            prod.setProductId(price.getProductId());
            prod.setDescription(StringUtils.emptyIfNull(price.getDescription()));
            prod.setThumbnailURL(StringUtils.emptyIfNull(price.getImageUrl()));
            prod.setPrice(prodPrice);
            prod.setPackInfo(uomPack.second);

            // The answer's quantity is the per-parent multiplier, with 1 as the fallback value.
            int parentMult = CartResultHelper.toInt(price.getQuantity(), 1);
            int finalQty = ((uomQty * parentMult) / CartResultHelper.toInt(uomPack.first.getQuantity(), 1)) * qty;
            PendingCartItem item = new PendingCartItem(prod, finalQty, uomPack.first);
            item.parentId = lCartId;
            item.parentQtyMultiplier = parentMult;
            itemsToAdd.add(item);
        }

        // insertItems also recounts the cart.
        insertItems(itemsToAdd, resolver);
    }

    // picks the selling unit: the lowest unit when the sell pack is not a multiple of the default quantity
    private static Pair<ProductUOMTable.UOM,ProductPackInfo> buildUomAndPack(CartItemPrice price) {
        ProductPackInfo pack = new ProductPackInfo();
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();

        // A missing default unit becomes "ea", and a missing or zero default quantity or pack size
        // counts as 1.
        String baseUomName = price.getDefaultUom();
        int packQty = CartResultHelper.toIntOrZero(price.getSellPackQty());
        int uomQty = CartResultHelper.toIntOrZero(price.getDefaultQty());
        if (uomQty == 0) uomQty = 1;
        if (baseUomName == null) {
            baseUomName = "ea";
        }
        if (packQty == 0) packQty = 1;
        if (uomQty == 0) uomQty = 1;

        // Pack 10 with default 4: 10 % 4 = 2 and 10 > 1, so the lowest unit with quantity 1 and
        // pack 10. Pack 12 with default 4 divides evenly, so the default unit of 4 and pack 12 / 4
        // = 3. Pack 1 with default 6 reaches the second branch: the default unit of 6 with pack 1.
        if ((packQty % uomQty != 0) && packQty > 1) {
            uom.setUom(price.getLowestUom());
            uom.setQuantity(1);
            pack.setSellPackQty(packQty);
        } else if (packQty < uomQty) {
            uom.setUom(baseUomName);
            uom.setQuantity(uomQty);
            pack.setSellPackQty(packQty);
        } else {
            uom.setUom(baseUomName);
            uom.setQuantity(uomQty);
            pack.setSellPackQty(packQty / uomQty);
        }

        return Pair.create(uom, pack);
    }

    /**
     * Needs a non-null product and uom. Without a price, the product's UOM table must exist, and
     * the row gets zero prices with the sales unit as the price unit. Cost columns are filled only
     * when a cost is present, the comment only when it is non-empty, and parent columns only for
     * child items.
     */
    private static ContentValues toContentValues(PendingCartItem item) {
        ContentValues result = new ContentValues();
        result.put("product_id", item.product.getProductId());
        result.put("product_desc", item.product.getDescription());
        result.put("quantity", item.quantity);
        result.put("uom", item.uom.getUom());
        result.put("uom_qty", item.uom.getQuantity());
        result.put("thumbnail_url", item.product.getThumbnailURL());
        ProductPrice productPrice = item.product.getPrice();
        if (productPrice != null) {
            result.put("unit_price", productPrice.getUnitPrice());
            result.put("price", productPrice.getPrice());
            result.put("price_uom", productPrice.getUom());
            result.put("price_per_qty", productPrice.getPricePerQty());
        } else {
            ProductUOMTable.UOM salesUom = item.product.getUomTable()
                    .getUomForType(ProductUOMTable.DefaultType.Sales);
            result.put("unit_price", 0.0);
            result.put("price", 0.0);
            result.put("price_uom", salesUom.getUom());
            result.put("price_per_qty", salesUom.getQuantity());
        }
        ProductCost productCost = item.product.getCost();
        if (productCost != null) {
            result.put("cogs_cost", nonNullPrice(productCost.getCogs()));
            result.put("comm_cost", nonNullPrice(productCost.getComm()));
            result.put("cogs_gp", nonNullPrice(productCost.getCogsGP()));
            result.put("comm_gp", nonNullPrice(productCost.getCommGP()));
        }
        ProductPackInfo packInfo = item.product.getPackInfo();
        if (packInfo != null) {
            result.put("sell_pack_qty", packInfo.getSellPackQty());
        } else {
            result.put("sell_pack_qty", 1);
        }

        if (!StringUtils.isNullOrEmpty(item.comment)) {
            result.put("comment", item.comment);
        }

        if (item.parentId != null) {
            result.put("parent_id", item.parentId);
        }
        if (item.parentQtyMultiplier != null) {
            result.put("parent_qty_mult", item.parentQtyMultiplier);
        }

        return result;
    }

    /**
     * Keeps the saved cart id as _id when it parses as a number. Child rows carry parent line ids
     * written from the same ids in toSavedItem, so after a reload they still point at their parent
     * row.
     */
    private static ContentValues savedItemToValues(SavedCartItem item) {
        ContentValues result = new ContentValues();
        Long lcartItemId = StringUtils.toLongOrNull(item.getCartId());
        if (lcartItemId != null) {
            result.put("_id", lcartItemId);
        }
        result.put("product_id", item.getProductId());
        result.put("product_desc", item.getProductDescription());
        result.put("quantity", item.getQuantity());
        result.put("uom", item.getUom());
        result.put("uom_qty", item.getUomQty());
        result.put("unit_price", item.getUnitPrice());
        result.put("price", item.getPrice());
        result.put("price_per_qty", item.getPricePerQty());
        result.put("price_uom", item.getPriceUom());
        result.put("sell_pack_qty", item.getSellPackQty());
        result.put("comment", item.getComment());
        result.put("thumbnail_url", item.getImageUrl());
        Long parentLineItem = StringUtils.toLongOrNull(item.getParentLineItem());
        if (parentLineItem != null) {
            result.put("parent_id", parentLineItem);
            // The multiplier is written only along with a parent, with 1 as the fallback value.
            result.put("parent_qty_mult", StringUtils.toInt(item.getChildMultiplier(), 1));
        }
        return result;
    }

    /**
     * Calls each live listener with the count in registration order. Cleared references are
     * collected during the loop and removed afterwards, so the list is not changed while it is
     * iterated.
     */
    private static void notifyListeners(int count) {
        CartManager manager = getInstance();
        List<WeakReference<CartCountListener>> staleRefs = new ArrayList<>();
        for (WeakReference<CartCountListener> ref : manager.listeners) {
            CartCountListener listener = ref.get();
            if (listener != null) {
                listener.cartCountChanged(count);
            } else {
                staleRefs.add(ref);
            }
        }
        if (staleRefs.size() > 0) {
            manager.listeners.removeAll(staleRefs);
        }
    }

    /**
     * Counts rows off the main thread and stores and publishes the result only when the count
     * succeeded.
     */
    private static class CartCountTask extends AsyncTask<Context,Void,Integer> {
        @Override
        protected Integer doInBackground(Context... params) {
            Context ctx = params[0];
            ContentResolver cr = ctx.getContentResolver();
            return countLocalItems(cr, false);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            int count = integer;
            if (count >= 0) {
                cartItemCount = count;
                notifyListeners(count);
            }
        }
    }

    /**
     * Each instance runs one operation. The flags below are set by the operation methods during
     * doOperation, then read by doWork and onResult.
     */
    private static class CartOperationTask extends NovoAsyncTask<Void> {
        private int operation;
        private Object payload;
        /**
         * Set when the row count may have changed; only then is the count recomputed and
         * published.
         */
        private boolean changed;
        /**
         * Requests a reprice of the whole cart once the local edit is done.
         */
        private boolean pendingRefresh;
        private boolean includeShipBranch;
        /**
         * -1 means there is no count to publish.
         */
        private int resultCount;

        private static final int OP_ADD_ITEM = 0;
        private static final int OP_ADD_ITEMS = 1;
        private static final int OP_UPDATE_ITEM = 2;
        private static final int OP_SET_ITEM_QTY = 3;
        private static final int OP_SET_ITEM_COMMENT = 4;
        private static final int OP_REMOVE_ITEMS = 5;
        private static final int OP_CLEAR_CART = 6;
        private static final int OP_REFRESH_PRICES = 7;
        private static final int OP_APPLY_PRICE_OVERRIDE = 8;
        private static final int OP_SET_ITEM_EXPANDED = 9;

        public CartOperationTask(int operation, Object payload) {
            this.operation = operation;
            this.payload = payload;
        }

        /**
         * The order is edit, count, reprice, so the published count reflects the edit even when
         * the reprice fails. A reprice failure is reported through setError. Any thrown exception
         * discards the count, so onResult publishes nothing.
         */
        @Override
        protected Void doWork(Context context) throws Exception {
            ContentResolver resolver = context.getContentResolver();
            changed = false;
            resultCount = -1;
            try {
                doOperation(context, resolver);
                if (changed) {
                    resultCount = countLocalItems(resolver, false);
                }

                if (pendingRefresh) {
                    Exception refreshError = repriceCartItems(context, includeShipBranch);
                    setError(refreshError);
                }
            } catch (Exception e) {
                resultCount = -1;
                setError(e);
            }

            return null;
        }

        /**
         * The count is stored and published before the result is passed to the base class, so
         * listeners already hold the new count when the task's own result handling runs.
         */
        @Override
        protected void onResult(Void result, Exception error) {
            if (changed && resultCount >= 0) {
                cartItemCount = resultCount;
                notifyListeners(resultCount);
            }
            super.onResult(result, error);
        }

        /**
         * Each case casts the payload to the type its factory method stored; an unknown code does
         * nothing.
         */
        private void doOperation(Context context, ContentResolver resolver) {
            switch (operation) {
                case OP_ADD_ITEM:
                    addItemsToCart(CollectionUtils.listOf((PendingCartItem) payload), context, resolver);
                    break;
                case OP_ADD_ITEMS:
                    addItemsToCart((List<PendingCartItem>) payload, context, resolver);
                    break;
                case OP_UPDATE_ITEM:
                    PendingCartItem item = ((PendingCartItem) payload);
                    updateItemAndParent(item, resolver);
                    break;
                case OP_SET_ITEM_QTY:
                    setItemQuantity((Pair<Long,Integer>) payload, resolver);
                    break;
                case OP_SET_ITEM_COMMENT:
                    setItemComment((CommentUpdate) payload, resolver);
                    break;
                case OP_REMOVE_ITEMS:
                    deleteItems((List<Long>) payload, resolver);
                    break;
                case OP_CLEAR_CART:
                    resolver.delete(CartItems.CONTENT_URI, null, null);
                    OrderManager.deleteOrders(resolver);
                    changed = true;
                    break;
                case OP_REFRESH_PRICES:
                    // A null payload means no ship branch.
                    includeShipBranch = payload != null ? (boolean)payload : false;
                    pendingRefresh = true;
                    break;
                case OP_APPLY_PRICE_OVERRIDE:
                    applyPriceOverride((PriceOverride) payload, context, resolver);
                    break;
                case OP_SET_ITEM_EXPANDED:
                    setItemExpanded((CartRow) payload, resolver);
                    break;
            }
        }

        /**
         * For each item, inserts the row, asks for prices of its required products with the new
         * row id as parent, and inserts those as children, so a parent always exists before its
         * children. A failed price request is recorded and the loop goes on with the next item.
         * changed is set once for any non-empty list.
         */
        private void addItemsToCart(List<PendingCartItem> newItems, Context context, ContentResolver resolver) {
            if (CollectionUtils.hasItems(newItems)) {
                for (PendingCartItem item : newItems) {
                    long lInsertedId = insertItem(item, resolver);
                    List<CartItemPrice> requiredPrices = fetchRequiredPrices(lInsertedId, item, context);
                    if (CollectionUtils.hasItems(requiredPrices)) {
                        applyRepriceToItem(lInsertedId, requiredPrices, resolver);
                    }
                }
                changed = true;
            }
        }

        /**
         * After the row is rewritten, its children are rescaled to the parent's new quantity and
         * unit size.
         */
        private void updateItemAndParent(PendingCartItem item, ContentResolver resolver) {
            updateItem((PendingCartItem) payload, resolver);
            recalcChildQuantities(item.rowId, resolver);
        }

        /**
         * Deletes each row, then any children pointing at it. The final check counts every row,
         * free-text rows included, so the orders stay while any row remains.
         */
        private void deleteItems(List<Long> rowIds, ContentResolver resolver) {
            if (CollectionUtils.hasItems(rowIds)) {
                String[] rowIdArray = new String[1];
                for (Long itemRowId : rowIds) {
                    rowIdArray[0] = itemRowId.toString();
                    resolver.delete(CartItems.CONTENT_URI, "_id = ?", rowIdArray);
                    resolver.delete(CartItems.CONTENT_URI, "parent_id = ?", rowIdArray);
                }
                if (countLocalItems(resolver, true) == 0)
                    OrderManager.deleteOrders(resolver);
                changed = true;
            }
        }

        private void setItemQuantity(Pair<Long,Integer> quantityUpdate, ContentResolver resolver) {
            if (quantityUpdate != null) {
                String[] rowIdArray = new String[1];
                rowIdArray[0] = quantityUpdate.first.toString();
                ContentValues values = new ContentValues();
                values.put("quantity", quantityUpdate.second);
                resolver.update(CartItems.CONTENT_URI, values, "_id = ?", rowIdArray);
                recalcChildQuantities(quantityUpdate.first, resolver);
                // The reprice is requested only for a session that is not logged out; the quantity
                // itself is written in either case.
                pendingRefresh = !UserSessionManager.isLoggedOut();
            }
        }

        private void setItemComment(CommentUpdate commentUpdate, ContentResolver resolver) {
            if (commentUpdate != null) {
                String[] rowIdArray = new String[1];
                rowIdArray[0] = Long.toString(commentUpdate.id);
                ContentValues values = new ContentValues();
                values.put("comment", commentUpdate.comment);
                if (commentUpdate.alsoUpdateDescription) {
                    values.put("product_desc", commentUpdate.comment);
                }
                resolver.update(CartItems.CONTENT_URI, values, "_id = ?", rowIdArray);
            }
        }

        /**
         * Nothing happens for a null request. Clearing the flag before the reprice lets
         * applyPriceUpdates write the server price into this row again.
         */
        private void applyPriceOverride(PriceOverride overrideRequest,
                                        Context context, ContentResolver resolver) {
            if (overrideRequest != null) {
                if (isOverrideEmpty(overrideRequest)) {
                    String[] rowIdArray = new String[1];
                    rowIdArray[0] = Long.toString(overrideRequest.getCartItemId());
                    ContentValues resetOverride = new ContentValues();
                    resetOverride.put("has_prc_ovrd", false);
                    resolver.update(CartItems.CONTENT_URI, resetOverride, "_id = ?", rowIdArray);
                    pendingRefresh = true;
                } else {
                    // The server decides: an error response or a refusal, turned into a
                    // MessageException with the server's message, leaves the row as it was.
                    ObjectRequest request = ObjectRequest.POST("sales/cart/changePrice", PriceOverride.class)
                            .setRequestObject(overrideRequest);
                    NovoRestCall.Response<PriceOverride> overrideResponse = new NovoRestCall<>(request).execute(context);
                    if (overrideResponse.error != null) {
                        setError(overrideResponse.error);
                    } else if (!overrideResponse.result.isChangeAllowed()) {
                        setError(new MessageException(overrideResponse.result.getMessage()));
                    } else {
                        // An accepted change writes the new prices, GP values, basis and formula
                        // and sets the flag; cost columns keep their values.
                        String[] rowIdArray = new String[1];
                        rowIdArray[0] = Long.toString(overrideRequest.getCartItemId());
                        ContentValues values = new ContentValues();
                        values.put("price", overrideResponse.result.getUpdatedPrice());
                        values.put("unit_price", overrideResponse.result.getUpdatedUnitPrice());
                        values.put("cogs_gp", nonNullPrice(overrideResponse.result.getUpdatedGPCogsCost()));
                        values.put("comm_gp", nonNullPrice(overrideResponse.result.getUpdatedGPCommCost()));
                        values.put("has_prc_ovrd", true);
                        values.put("current_basis", overrideResponse.result.getBasis());
                        values.put("current_formula", overrideResponse.result.getFormula());
                        resolver.update(CartItems.CONTENT_URI, values, "_id = ?", rowIdArray);
                    }
                }
            }
        }

        private void setItemExpanded(CartRow row, ContentResolver resolver) {
            if (row != null) {
                String[] rowIdArray = new String[1];
                rowIdArray[0] = Long.toString(row.cartItemId);
                ContentValues values = new ContentValues();
                values.put("is_expanded", row.expanded);
                resolver.update(CartItems.CONTENT_URI, values, "_id = ?", rowIdArray);
            }
        }

        /**
         * An override counts as empty only when all four fields are null.
         */
        private boolean isOverrideEmpty(PriceOverride overrideRequest) {
            return overrideRequest.getPriceOverride() == null &&
                    overrideRequest.getGpOverride() == null &&
                    overrideRequest.getBasis() == null &&
                    overrideRequest.getFormula() == null;
        }

        /**
         * Sends one request per required product, tagged with the parent's row id and the related
         * product's quantity, without a ship branch. Returns null when nothing is required or when
         * the call fails; a failure is also recorded with setError.
         */
        private List<CartItemPrice> fetchRequiredPrices(long lParentCartItemId,
                                                        PendingCartItem parentItem,
                                                        Context context) {
            if (parentItem.product == null || CollectionUtils.isEmpty(parentItem.product.getRequiredProducts())) {
                return null;
            }

            List<CartItemPriceId> controlRequests = new ArrayList<>();
            for (RelatedProduct product : parentItem.product.getRequiredProducts()) {
                CartItemPriceId id = new CartItemPriceId();
                id.setParentCartId(Long.toString(lParentCartItemId));
                id.setProductId(product.getProductId());
                id.setQuantity(product.getQuantity());
                controlRequests.add(id);
            }

            Response<CartItemPrice.CartItemPriceList> priceResponse = postReprice(context, controlRequests, false);
            if (priceResponse.error == null) {
                return priceResponse.result.getItems();
            } else {
                setError(priceResponse.error);
                return null;
            }
        }

        private void recalcChildQuantities(long lParentRowId, ContentResolver resolver) {
            // re-calc the quantities of all child items when the parent quantity changes
            String[] selArgs = new String[1];
            selArgs[0] = Long.toString(lParentRowId);

            Cursor cursor = resolver.query(CartItems.CONTENT_URI, CartQuantityColumns.columns,
                    "parent_id = ?", selArgs, null);
            // Child rows are gathered first and their cursor closed before the parent is read.
            List<ChildQuantityRow> children = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChildQuantityRow row = new ChildQuantityRow();
                    row.rowId = cursor.getLong(0);
                    // Unit size and multiplier are floored at 1 so the division below never
                    // divides by 0.
                    row.uomQty = Math.max(1, cursor.getInt(2));
                    row.packQty = Math.max(1, cursor.getInt(3));

                    children.add(row);
                }
                cursor.close();
            }

            if (children.size() > 0) {
                // The parent is read only when there are children; if it is missing, quantity and
                // unit size stay 1.
                cursor = resolver.query(CartItems.CONTENT_URI, CartQuantityColumns.columns,
                        "_id = ?", selArgs, null);

                int parentQty = 1;
                int uomQty = 1;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        parentQty = cursor.getInt(1);
                        uomQty = cursor.getInt(2);
                    }
                    cursor.close();
                }

                for (ChildQuantityRow row : children) {
                    // New quantity = (multiplier * parent unit size / child unit size) * parent
                    // quantity; multiplier 2, parent unit 12, child unit 6 and parent quantity 4
                    // give (24 / 6) * 4 = 16. Integer division drops any remainder.
                    int updatedQty = (row.packQty * uomQty / row.uomQty) * parentQty;
                    ContentValues values = new ContentValues();
                    values.put("quantity", updatedQty);
                    // selArgs is reused; both queries that needed the parent id have finished.
                    selArgs[0] = Long.toString(row.rowId);
                    resolver.update(CartItems.CONTENT_URI, values, "_id = ?", selArgs);
                }
            }
        }
    }

    /**
     * The order is read by index in applyRepriceToItem and recalcChildQuantities; index 3 is the
     * child's multiplier.
     */
    private interface CartQuantityColumns {
        String[] columns = new String[] {
                "_id",
                "quantity",
                "uom_qty",
                "parent_qty_mult",
        };
    }

    /**
     * packQty holds the row's parent_qty_mult value, not a sell pack size.
     */
    private static class ChildQuantityRow {
        public long rowId;
        public int uomQty;
        public int packQty;
    }

    /**
     * Reprices the lines of one order release and adds each priced line as a new cart row.
     * Listeners are told the stored count when it finishes, whether or not it failed.
     */
    private static class ReleasePriceTask extends NovoAsyncTask<Void> {
        private OrderRelease release;
        public ReleasePriceTask(OrderRelease objOrderRelease) {
            release = objOrderRelease;
        }

        @Override
        protected Void doWork(Context context) throws Exception {
            return repriceRelease(context);
        }

        @Override
        protected void onResult(Void result, Exception error) {
            finishResult(result, error);
        }

        protected void finishResult(Void result, Exception error) {
            super.onResult(result, error);
            notifyListeners(cartItemCount);
        }

        /**
         * An error response is recorded with setError and nothing is inserted; a null or empty
         * request list returns before any call.
         */
        protected Void repriceRelease(Context context) throws Exception {
            final ContentResolver resolver = context.getContentResolver();
            List<CartItemPriceId> priceIds = collectPriceRequests();
            if (!CollectionUtils.hasItems(priceIds)) return null;

            Response<CartItemPrice.CartItemPriceList> apiResponse = postReprice(context, priceIds, false);
            if (apiResponse.error == null) {
                applyReleasePrices(apiResponse.result.getItems(), resolver);
            } else {
                setError(apiResponse.error);
            }
            return null;
        }

        /**
         * Skips job-management lines and sends each remaining line's id as the cart id, with no
         * quantity. Returns null when there is no release or no lines, which repriceRelease treats
         * as nothing to do.
         */
        protected List<CartItemPriceId> collectPriceRequests() throws Exception {
            if (release == null || !CollectionUtils.hasItems(release.getOrderLines())) {
                return null;
            } else {
                List<CartItemPriceId> result = new ArrayList<>();
                for (OrderLine line : release.getOrderLines()) {
                    if (line.isJobManagementLine()) continue;

                    CartItemPriceId id = new CartItemPriceId();
                    id.setCartId(line.getLineItemId());
                    id.setProductId(line.getProductId());
                    result.add(id);
                }
                return result;
            }
        }

        /**
         * Each answer is matched back to its line by id, and answers with no matching line are
         * skipped. The quantity comes from the line's order quantity cast to int, so 2.5 becomes
         * 2.
         */
        protected void applyReleasePrices(List<CartItemPrice> prices, ContentResolver resolver) throws Exception {
            if (!CollectionUtils.hasItems(prices)) return;
            List<PendingCartItem> products = new ArrayList<>();
            for (CartItemPrice price : prices) {
                OrderLine line = findLineForPrice(price);
                if (line == null) continue;

                ProductPrice prodPrice = new ProductPrice();
                prodPrice.setPrice(price.getPrice());
                prodPrice.setUnitPrice(price.getUnitPrice());
                prodPrice.setUom(price.getPriceUom());
                prodPrice.setPricePerQty(price.getPricePerQty());

                Pair<ProductUOMTable.UOM,ProductPackInfo> uomPrice = buildUomAndPack(price);
                Product prod = new Product();
                prod.setProductId(line.getProductId());
                prod.setDescription(line.getProductDescription());
                prod.setThumbnailURL(line.getThumbnailURL());
                prod.setPrice(prodPrice);
                prod.setPackInfo(uomPrice.second);

                products.add(new PendingCartItem(prod, (int)line.getOrderQuantity(), uomPrice.first));
            }

            insertItems(products, resolver);
        }

        /**
         * Returns the first line whose id equals the answer's cart id, or null.
         */
        private OrderLine findLineForPrice(CartItemPrice price) {
            for (OrderLine line : release.getOrderLines()) {
                if (line.getLineItemId().equals(price.getCartId())) {
                    return line;
                }
            }
            return null;
        }
    }

    private static class PushSavedCartTask extends NovoAsyncTask<Void> {
        @Override
        protected Void doWork(Context context) throws Exception {
            return pushSavedCart(context);
        }

        /**
         * The alias is preferred, with the username as fallback; with neither, no request is made
         * and no error is set.
         */
        protected Void pushSavedCart(Context context) throws Exception {
            NovoUser user = NovoUser.getCurrentUser();
            String username = null;
            if (user != null) {
                username = user.getAlias();
                if (StringUtils.isNullOrEmpty(username)) {
                    username = user.getUsername();
                }
            }
            if (StringUtils.isNullOrEmpty(username)) return null;

            SavedCartItem.SavedCart cart = buildSavedCart(context);
            // PUT replaces the saved cart named by the user query parameter with this snapshot.
            ObjectRequest request = ObjectRequest.PUT("/sales/cart/savedCart", SavedCartItem.SavedCart.class)
                    .addQueryParam("user", username)
                    .setRequestObject(cart);

            Response<SavedCartItem.SavedCart> result = new NovoRestCall<>(request).execute(context);
            if (result.error != null) {
                setError(result.error);
            }

            return null;
        }

        /**
         * Each parent is followed directly by its children, the same grouping readCartRows builds;
         * child rows it did not attach to a top-level row are not sent.
         */
        private SavedCartItem.SavedCart buildSavedCart(Context context) {
            List<SavedCartItem> savedCartItems = new ArrayList<>();
            List<CartRow> rows = CartManager.readCartRows(context.getContentResolver());
            if (CollectionUtils.hasItems(rows)) {
                for (CartRow row : rows) {
                    savedCartItems.add(toSavedItem(row));
                    if (CollectionUtils.hasItems(row.children)) {
                        for (CartRow obj : row.children) {
                            savedCartItems.add(toSavedItem(obj));
                        }
                    }
                }
            }

            SavedCartItem.SavedCart result = new SavedCartItem.SavedCart();
            result.setSavedCartItems(savedCartItems);
            return result;
        }

        /**
         * Parent line and multiplier are set only for child rows, as strings, in the form
         * savedItemToValues reads back.
         */
        private SavedCartItem toSavedItem(CartRow obj) {
            SavedCartItem item = new SavedCartItem();
            item.setCartId(Long.toString(obj.cartItemId));
            item.setProductId(obj.productId);
            item.setProductDescription(obj.productDescription);
            item.setQuantity(obj.quantity);
            item.setUom(obj.uom);
            item.setUomQty(obj.uomQty);
            item.setUnitPrice(obj.unitPrice);
            item.setPrice(obj.price);
            item.setPricePerQty(obj.pricePerQty);
            item.setPriceUom(obj.priceUom);
            item.setSellPackQty(obj.sellPackQty);
            item.setComment(obj.comment);
            item.setImageUrl(obj.imageUrl);
            if (obj.parentId != null) {
                item.setParentLineItem(Long.toString(obj.parentId));
                item.setChildMultiplier(Integer.toString(obj.childMultiplier));
            }
            return item;
        }
    }

    private static class FetchSavedCartTask extends NovoAsyncTask<Void> {
        @Override
        protected Void doWork(Context context) throws Exception {
            return fetchSavedCart(context);
        }

        @Override
        protected void onResult(Void result, Exception error) {
            finishResult(result, error);
        }

        /**
         * The local cart and orders are reset only after a successful response, so a failed
         * download leaves the cart untouched. A successful but empty saved cart still leaves the
         * local cart empty. The new count is stored here and published in finishResult.
         */
        protected Void fetchSavedCart(Context context) throws Exception {
            ContentResolver resolver = context.getContentResolver();
            NovoUser user = NovoUser.getCurrentUser();
            String username = null;
            if (user != null) {
                username = user.getAlias();
                if (StringUtils.isNullOrEmpty(username)) {
                    username = user.getUsername();
                }
            }
            if (StringUtils.isNullOrEmpty(username)) {
                return null;
            }

            // Path: /sales/users/{name}/cart/savedCart.
            ObjectRequest request = ObjectRequest.GET("/sales/users/", SavedCartItem.SavedCart.class)
                    .appendPathComponent(username)
                    .appendPathComponent("cart/savedCart");
            Response<SavedCartItem.SavedCart> savedCartResult = new NovoRestCall<>(request).execute(context);
            if (savedCartResult.error == null) {
                resetLocalCart(context);
                if (savedCartResult.result != null && CollectionUtils.hasItems(savedCartResult.result.getSavedCartItems())) {
                    for (SavedCartItem item : savedCartResult.result.getSavedCartItems()) {
                        insertSavedItem(item, resolver);
                    }
                }
                cartItemCount = countLocalItems(resolver, false);
            } else {
                setError(savedCartResult.error);
            }

            return null;
        }

        /**
         * Listeners are told the stored count after the base result handling, on success and on
         * failure.
         */
        protected void finishResult(Void result, Exception error) {
            super.onResult(result, error);
            notifyListeners(cartItemCount);
        }
    }

    /**
     * Builds the row for addUnknownProductTask; the not-found product id is what readPriceRequests
     * checks to skip it.
     */
    private static PendingCartItem unknownProductItem(String comment) {
        Product prod = new Product();
        prod.setProductId("***ProductNotFound***");
        prod.setDescription(comment);
        ProductPrice price = new ProductPrice();
        price.setPrice(0.00);
        price.setPricePerQty(1);
        price.setUnitPrice(0.00);
        price.setUom("EA");
        prod.setPrice(price);

        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setQuantity(1);
        uom.setUom("EA");

        PendingCartItem item = new PendingCartItem(prod, 1, uom);
        item.comment = comment;
        return item;
    }

    /**
     * Loads grouped rows off the main thread and caches the last list. Later starts deliver the
     * cache until a reset clears it.
     */
    private static class CartLoader extends AsyncTaskLoader<List<CartRow>> {
        private List<CartRow> cachedRows;

        public CartLoader(@NonNull Context context) {
            super(context);
        }

        @Nullable
        @Override
        public List<CartRow> loadInBackground() {
            return loadRows();
        }

        @Override
        public void deliverResult(@Nullable List<CartRow> data) {
            deliverRows(data);
        }

        @Nullable
        public List<CartRow> loadRows() {
            ContentResolver cr = getContext().getContentResolver();
            return CartManager.readCartRows(cr);
        }

        /**
         * Results arriving after a reset are dropped. Results arriving while stopped are cached
         * and delivered on the next start.
         */
        public void deliverRows(@Nullable List<CartRow> data) {
            if (isReset()) return;

            cachedRows = data;
            if (isStarted()) {
                super.deliverResult(cachedRows);
            }
        }

        /**
         * A cached list is delivered again without a query; a new load runs only when nothing is
         * cached.
         */
        @Override
        protected void onStartLoading() {
            if (cachedRows != null) {
                deliverRows(cachedRows);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Cancels any running load and drops the cache, so the next start queries again.
         */
        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            cachedRows = null;
        }
    }

    /**
     * Payload for both comment setters; with alsoUpdateDescription the same text also goes into
     * product_desc.
     */
    private static class CommentUpdate {
        public long id;
        public String comment;
        public boolean alsoUpdateDescription;

        public CommentUpdate(long id, String comment, boolean alsoUpdateDescription) {
            this.id = id;
            this.comment = comment;
            this.alsoUpdateDescription = alsoUpdateDescription;
        }
    }

    /**
     * Maps a missing cost or GP value to 0.0 before it is written to a column.
     */
    private static Double nonNullPrice(Double value) {
        return value != null ? value : 0.0;
    }

    /**
     * An item waiting to be written to the table. rowId is set only by updateItemTask, and
     * parentId with parentQtyMultiplier only by applyRepriceToItem; they are private but reachable
     * from CartManager's own code.
     */
    public static class PendingCartItem {
        public Product product;
        public int quantity;
        public ProductUOMTable.UOM uom;
        public String comment;

        private Long rowId;
        private Long parentId;
        private Integer parentQtyMultiplier;

        public PendingCartItem(Product product, int qty, ProductUOMTable.UOM uom) {
            this.product = product;
            this.quantity = qty;
            this.uom = uom;
        }
    }

    /**
     * One table row as read by readCartRows; cartItemId is the _id. parentId is null for top-level
     * rows, and children is null when a row has none.
     */
    public static class CartRow {
        public final Long cartItemId;
        public String productId;
        public String productDescription;
        public int quantity;
        public String uom;
        public int uomQty;
        public double price;
        public double unitPrice;
        public String priceUom;
        public int pricePerQty;
        public String imageUrl;
        public String comment;
        public int sellPackQty;
        public int availType;
        public String availComment;
        public double cogsCost;
        public double commCost;
        public double cogsGp;
        public double commGp;
        public String currentBasis;
        public String currentFormula;
        public double unitCogsCost;
        public double unitCommCost;
        public List<String> basisNames;
        public boolean priceOverridden;
        public boolean expanded;
        public Long parentId;
        public int childMultiplier;
        public List<CartRow> children;

        public CartRow(Long id) {
            cartItemId = id;
        }
    }
}
