/*
 * Lists the working release's lines from the activity's edit session and changes them in memory. A
 * quantity change goes into an existing line's overrides or into a new line's own quantity, and a
 * comment change goes through the comment page. Save runs up to two requests in turn through the
 * task manager: the lines first, then the header on the release the lines request returned. A 409
 * answer to either makes the page reload the release and start over. Leaving with changes asks
 * first, unless the edits were already saved or discarded.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.CommentEditFragment;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.QtyPickerDialog;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.rest.ResourceError;
import com.welviro.sdk.rest.ResourceErrorException;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of the order being edited: quantities, line comments and new products, with the
 * header (ShipInfoFragment) one step away. Save sends the changed lines, then the changed header,
 * and closes the editor.
 */
public class OrderEditFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, TaskManager.TaskManagerCallbacks,
        SimpleListAdapter.ViewBinder<OrderLine>, QtyPickerDialog.CallbacksProvider,
        OptionDialog.OptionSelectedListener {

    /**
     * Task ids tell onTaskFinished which request ended; a failed reload is never treated as a
     * conflict, so a conflict cannot start a chain of reloads.
     */
    private static final int TASK_SAVE_LINES = 1;
    private static final int TASK_SAVE_HEADER = 2;
    private static final int TASK_RELOAD = 3;

    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.product_input) private EditText productInput;
    @UIOutlet(R.id.list_view) private ListView listView;

    private SimpleListAdapter<OrderLine> adapter;
    private QtyPickerView.QtyPickerViewCallbacks qtyPickerCallbacks;
    /**
     * Cleared once the edits were saved or the user chose to discard, so confirmLeaving stops
     * asking before the page finishes.
     */
    private boolean confirmDiscard = true;

    /**
     * A product picked on its detail page becomes a new line of the order.
     */
    public void addItem(String productId, String description, String imageUrl, int quantity, ProductUOMTable.UOM uom) {
        OrderLine line = new OrderLine();
        line.setProductId(productId);
        line.setProductDescription(description);
        line.setThumbnailURL(imageUrl);
        line.setOrderQuantity(quantity);
        // Without a unit of measure the new line keeps its order unit fields unset.
        if (uom != null) {
            line.setOrderUom(uom.getUom());
            line.setOrderUomQty(uom.getQuantity());
        }

        // The line goes onto a copy of the list that is then set back, so a release with no line
        // list still gets one; having no line item id, the line counts as a change in
        // hasLineChanges and reads its own quantity in getQuantity.
        OrderRelease release = getEditSession().getOrderRelease();
        List<OrderLine> lines = release.getOrderLines() != null ? new ArrayList<>(release.getOrderLines()) : new ArrayList<OrderLine>();
        lines.add(line);
        release.setOrderLines(lines);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_order_edit, R.id.content_host);
        // Made before any row is bound, because each LineHolder hands this same callbacks object
        // to its picker.
        qtyPickerCallbacks = new LineQtyCallbacks();
        adapter = new SimpleListAdapter<>(getActivity(), R.layout.list_item_order_edit_line, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        productInput.setOnEditorActionListener(this);
        KeyboardUtils.setupKeyboard(getContext(), productInput);
        getContentHost().setContentSource(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Task callbacks are registered before any request can finish; showLines reads the session
        // through the activity, which is in place by now.
        getTaskManager().initManagerCallbacks(this);
        showLines();
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        bar.setTitleResId(R.string.title_order_edit);
        bar.setShowLogo(true);
        bar.setIcon(R.drawable.ic_close);
        bar.setThemeId(R.menu.order_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                save();
                return true;
            case R.id.menu_edit_header:
                getNavigator().pushFromCurrent(new ShipInfoFragment());
                return true;
            case android.R.id.home:
                // When the discard question is shown instead, the page finishes later from
                // onOptionSelected.
                if (confirmLeaving()) {
                    getActivity().finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the editor with unsaved changes asks first.
     */
    @Override
    public void onClearRequested(ClearCallback callback) {
        // Only a DismissCurrent request is checked for unsaved changes; every other clear action
        // goes ahead.
        if (callback.getAction() == ClearCallback.Action.DismissCurrent && !confirmLeaving()) {
            callback.cancel();
        } else {
            callback.proceed();
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, OptionDialog.ButtonType buttonType) {
        if (buttonType == OptionDialog.ButtonType.DISCARD_CHANGES) {
            // Cleared first, so no later change check asks again while the activity finishes.
            confirmDiscard = false;
            getActivity().finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (UIUtils.isSearchAction(actionId, event)) {
            // Surrounding spaces are dropped; a blank field still consumes the search action but
            // opens nothing.
            String productId = StringUtils.emptyIfNull(UIUtils.getText(productInput)).trim();
            if (!productId.isEmpty()) {
                UIUtils.clearFocus(productInput, getActivity());
                productInput.setText(null);
                // The detail page gets only the typed product id, with the other product fields
                // left null.
                ProductDetailPage page = new ProductDetailPage();
                page.setProductInfo(productId, null, null);
                page.setOrigin(ProductDetailPage.PageOrigin.OrderEdit);
                getNavigator().pushFromCurrent(page);
            }
            return true;
        }
        return false;
    }

    /**
     * A line opens its comment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The line's place in the release's full list is used rather than the row position,
        // because the adapter leaves subtotal lines out and its positions can differ.
        OrderLine line = (OrderLine) parent.getItemAtPosition(position);
        List<OrderLine> lines = getEditSession().getOrderRelease().getOrderLines();
        if (line != null && lines != null) {
            // The comment page edits the line in memory; the lines are saved with Save.
            CommentEditFragment page = new CommentEditFragment();
            page.setLine(lines.indexOf(line), line);
            getNavigator().pushFromCurrent(page);
        }
    }

    @Override
    public void bind(View view, OrderLine line, boolean isBusy) {
        // A row view keeps its holder in its tag, so a recycled view is bound without looking up
        // its views again.
        LineHolder holder = (LineHolder) view.getTag();
        if (holder == null) {
            holder = new LineHolder(view);
            view.setTag(holder);
        }
        holder.bind(line);
    }

    @Override
    public QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks() {
        return qtyPickerCallbacks;
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        OrderEditSession session = getEditSession();
        if (result.failed()) {
            // Any failure of a save request whose error is a 409 triggers a reload of the release;
            // every other failure shows the error and returns to the content.
            if (taskId != TASK_RELOAD && isConflict(result.getError())) {
                // Someone else changed the order: the editor starts over on the current release.
                Order order = session.getOrderRelease().getOrder();
                getTaskManager().startTask(OrderManager.getReleaseTask(getContext(),
                        order.getOrderId(), order.getOrderReleaseId()), TASK_RELOAD);
            } else {
                getContentHost().showContent();
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_order_save_error, result.getError());
            }
            return;
        }

        switch (taskId) {
            case TASK_SAVE_LINES: {
                OrderRelease saved = result.getValue();
                // With a changed header and a returned release, the working order's overrides are
                // copied onto the returned order and the header request is sent with that release;
                // otherwise editing ends here.
                if (session.isHeaderChanged() && saved != null && saved.getOrder() != null) {
                    // The header goes on the release as the server now has it.
                    saved.getOrder().setOrderOverrides(session.getOrderRelease().getOrder().getOrderOverrides());
                    getTaskManager().startTask(OrderManager.updateOrderHeaderTask(saved), TASK_SAVE_HEADER);
                } else {
                    finishEditing();
                }
                break;
            }
            case TASK_SAVE_HEADER:
                finishEditing();
                break;
            case TASK_RELOAD:
                // setOrderRelease makes a new baseline copy and drops pending header edits and the
                // header flag, so the lines are rebuilt from the server's release before the
                // conflict message shows.
                session.setOrderRelease((OrderRelease) result.getValue());
                getContentHost().showContent();
                showLines();
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_upd_conflict, R.string.msg_upd_conflict);
                break;
        }
    }

    private void save() {
        UIUtils.clearFocusIfActive(getContext(), productInput);
        OrderEditSession session = getEditSession();
        // Lines are sent before the header; the header alone is sent only when no line changed,
        // and with no change at all the activity finishes without the RESULT_OK that finishEditing
        // sets.
        if (hasLineChanges()) {
            getContentHost().showLoading();
            getTaskManager().startTask(OrderManager.updateOrderLinesTask(session.getOrderRelease()), TASK_SAVE_LINES);
        } else if (session.isHeaderChanged()) {
            getContentHost().showLoading();
            getTaskManager().startTask(OrderManager.updateOrderHeaderTask(session.getOrderRelease()), TASK_SAVE_HEADER);
        } else {
            getActivity().finish();
        }
    }

    private void finishEditing() {
        confirmDiscard = false;
        ((OrderEditActivity) getActivity()).finishEditing();
    }

    /**
     * True when the editor may close now; otherwise the discard question is shown.
     */
    private boolean confirmLeaving() {
        OrderEditSession session = getEditSession();
        // Example: with confirmDiscard still true and one new line, the dialog tagged DISCARD is
        // shown with this page as listener and the method returns false.
        if (confirmDiscard && (hasLineChanges() || session.isHeaderChanged())) {
            OptionDialog.showConfirmDiscardChangesDialog(getFragmentManager(), "DISCARD")
                    .setOnOptionSelectedListener(this);
            return false;
        }
        return true;
    }

    /**
     * New lines, and lines whose quantity or comment differs from the order's.
     */
    private boolean hasLineChanges() {
        List<OrderLine> lines = getEditSession().getOrderRelease().getOrderLines();
        if (lines != null) {
            for (OrderLine line : lines) {
                OrderLine.LineOverrides overrides = line.getLineOverrides();
                // A line counts as changed when it has no line item id, when its override quantity
                // is set and differs from its quantity, or when its comments differ with null read
                // as empty; an override quantity of 5.0 against 3 is a change, a null override
                // comment against an empty line comment is not.
                if (line.getLineItemId() == null
                        || (overrides.getOrderQuantity() != null && overrides.getOrderQuantity() != line.getOrderQuantity())
                        || !StringUtils.emptyIfNull(overrides.getProductComment()).equals(StringUtils.emptyIfNull(line.getProductComment()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isConflict(Exception error) {
        // Only a ResourceErrorException whose error carries the HTTP 409 status counts; any other
        // exception, or a missing error, is not a conflict.
        if (error instanceof ResourceErrorException) {
            ResourceError resourceError = ((ResourceErrorException) error).getError();
            return resourceError != null && resourceError.getStatusCode() == HttpURLConnection.HTTP_CONFLICT;
        }
        return false;
    }

    /**
     * Subtotal lines are the server's and are not edited.
     */
    private void showLines() {
        OrderRelease release = getEditSession().getOrderRelease();
        Order order = release.getOrder();
        // A missing customer PO is shown as an empty string in the title.
        titleView.setText(getResources().getString(R.string.order_edit_title_value,
                order.getOrderId(), StringUtils.emptyIfNull(order.getCustomerPo())));

        List<OrderLine> lines = new ArrayList<>();
        if (release.getOrderLines() != null) {
            for (OrderLine line : release.getOrderLines()) {
                // Subtotal lines stay in the release and are only left out of the adapter.
                if (!line.isSubtotalLine()) {
                    lines.add(line);
                }
            }
        }
        adapter.setItems(lines);
        getContentHost().showContent();
    }

    private OrderEditSession getEditSession() {
        return ((OrderEditActivity) getActivity()).getEditSession();
    }

    /**
     * A new line keeps its quantity itself; an existing line's change goes in its overrides.
     */
    private int getQuantity(OrderLine line) {
        // Example: an existing line with quantity 4 and override 6.0 shows 6; with no override it
        // shows 4; a new line with quantity 3 shows 3 whatever its overrides hold. Math.round
        // turns 2.5 into 3.
        Double changed = line.getLineItemId() != null ? line.getLineOverrides().getOrderQuantity() : null;
        return (int) Math.round(changed != null ? changed : line.getOrderQuantity());
    }

    private QtyPickerView.QtyPickerItem createPickerItem(OrderLine line) {
        QtyPickerView.QtyPickerItem item = new QtyPickerView.QtyPickerItem();
        // The tag keeps the line itself, so the picker callbacks find its row again through
        // adapter.indexOf.
        item.itemTag = line;
        item.imageUrl = line.getThumbnailURL();
        item.description = line.getProductDescription();
        item.quantity = getQuantity(line);
        item.uom = line.getOrderUom();
        return item;
    }

    private class LineHolder extends BaseViewHolder2 {
        @UIOutlet(R.id.prod_desc_view) public TextView descriptionView;
        @UIOutlet(R.id.item_cmt_view) public TextView commentView;
        @UIOutlet(R.id.qty_picker) public QtyPickerView qtyPicker;

        public LineHolder(View view) {
            super(view);
            qtyPicker.setCallbacks(qtyPickerCallbacks);
        }

        public void bind(OrderLine line) {
            descriptionView.setText(line.getProductDescription());
            String comment = line.getLineOverrides().getProductComment();
            commentView.setText(comment);
            // The comment shown is the override comment; comment lines hide both the comment text
            // and the quantity picker.
            commentView.setVisibility(StringUtils.isNullOrEmpty(comment) || line.isOrderCommentLine() ? View.GONE : View.VISIBLE);
            qtyPicker.setVisibility(line.isOrderCommentLine() ? View.GONE : View.VISIBLE);
            qtyPicker.setItem(createPickerItem(line));
        }
    }

    private class LineQtyCallbacks implements QtyPickerView.QtyPickerViewCallbacks {
        @Override
        public QtyPickerView.QtyPickerItem getNextitem(QtyPickerView.QtyPickerItem currentItem) {
            int index = adapter.indexOf((OrderLine) currentItem.itemTag);
            // Moves by adapter row; example: on the last of 5 rows the index is 4, 5 < 5 fails and
            // null is returned.
            return index + 1 < adapter.getCount() ? createPickerItem(adapter.getItem(index + 1)) : null;
        }

        @Override
        public QtyPickerView.QtyPickerItem getPreviousItem(QtyPickerView.QtyPickerItem currentItem) {
            int index = adapter.indexOf((OrderLine) currentItem.itemTag);
            return index - 1 >= 0 ? createPickerItem(adapter.getItem(index - 1)) : null;
        }

        /**
         * Lines stay on the order, so a quantity below 1 is not taken.
         */
        @Override
        public void onQtyChanged(QtyPickerView.QtyPickerItem item, boolean removed) {
            OrderLine line = (OrderLine) item.itemTag;
            // A quantity below 1 is ignored, but the list is still refreshed, so the picker
            // returns to the stored quantity on rebind.
            if (item.quantity >= 1) {
                if (line.getLineItemId() != null) {
                    // An existing line keeps its own quantity and records the new one in its
                    // overrides, where hasLineChanges compares it.
                    line.getLineOverrides().setOrderQuantity((double) item.quantity);
                } else {
                    line.setOrderQuantity(item.quantity);
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void showQtyPickerDialog(QtyPickerView.QtyPickerItem item) {
            // The dialog gets this page as its callbacks provider, which hands it the same
            // qtyPickerCallbacks the rows use.
            QtyPickerDialog.show(getFragmentManager(), item, "QTY_PICKER_DLG", OrderEditFragment.this);
        }
    }
}
