/*
 * Gathers order operations and wraps each REST request as a NovoLoader or a NovoRestTask: order
 * search, releases, submission, approvals, email, printing and price changes. It also keeps a
 * locally stored order header in the OrderAddl provider table. SaveOrderTask writes that header,
 * loadOrderIntoSubmittal reads it back and clearOverrides nulls part of it. The table is handled
 * as a single row: saving deletes every row before inserting, and reads and updates use only the
 * first row. The column order in OrderQuery and the cursor indexes in loadOrderIntoSubmittal must
 * change together.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.loaders.OrderSubmittalLoader;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.model.ApprovalRequestSubmittal;
import com.welviro.oetouch.model.BasicEmailMessage;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderConfirmation;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.oetouch.model.PriceOverride;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonParcelable;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class OrderManager {

    /**
     * Holds order search criteria. It is a JsonParcelable, so it can be passed through a Parcel as
     * JSON. Defaults search all order types with no search-type filter and treat item text as a
     * product id. toString leaves out itemText, scanPending, fixedType and the AR fields.
     */
    public static class OrderSearchInfo extends JsonParcelable {

        /**
         * Parcelable needs a static CREATOR; JsonIgnore keeps it out of the serialized JSON.
         */
        @JsonIgnore
        public static final Parcelable.Creator<OrderSearchInfo> CREATOR = JsonParcelable.createCreator(OrderSearchInfo.class);

        public OrderType orderType = OrderType.All;
        public SearchType searchType = SearchType.All;
        public String searchText;
        public ProductSearchType productSearchType = ProductSearchType.ProdId;
        public String itemText;
        public String productText;
        public Date startDate;
        public Date endDate;
        public String customerId;
        public boolean scanPending;
        public boolean fixedType;
        /**
         * Both AR fields are sent only when orderType is ARInvoices; for any other order type they
         * are ignored.
         */
        public ArInquiryLoaders.ArAccountType arCustomerType;
        public Date arAsOfDate;

        @Override
        public String toString() {
            return "Order Type: " + orderType +
                    "\nSearch Type: " + searchType +
                    "\nSearch Text: " + searchText +
                    "\nSearch Prd Type: " + productSearchType +
                    "\nSearch Product: " + productText +
                    "\nStart Date: " + DateFormatter.format(startDate) +
                    "\nEnd Date: " + DateFormatter.format(endDate) +
                    "\nCust Id: " + customerId;
        }


    }

    /**
     * Each code is given explicitly rather than taken from ordinal(), so reordering the constants
     * keeps the wire values. getCode turns Invoices into "2" for the ordertype parameter.
     */
    public enum OrderType {

        Bids(0),
        Open(1),
        Invoices(2),
        All(3),
        ARInvoices(4);

        int code;

        OrderType(int code) {
            this.code = code;
        }

        public String getCode() {
            return Integer.toString(code);
        }
    }

    /**
     * The code is sent as searchtype, and only when searchText is non-empty.
     */
    public enum SearchType {

        OrderId(0),
        CustPO(1),
        RelNum(2),
        All(3);

        int code;

        SearchType(int code) {
            this.code = code;
        }

        public String getCode() {
            return Integer.toString(code);
        }


    }

    /**
     * The code is sent as itemtype, and only when itemText is non-empty.
     */
    public enum ProductSearchType {

        CustPN(0),
        CatNum(1),
        Keyword(2),
        ProdId(3);

        int code;

        ProductSearchType(int code) {
            this.code = code;
        }

        public String getCode() {
            return Integer.toString(code);
        }
    }

    /**
     * Adds query parameters only for criteria that are set, so the server's defaults apply to the
     * rest. Order type is always sent, and the customer segment comes from getCustomerId.
     */
    public static Loader<List<Order>> getOrderListLoader(Context context, OrderSearchInfo info) {

        ObjectListRequest<Order, Order.OrderList> req = ObjectListRequest.GET("/sales/customers", Order.class, Order.OrderList.class)
                .appendPathComponent(UserSessionManager.getCustomerId())
                .appendPathComponent("orders")
                .addQueryParam("ordertype", info.orderType.getCode());

        // A search type means nothing without text, so the two are added as a pair. For example,
        // searchText "PO123" with CustPO adds searchtype=1&searchtext=PO123.
        if (!StringUtils.isNullOrEmpty(info.searchText)) {
            req.addQueryParam("searchtype", info.searchType.getCode());
            req.addQueryParam("searchtext", info.searchText);
        }

        if (!StringUtils.isNullOrEmpty(info.itemText)) {
            req.addQueryParam("itemtype", info.productSearchType.getCode());
            req.addQueryParam("itemtext", info.itemText);
        }

        if (info.startDate != null) {
            req.addQueryParam("stdt", DateFormatter.format(info.startDate));
        }

        if (info.endDate != null) {
            req.addQueryParam("edt", DateFormatter.format(info.endDate));
        }

        // This customer id goes out as the searchst filter; it is separate from the session
        // customer id in the path.
        if (!StringUtils.isNullOrEmpty(info.customerId)) {
            req.addQueryParam("searchst", info.customerId);
        }

        // Example: ARInvoices with arCustomerType BillTo and a set date adds
        // ordertype=4&arCustType=2&arAsOfDate={formatted date}.
        if (info.orderType == OrderType.ARInvoices) {

            if (info.arCustomerType != null) {
                req.addQueryParam("arCustType", info.arCustomerType.getCode());
            }

            if (info.arAsOfDate != null) {
                req.addQueryParam("arAsOfDate", DateFormatter.format(info.arAsOfDate));
            }
        }

        return NovoLoader.loaderFor(context, req);
    }

    /**
     * The loader and the task variant share buildReleaseRequest, so both fetch the same URL.
     */
    public static Loader<OrderRelease> getReleaseLoader(Context context, String orderId, String releaseId) {
        return NovoLoader.loaderFor(context, buildReleaseRequest(context, orderId, releaseId));
    }

    public static NovoTask getReleaseTask(Context context, String orderId, String releaseId) {
        ObjectRequest<OrderRelease> req = buildReleaseRequest(context, orderId, releaseId);
        return new NovoRestTask<>(req);
    }

    /**
     * Yields /sales/orders/{orderId}/releases/{releaseId}?subtotals=YES and parses the response as
     * a single OrderRelease. The context parameter is not read.
     */
    private static ObjectRequest<OrderRelease> buildReleaseRequest(Context context, String orderId, String releaseId) {
        return ObjectListRequest.GET("/sales/orders", OrderRelease.class)
                .appendPathComponent(orderId)
                .appendPathComponent("releases")
                .appendPathComponent(releaseId)
                .addQueryParam("subtotals", "YES");
    }

    /**
     * The submittal is serialized as the POST body to /sales/customers/{customerId}/orders, and
     * the reply is parsed as an OrderConfirmation.
     */
    public static NovoTask submitOrderTask(OrderSubmittal submittal) {
        ObjectRequest<OrderConfirmation> req = ObjectRequest.POST("/sales/customers", OrderConfirmation.class)
                .appendPathComponent(UserSessionManager.getCustomerId())
                .appendPathComponent("orders")
                .setRequestObject(submittal);
        return new NovoRestTask<OrderConfirmation>(req);
    }

    public static Loader<List<Approval>> getApprovalsLoader(Context context) {
        ObjectListRequest<Approval, Approval.ApprovalList> req = ObjectListRequest.GET("/approvals", Approval.class, Approval.ApprovalList.class);
        return NovoLoader.loaderFor(context, req);
    }

    /**
     * The id comes first in the parameter list, unlike the other loaders here; it becomes the last
     * path segment of /approvals/approvalrequest.
     */
    public static Loader<ApprovalRequest> getApprovalRequestLoader(String id, Context context) {
        ObjectRequest<ApprovalRequest> req = ObjectRequest.GET("/approvals/approvalrequest", ApprovalRequest.class)
                .appendPathComponent(id);
        return NovoLoader.loaderFor(context, req);
    }

    /**
     * Sends the submittal as a PUT body and parses the reply as the updated ApprovalRequest.
     */
    public static NovoTask updateApprovalTask(ApprovalRequestSubmittal requestSubmittal) {
        ObjectRequest<ApprovalRequest> req = ObjectRequest.PUT("/approvals/orderapproval", ApprovalRequest.class)
                .setRequestObject(requestSubmittal);
        return new NovoRestTask<ApprovalRequest>(req);
    }

    /**
     * Calls /approvals/{approvalId}/sendapproval with GET, and Void means no response body is
     * parsed.
     */
    public static NovoTask sendApprovalTask(String approvalId) {
        ObjectRequest<Void> req = ObjectRequest.GET("/approvals", Void.class)
                .appendPathComponent(approvalId)
                .appendPathComponent("sendapproval");
        return new NovoRestTask<Void>(req);
    }

    public static NovoTask cacheProductsTask(ApprovalRequest request) {
        return new CacheProductsTask(request);
    }

    /**
     * Turns an approval request's items into pending cart items. It collects the distinct product
     * ids, fetches those products in one ProductManager call and matches each approval item back
     * to its product. It then inserts the results through CartManager and returns the number of
     * items inserted.
     */
    private static class CacheProductsTask extends NovoAsyncTask<Integer> {

        private final ApprovalRequest approvalRequest;

        private CacheProductsTask(ApprovalRequest approvalRequest) {
            this.approvalRequest = approvalRequest;
        }

        @Override
        protected Integer doWork(Context context) throws Exception {
            return cacheProducts(context);
        }

        /**
         * Result delivery goes through onProductsCached, so the cart count notification happens
         * before the base class handles the result.
         */
        @Override
        protected void onResult(Integer result, Exception error) {
            onProductsCached(result, error);
        }

        protected Integer cacheProducts(Context context) throws Exception {

            // A null request or one with no items returns 0 without any network call.
            if (approvalRequest == null || CollectionUtils.itemCount(approvalRequest.getProducts()) == 0) {
                return 0;
            }

            // Load the products
            List<String> productIds = new ArrayList<>();
            // Removes duplicate ids while keeping first-seen order, so items A, B, A give [A, B].
            // Repeated items still each become a cart item later, because buildProductCacheList
            // walks the approval items rather than the ids.
            for (ApprovalRequest.Item itm : approvalRequest.getProducts()) {
                if (!productIds.contains(itm.getProductId())) {
                    productIds.add(itm.getProductId());
                }
            }

            NovoRestCall.Response<Product.ProductList> resp = ProductManager.executeProductsByPns(context, productIds, 10);

            // On a failed call, the error is recorded with setError and 0 is returned, so nothing
            // is inserted.
            if (resp.error != null) {
                setError(resp.error);
                return 0;
            }

            List<Product> products = resp.result.getProducts();

            if (!CollectionUtils.hasItems(products)) {
                return 0;
            }

            List<CartManager.PendingCartItem> pendingItems = buildProductCacheList(products);
            // The count can be lower than the number of approval items when the server returned no
            // product for some ids. It can be higher than the number of distinct ids when items
            // repeat.
            int productsCached = pendingItems.size();

            ContentResolver resolver = context.getContentResolver();
            CartManager.insertItems(pendingItems, resolver);
            return productsCached;
        }

        protected void onProductsCached(Integer count, Exception error) {
            CartManager.notifyCountChanged();
            // Calling super.onResult reaches NovoAsyncTask's implementation, not the override
            // above, so there is no recursion.
            super.onResult(count, error);
        }

        /**
         * Each approval item gets a linear search for the first product with an equal id, and
         * items with no match are dropped. Example: items A (qty 2) and C (qty 1) with only A
         * returned give one pending item for A, with quantity 2 and a UOM built from the item's
         * uom and uomQty.
         */
        private List<CartManager.PendingCartItem> buildProductCacheList(List<Product> productsLoaded) {
            List<CartManager.PendingCartItem> itemList = new ArrayList<>();

            for (ApprovalRequest.Item approvalItem : approvalRequest.getProducts()) {

                Product matchingProduct = null;
                for (Product product : productsLoaded) {
                    if (product.getProductId().equals(approvalItem.getProductId())) {
                        matchingProduct = product;
                        break;
                    }
                }

                if (matchingProduct != null) {
                    ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
                    uom.setQuantity(approvalItem.getUomQty());
                    uom.setUom(approvalItem.getUom());

                    itemList.add(new CartManager.PendingCartItem(matchingProduct, approvalItem.getQuantity(), uom));
                }
            }

            return itemList;
        }
    }

    public static NovoTask deleteApprovalsTask(List<Approval> approvalList) {
        return new DeleteApprovalsTask(approvalList);
    }

    /**
     * Deletes approvals one at a time, each with its own DELETE request.
     */
    private static class DeleteApprovalsTask extends NovoAsyncTask<List<Approval>> {

        private final List<Approval> approvals;

        private DeleteApprovalsTask(List<Approval> approvals) {
            this.approvals = approvals;
        }

        @Override
        protected List<Approval> doWork(Context context) throws Exception {
            return deleteApprovals(context);
        }

        /**
         * Each successful response carries the server's current approval list, and the last
         * non-null one is kept. The loop stops at the first error and returns the list from the
         * previous successful call, or null. For example, if three approvals are deleted and the
         * second fails, the error is set and the first call's list is returned. An empty input
         * also returns null.
         */
        protected List<Approval> deleteApprovals(Context context) throws Exception {
            List<Approval> updatedList = null;
            for (Approval approval : approvals) {
                ObjectListRequest<Approval, Approval.ApprovalList> req = ObjectListRequest.DELETE("approvals", Approval.class, Approval.ApprovalList.class)
                        .appendPathComponent(approval.getApprovalId())
                        .appendPathComponent("approval");


                NovoRestCall.Response<Approval.ApprovalList> resp = new NovoRestCall<Approval.ApprovalList>(req).execute(context);
                if (resp.error != null) {
                    setError(resp.error);
                    break;
                } else if (resp.result != null) {
                    updatedList = resp.result.getApprovals();
                }
            }


            return updatedList;
        }
    }

    /**
     * Wraps the address and text in a BasicEmailMessage, which becomes the PUT body for
     * /sales/orders/{orderId}/sendemail.
     */
    public static NovoTask sendEmailTask(String orderId, String email, String message) {
        BasicEmailMessage emailMsg = new BasicEmailMessage();
        emailMsg.setEmailAddress(email);
        emailMsg.setMessage(message);

        ObjectRequest<Void> req = ObjectRequest.PUT("/sales/orders", Void.class)
                .appendPathComponent(orderId)
                .appendPathComponent("sendemail")
                .setRequestObject(emailMsg);

        return new NovoRestTask<Void>(req);
    }

    /**
     * Printer and printer location come from the stored salesperson settings. A null value becomes
     * an empty string, so both query parameters are always sent, possibly empty.
     */
    public static NovoTask printOrderTask(Context context, String orderId) {
        SalespersonSettings settings = OrderSettings.getSalespersonSettings(context);
        String printer = StringUtils.emptyIfNull(settings.getPrinterId());
        String location = StringUtils.emptyIfNull(settings.getPrinterLocationId());
        ObjectRequest<Void> req = ObjectRequest.POST("/sales/orders", Void.class)
                .appendPathComponent(orderId)
                .appendPathComponent("printorder")
                .addQueryParam("printer", printer)
                .addQueryParam("printerlocation", location);

        return new NovoRestTask<Void>(req);
    }

    public static Loader<OrderSubmittal> getOrderLoader(Context context) {
        return new OrderSubmittalLoader(context);
    }

    public static NovoTask saveOrderTask(OrderSubmittal orderSubmittal) {
        return new SaveOrderTask(orderSubmittal);
    }

    /**
     * Copies the submittal's header fields into ContentValues and replaces the local OrderAddl row
     * with them.
     */
    private static class SaveOrderTask extends NovoAsyncTask<Void> {

        private final OrderSubmittal orderSubmittal;

        public SaveOrderTask(OrderSubmittal orderSubmittal) {
            this.orderSubmittal = orderSubmittal;
        }

        @Override
        protected Void doWork(Context context) throws Exception {
            return saveOrder(context);
        }

        protected Void saveOrder(Context context) throws Exception {

            ContentValues values = new ContentValues();

            values.put("customer_po", orderSubmittal.getCustomerPo());
            values.put("release_number", orderSubmittal.getReleaseNumber());
            // A null required date is stored as SQL NULL, while a null follow-up date is stored as
            // 0. loadOrderIntoSubmittal matches this: it checks isNull for the required date and >
            // 0 for the follow-up date.
            values.put("required_dt", toLong(orderSubmittal.getRequiredDate()));
            values.put("ship_via", orderSubmittal.getShipVia());
            values.put("ship_branch", orderSubmittal.getShipBranch());

            values.put("order_status", orderSubmittal.getOrderStatus());
            values.put("ship_instructions", orderSubmittal.getShipInstr());
            values.put("internal_notes", orderSubmittal.getInternalNotes());

            values.put("orderby_phone_ovrd", orderSubmittal.getOrderByPhone());
            values.put("orderby_email_ovrd", orderSubmittal.getOrderByEmail());
            values.put("orderby_ovrd", orderSubmittal.getOrderByOverride());

            Date followupDate = orderSubmittal.getBidFollowupDate();
            values.put("followup_date", followupDate != null ? followupDate.getTime() : 0L);
            values.put("followup_note", orderSubmittal.getBidFollowupNotes());

            // The shipping address must be non-null. Otherwise a NullPointerException is thrown
            // before the existing row is deleted or anything is written.
            Address address = orderSubmittal.getShippingAddress();

            values.put("st_addr1_ovrd", address.getAddressLine1());
            values.put("st_addr2_ovrd", address.getAddressLine2());
            values.put("st_city_ovrd", address.getLocality());
            values.put("st_st_ovrd", address.getRegion());
            values.put("st_zip_ovrd", address.getPostalCode());

            ContentResolver resolver = context.getContentResolver();
            // Deleting every row first keeps the table at a single row, which the readers expect
            // when they take only the first row.
            deleteOrders(resolver);
            resolver.insert(OetouchContract.OrderAddl.contentUri, values);
            return null;
        }

        private Long toLong(Date date) {
            return date == null ? null : Long.valueOf(date.getTime());
        }
    }

    /**
     * The positions in orderColumns are read by index in loadOrderIntoSubmittal: 9 to 13 are the
     * address, 14 to 16 the order-by fields, and 17 and 18 the follow-up date and note.
     */
    private interface OrderQuery {

        String[] orderColumns = new String[]{
                "_id", "customer_po", "release_number",
                "required_dt", "order_status", "ship_via",
                "ship_branch", "ship_instructions", "internal_notes",
                "st_addr1_ovrd", "st_addr2_ovrd", "st_city_ovrd",
                "st_st_ovrd", "st_zip_ovrd", "orderby_phone_ovrd",
                "orderby_email_ovrd", "orderby_ovrd", "followup_date",
                "followup_note"
        };

        String[] idColumn = new String[]{
                "_id"
        };
    }

    /**
     * Finds the first row's id and nulls its address overrides and its order-by phone and email
     * overrides. orderby_ovrd and all other fields are left as they are, and nothing happens when
     * the table is empty.
     */
    static void clearOverrides(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {

            cursor = resolver.query(
                    OetouchContract.OrderAddl.contentUri,
                    OrderQuery.idColumn,
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {

                long id = cursor.getLong(0);
                // The cursor is closed as soon as the id is read and set to null, so the finally
                // block does not close it a second time.
                cursor.close();
                cursor = null;

                ContentValues values = new ContentValues();

                // clear address
                values.putNull("st_addr1_ovrd");
                values.putNull("st_addr2_ovrd");
                values.putNull("st_city_ovrd");
                values.putNull("st_st_ovrd");
                values.putNull("st_zip_ovrd");

                // clear order by info
                values.putNull("orderby_phone_ovrd");
                values.putNull("orderby_email_ovrd");

                String where = "_id = ?";
                String selArgs[] = new String[]{Long.toString(id)};

                resolver.update(
                        OetouchContract.OrderAddl.contentUri,
                        values,
                        where,
                        selArgs
                );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null selection deletes every row in the table.
     */
    static void deleteOrders(ContentResolver resolver) {
        resolver.delete(OetouchContract.OrderAddl.contentUri, null, null);
    }

    /**
     * Both update tasks hit the same release path and differ only in the final selector segment.
     */
    public static NovoTask updateOrderLinesTask(OrderRelease orderRelease) {
        return updateRelease(orderRelease, "updateOrderLines");
    }

    public static NovoTask updateOrderHeaderTask(OrderRelease orderRelease) {
        return updateRelease(orderRelease, "updateOrderHeader");
    }

    /**
     * Both release.getOrder() and its ids must be set; they form
     * /orders/{orderId}/releases/{releaseId}/{selector}.
     */
    private static NovoTask updateRelease(OrderRelease release, String updateSelector) {
        ObjectRequest<OrderRelease> req = ObjectRequest.PUT("/sales/orders/", OrderRelease.class)
                .appendPathComponent(release.getOrder().getOrderId())
                .appendPathComponent("releases")
                .appendPathComponent(release.getOrder().getOrderReleaseId())
                .appendPathComponent(updateSelector)
                .setRequestObject(release);

        return new NovoRestTask<OrderRelease>(req);
    }

    /**
     * POSTs the override and parses the reply as a PriceOverride.
     */
    public static NovoTask changePriceTask(PriceOverride priceOverride) {
        ObjectRequest<PriceOverride> req = ObjectRequest.POST("sales/cart/changePrice", PriceOverride.class)
                .setRequestObject(priceOverride);

        return new NovoRestTask<PriceOverride>(req);
    }

    /**
     * Fills the submittal from the first stored row. If there is no row, the submittal is left
     * unchanged.
     */
    public static void loadOrderIntoSubmittal(Context context, OrderSubmittal submittal) {

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {

            cursor = resolver.query(
                    OetouchContract.OrderAddl.contentUri,
                    OrderQuery.orderColumns,
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {

                String orderShipTo1 = cursor.getString(9);

                // The address is copied only when st_addr1_ovrd is non-null, so after
                // clearOverrides the submittal keeps its own address. Every other field is
                // overwritten, even with null. When the address is copied, the submittal's
                // shipping address must be non-null.
                if (orderShipTo1 != null) {
                    Address orderShipToAddress = submittal.getShippingAddress();
                    orderShipToAddress.setAddressLine1(cursor.getString(9));
                    orderShipToAddress.setAddressLine2(cursor.getString(10));
                    orderShipToAddress.setLocality(cursor.getString(11));
                    orderShipToAddress.setRegion(cursor.getString(12));
                    orderShipToAddress.setPostalCode(cursor.getString(13));
                }

                submittal.setCustomerPo(cursor.getString(1));
                submittal.setReleaseNumber(cursor.getString(2));
                if (!cursor.isNull(3)) submittal.setRequiredDate(new Date(cursor.getLong(3)));
                submittal.setShipVia(cursor.getString(5));
                submittal.setShipBranch(cursor.getString(6));

                submittal.setOrderStatus(cursor.getString(4));
                submittal.setShipInstr(cursor.getString(7));
                submittal.setInternalNotes(cursor.getString(8));

                submittal.setOrderByPhone(cursor.getString(14));
                submittal.setOrderByEmail(cursor.getString(15));
                submittal.setOrderByOverride(cursor.getString(16));

                // The > 0 check treats the 0 that SaveOrderTask stores for a missing follow-up
                // date as no date.
                long followupTime = cursor.getLong(17);
                if (followupTime > 0) {
                    submittal.setBidFollowupDate(new Date(followupTime));
                }
                submittal.setBidFollowupNotes(cursor.getString(18));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses a throwaway submittal with an empty Address, so loadOrderIntoSubmittal can copy address
     * fields without a null target; only the ship branch is returned.
     */
    public static String getShipBranch(Context context) {
        OrderSubmittal submittal = new OrderSubmittal();
        submittal.setShippingAddress(new Address());
        OrderManager.loadOrderIntoSubmittal(context, submittal);
        return submittal.getShipBranch();
    }


}
