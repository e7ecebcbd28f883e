/*
 * Edits a single comment in a text box and saves it one of two ways, chosen by linePos. After
 * setLine (linePos zero or above), the comment is written straight into the matching OrderLine
 * held by the OrderEditActivity edit session, and the screen closes. After setOrderComment or
 * setLineComment (linePos -1), a CartManager task is started under id 1, and onTaskFinished either
 * closes the screen or shows an error. One of the three setters must run before the view is built;
 * otherwise the fields come from the saved bundle. A menu action offers the signed-in user's
 * standard comments, and a picked one replaces the typed text.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.OptionListDialog;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Collections;
import java.util.List;

public class CommentEditFragment extends BaseFragment implements OptionListDialog.Listener,
        TaskManager.TaskManagerCallbacks {

    /**
     * -1 means no cart. It is set only by setOrderComment and setLineComment, and save reads it
     * only when not editing a line.
     */
    private long cartId = -1;
    /**
     * Index into the edit session's order lines. Any value of zero or above puts every screen
     * behavior into line-edit mode (see isLineEdit), and -1 selects the cart task path.
     */
    private int linePos = -1;
    private String itemDescription;
    private String itemComment;
    /**
     * True for an order-level comment. It replaces the title with a fixed string, and save then
     * uses setItemDescriptionTask instead of setItemCommentTask.
     */
    private boolean orderComment;

    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.cmt_input) private EditText commentInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = createContentView(inflater, container, R.layout.page_edit_item_cmts);
        // Restored values overwrite whatever the setters left, so a recreated fragment depends
        // entirely on what onSaveInstanceState stored. Missing keys fall back to -1, null or
        // false.
        if (savedInstanceState != null) {
            cartId = savedInstanceState.getLong("cart_id", -1);
            linePos = savedInstanceState.getInt("line_pos", -1);
            itemDescription = savedInstanceState.getString("item_desc");
            itemComment = savedInstanceState.getString("item_cmt");
            orderComment = savedInstanceState.getBoolean("order_cmt");
        }
        if (orderComment) {
            itemDescription = getResources().getString(R.string.title_order_cmt);
        } else {
            // don't allow long titles
            if (itemDescription == null) {
                itemDescription = getResources().getString(R.string.hdg_product);
            }
            // Titles are cut to 35 characters, so a 50-character product description keeps only
            // its first 35. The cut value is what gets saved, so restoring leaves it unchanged.
            if (itemDescription.length() > 35) {
                itemDescription = itemDescription.substring(0, 35);
            }
        }
        KeyboardUtils.showKeyboard(getContext(), commentInput);
        titleView.setText(StringUtils.emptyIfNull(itemDescription));
        // itemComment is only the starting text. From here on, the input's contents are the value
        // that gets saved or put in the bundle.
        commentInput.setText(StringUtils.emptyIfNull(itemComment));
        UIUtils.requestFocus(commentInput, getContext());
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the key for the active mode is written. The other key reads back as its -1 default,
        // which keeps isLineEdit correct after a restore.
        if (isLineEdit()) {
            outState.putInt("line_pos", linePos);
        } else {
            outState.putLong("cart_id", cartId);
        }
        outState.putString("item_desc", itemDescription);
        // Stores the current typed text rather than the original itemComment, so an edit in
        // progress survives recreation.
        outState.putString("item_cmt", commentInput.getText().toString());
        outState.putBoolean("order_cmt", orderComment);
    }

    @Override
    protected void configureToolbar(final ActionBarState actionBarState) {
        actionBarState.setTitleResId(R.string.comments_label);
        actionBarState.setThemeId(R.menu.edit_item_cmts);
        // Line edits show a close icon, and the home button then goes back without saving (see
        // onOptionsItemSelected).
        if (isLineEdit()) {
            actionBarState.setShowLogo(true);
            actionBarState.setIcon(R.drawable.ic_close);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.menu_std_cmt);
        if (item != null) {
            // The item is hidden when the user has no standard comments.
            item.setVisible(CollectionUtils.hasItems(getStandardComments()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isLineEdit()) {
                    getNavigator().goBack();
                    return true;
                }
                // Outside line-edit mode, home is left to the base class.
                break;
            case R.id.menu_std_cmt:
                showStandardComments();
                return true;
            case R.id.menu_done:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment for task results, so onTaskFinished gets the outcome of the save
        // task started under id 1.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onClearRequested(final ClearCallback request) {
        // Drops focus from the input before letting the clear request continue.
        UIUtils.clearFocus(commentInput, getContext());
        request.proceed();
    }

    public void setOrderComment(final long id, final String comment) {
        linePos = -1;
        cartId = id;
        itemDescription = null;
        itemComment = comment;
        orderComment = true;
    }

    public void setLineComment(final long id, final String description, final String comment) {
        linePos = -1;
        cartId = id;
        itemDescription = description;
        itemComment = comment;
        orderComment = false;
    }

    /**
     * Line mode reads the description, the current product comment and the order-comment flag from
     * the given line. pos must index the same list findOrderLine reads when saving; otherwise save
     * shows an error instead.
     */
    public void setLine(final int pos, final OrderLine l) {
        cartId = -1;
        linePos = pos;
        itemDescription = l.getProductDescription();
        itemComment = l.getLineOverrides().getProductComment();
        orderComment = l.isOrderCommentLine();
    }

    // -----
    // INTERFACE - TaskManager.TaskManagerCallbacks
    // -----
    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        // Id 1 is the only task this fragment starts (in save). On failure the screen stays open
        // with the text intact, so the user can try again.
        if (taskId == 1) {
            if (result.succeeded()) {
                getNavigator().goBack();
            } else {
                OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.err_upd_line_cmt);
            }
        }
    }

    // -----
    // INTERFACE - OptionListDialog.Listener
    // -----
    @Override
    public void onOptionSelected(String tag, int index) {
        List<String> comments = getStandardComments();
        // The bounds check guards against an index outside the current list. A picked comment
        // replaces the whole text with the cursor at its end, and focus returns to the input
        // whether or not anything was picked.
        if (index >= 0 && index < comments.size()) {
            final String cmt = comments.get(index);
            commentInput.setText(cmt);
            commentInput.setSelection(cmt.length());
        }
        UIUtils.requestFocus(commentInput, getContext());
    }

    // -----
    // Private Methods
    // -----
    private boolean isLineEdit() {
        return linePos >= 0;
    }

    private void save() {
        if (isLineEdit()) {
            OrderLine l = findOrderLine();
            if (l == null) {
                OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.err_upd_line_cmt);
            } else {
                // all we are doing here is updating the in memory order line.
                l.getLineOverrides().setProductComment(commentInput.getText().toString());
                getNavigator().goBack();
            }
        } else {
            // On the cart path the typed text goes to a CartManager task: order comments use
            // setItemDescriptionTask, others use setItemCommentTask. The screen closes only once
            // onTaskFinished sees a success.
            NovoTask task = orderComment ? CartManager.setItemDescriptionTask(cartId, commentInput.getText().toString())
                    : CartManager.setItemCommentTask(cartId, commentInput.getText().toString());
            getTaskManager().startTask(task, 1);
        }
    }

    /**
     * Returns null unless the host is an OrderEditActivity whose release has a line at linePos.
     */
    private OrderLine findOrderLine() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            OrderRelease release = ((OrderEditActivity) activity).getEditSession().getOrderRelease();
            if (release != null) { // just a sanity check
                List<OrderLine> lines = release.getOrderLines();
                if (lines != null  && linePos >= 0 && linePos < lines.size()) {
                    return lines.get(linePos);
                }
            }
        }
        return null;
    }

    /**
     * Never returns null. A missing user, or a null or empty list, both yield an empty immutable
     * list.
     */
    private List<String> getStandardComments() {
        User user = UserSessionManager.getUser();
        if (user != null) {
            final List<String> result = user.getStandardComments();
            if (CollectionUtils.hasItems(result)) {
                return result;
            }
        }
        return Collections.emptyList();
    }

    private void showStandardComments() {
        final List<String> comments = getStandardComments();
        if (!CollectionUtils.hasItems(comments)) {
            return;
        }
        UIUtils.clearFocus(commentInput, getContext());
        // Focus is dropped before the dialog opens, and onOptionSelected requests it back.
        OptionListDialog.show(getFragmentManager(), R.string.std_cmts, comments, -2, "std_cmts", this);
    }
}
