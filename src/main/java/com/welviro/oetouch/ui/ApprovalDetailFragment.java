/*
 * Shows one approval request (its order id, when it was sent, and its product lines) and lets the
 * user add those products to the cart or send the approval again. A caller supplies the id, date
 * and time through setApproval before the page is shown, and these three values survive recreation
 * through the saved-state bundle. Once the activity exists, a loader fetches the request by id
 * into the inner adapter, which feeds both the list view and the content host's loading, content
 * and error states. Add-to-cart and resend run as tasks on the task manager, and onTaskFinished
 * routes each result by its task id to a handler.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.ApprovalRequest;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.AbstractProductViewHolder;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Date;

public class ApprovalDetailFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<ApprovalRequest>,
    AdapterView.OnItemClickListener, TaskManager.TaskManagerCallbacks
{
    /**
     * Task ids passed to startTask and matched in onTaskFinished to tell the add-to-cart result
     * from the resend result.
     */
    private static final int TASK_ADD_TO_CART = 1;
    private static final int TASK_RESEND = 2;
    /**
     * Bundle keys for the three approval values kept across recreation; the date is stored as a
     * long.
     */
    private static final String KEY_APPROVAL_ID = "approval_id";
    private static final String KEY_APPROVAL_DATE = "approval_date";
    private static final String KEY_APPROVAL_TIME = "approval_time";

    @UIOutlet(R.id.oid_view)
    private TextView orderIdView;
    @UIOutlet(R.id.sent_at_view)
    private TextView sentAtView;
    @UIOutlet(R.id.list_view)
    private ListView itemListView;

    /**
     * Holds the loaded request; addToCart reads it back from here, so the cart action does nothing
     * until a load has succeeded.
     */
    private ApprovalItemAdapter adapter;
    private String approvalId;
    private Date approvalDate;
    private String approvalTime;
    /**
     * Pixel size for product images, computed once per view creation and handed to every row
     * holder.
     */
    private int imageSize;

    /**
     * Must be called before the view and loader are created, since onCreateView shows these values
     * and onCreateLoader loads by approvalId; a null id leads to a null loader and an empty list.
     */
    public void setApproval(String approvalId, Date approvalDate,
        String approvalTime)
    {
        this.approvalId = approvalId;
        this.approvalDate = approvalDate;
        this.approvalTime = approvalTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            approvalId = savedInstanceState.getString(KEY_APPROVAL_ID);
            // A missing date key reads back as 0, which is turned into a null date, so a date
            // exactly at epoch zero is also restored as null.
            long dateValue = savedInstanceState.getLong(KEY_APPROVAL_DATE, 0);
            approvalDate = dateValue != 0 ? new Date(dateValue) : null;
            approvalTime = savedInstanceState.getString(KEY_APPROVAL_TIME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Each value is written only when non-null; absent keys come back as null in onCreate.
        if(approvalId != null)
            outState.putString(KEY_APPROVAL_ID, approvalId);
        if (approvalDate != null)
            outState.putLong(KEY_APPROVAL_DATE, approvalDate.getTime());
        if (approvalTime != null)
            outState.putString(KEY_APPROVAL_TIME, approvalTime);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = createContentView(inflater, container,
            R.layout.page_approval_det, R.id.content_host);

        // Images are 64 dp, converted to pixels for the current screen density.
        imageSize = UIUtils.dpToPixels(64, getActivity());
        adapter = new ApprovalItemAdapter();
        itemListView.setAdapter(adapter);
        itemListView.setOnItemClickListener(this);

        // Pointing the content host at the adapter ties its loading, content and error states
        // below to this list.
        getContentHost().setContentSource(adapter);

        orderIdView.setText(approvalId);

        // With a date, the sent-at line is label_approval_at filled with the formatted date and
        // approvalTime; without one, the line is cleared.
        if (approvalDate != null)
        {
            String dateText = DateFormatter.format(approvalDate);
            String atText = getResources().getString(R.string.label_approval_at,
                dateText, approvalTime);
            sentAtView.setText(atText);
        }
        else
        {
            sentAtView.setText(null);
        }
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here; initLoader reuses an existing loader after a
        // configuration change, so onCreateLoader runs only when none exists yet. Registering the
        // task callbacks here lets finished tasks reach onTaskFinished.
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState state)
    {
        state.setTitleResId(R.string.title_approval_det);
        state.setThemeId(R.menu.approval_detail);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both menu actions return true to consume the click; any other item falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_add_to_cart:
                addToCart();
                return true;
            case R.id.menu_resend:
                resendApproval();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions index straight into the request's product list; the detail page is given only
        // the product id, with the order-approval origin.
        ApprovalRequest.Item item = (ApprovalRequest.Item)adapter.getItem(position);
        if (item != null)
        {
            ProductDetailPage detailPage = new ProductDetailPage();
            detailPage.setProductInfo(item.getProductId(), null, null);
            detailPage.setOrigin(ProductDetailPage.PageOrigin.OrderApproval);
            getNavigator().pushFromCurrent(detailPage);
        }
    }

    @NonNull
    @Override
    public Loader<ApprovalRequest> onCreateLoader(int id, Bundle args)
    {
        Loader<ApprovalRequest> loader;
        // Without an approval id a null loader is used and the loading state is never shown.
        if (approvalId != null)
        {
            getContentHost().showLoading();
            loader = OrderManager.getApprovalRequestLoader(approvalId, getActivity());
        }
        else
        {
            loader = NovoLoader.nullLoader(getContext());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ApprovalRequest> loader, ApprovalRequest data)
    {
        // On failure the adapter is cleared, so no stale rows remain and addToCart finds no
        // request.
        if (NovoLoader.loadSucceeded(loader))
        {
            getContentHost().showContent();
            adapter.setRequest(data);
        }
        else
        {
            getContentHost().showError();
            adapter.setRequest(null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ApprovalRequest> loader)
    {
        // A reset empties the list but leaves the host in its content state rather than loading or
        // error.
        getContentHost().showContent();
        adapter.setRequest(null);
    }
    
    //--------------------------------------------------------------------------
    // Task Management
    //--------------------------------------------------------------------------

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result)
    {
        // Results for unknown task ids are ignored.
        switch (taskId) {
            case TASK_ADD_TO_CART:
                handleAddToCartResult(result);
                break;
            case TASK_RESEND:
                handleResendResult(result);
                break;
            default:
                break;
        }
    }

    private void handleAddToCartResult(NovoTaskResult result)
    {
        // Success leaves the spinner set by addToCart and opens the cart page; failure shows the
        // add-to-cart error in the content host instead.
        if (result.succeeded())
        {
            getContentHost().showContent();
            getNavigator().navigateTo(PageId.Cart);
        }
        else
        {
            getContentHost().setContentLoadingFailed(R.string.title_add_to_cart_error);
        }
    }

    private void handleResendResult(NovoTaskResult result)
    {
        // Success returns to the content and confirms with a toast; failure shows the resend error
        // in the content host.
        if (result.succeeded())
        {
            getContentHost().showContent();
            showToastResource(R.string.label_approval_resent);
        }
        else
        {
            getContentHost().setContentLoadingFailed(R.string.label_approval_resend_error);
        }
    }
    
    private void addToCart()
    {
        // The adapter is null before onCreateView and its request is null until a load succeeds;
        // in either case the action does nothing.
        if (adapter != null && adapter.getRequest() != null)
        {
            // The task is built from the whole loaded request, and the loading state covers the
            // wait until handleAddToCartResult replaces it.
            NovoTask task = OrderManager.cacheProductsTask(adapter.getRequest());
            getContentHost().showLoading();
            getTaskManager().startTask(task, TASK_ADD_TO_CART);
        }
    }

    private void resendApproval()
    {
        // A null or empty id makes resend a no-op, with no loading state shown.
        if (StringUtils.isNullOrEmpty(approvalId)) return;
        NovoTask task = OrderManager.sendApprovalTask(approvalId);
        getContentHost().showLoading();
        getTaskManager().startTask(task, TASK_RESEND);
    }

    //--------------------------------------------------------------------------
    // Approval Item List Adapter
    //--------------------------------------------------------------------------

    private class ApprovalItemAdapter extends BaseAdapter
    {
        /**
         * Null until a load succeeds and again after a failure or reset; the list is empty while
         * it is null.
         */
        private ApprovalRequest request;

        public ApprovalItemAdapter() {
            super();
        }

        public void setRequest(ApprovalRequest request)
        {
            this.request = request;
            // notifyDataSetChanged makes the list view re-query getCount and redraw its rows for
            // the new request.
            notifyDataSetChanged();
        }

        public ApprovalRequest getRequest()
        {
            return request;
        }

        @Override
        public int getCount()
        {
            // Zero rows without a request; otherwise one row per product in the request.
            return request != null ? CollectionUtils.itemCount(request.getProducts()) : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Assumes a request is set, which holds for any position below getCount.
            return request.getProducts().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Recycled row views keep their ApprovalItemRow in the view tag, so inflation and holder
         * creation happen only for new views, while bind runs for every position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ApprovalItemRow row;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_item_product, parent, false);
                row = new ApprovalItemRow(convertView, getImageLoader(), imageSize);
                convertView.setTag(row);
            }
            else
            {
                row = (ApprovalItemRow)convertView.getTag();
            }

            ApprovalRequest.Item item = (ApprovalRequest.Item)getItem(position);
            row.bind(item);
            return convertView;
        }
    }

    /**
     * Customizes the product row from the perspective of the list item for
     * products previously sent out for approval.
     */
    private static class ApprovalItemRow extends AbstractProductViewHolder
    {
        /**
         * Sets up the shared product row for approvals: no add-to-cart button or availability
         * lines, but quantity and the extended line price are shown.
         */
        private ApprovalItemRow(View itemView, ImageLoader imageLoader,
            int imageSize)
        {
            super(itemView, imageLoader, imageSize);
            setAddToCartVisible(false);
            setQuantityVisible(true);
            setPriceDisplay(PriceDisplay.ExtendedPrice);
            setAvailabilityVisible(false);
            setShipAvailabilityVisible(false);
        }

        /**
         * Fills the row from the item: its image URL, description, quantity with its unit of
         * measure, and price as the extended price.
         */
        public void bind(ApprovalRequest.Item item)
        {
            bindImage(item.getUrl());
            bindDescription(item.getDescription());
            bindQuantity(item.getQuantity(), item.getUom());
            bindExtendedPrice(item.getPrice());
        }
    }
}
