/*
 * Collects a description, and for a request also a quantity, then runs a single submit task and
 * reacts to its result. Mode and text start as Request and null until configure sets them, and
 * they are carried across recreation in the saved state bundle. onCreateView shapes the form for
 * the mode. submit checks the input, then starts either the cart task or a REST POST under
 * TASK_SUBMIT. onTaskFinished re-enables the button, then either confirms with a toast and leaves
 * the page or shows the error and keeps the form.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.HashMap;
import java.util.Map;

/**
 * An item that is not in the catalogue. In AddToCart mode the description (prefilled with the
 * searched text or scanned code) becomes a not-found line in the cart; otherwise, as the Help
 * form, the description and quantity are sent to the branch as a non-stock request.
 */
public class NonStockFragment extends BaseFragment implements View.OnClickListener,
        TaskManager.TaskManagerCallbacks {

    public enum Mode {
        Request,
        AddToCart
    }

    private static final int TASK_SUBMIT = 1;

    @UIOutlet(R.id.nonstock_intro) private TextView introView;
    @UIOutlet(R.id.desc_input) private EditText descriptionInput;
    @UIOutlet(R.id.qty_label) private TextView qtyLabel;
    @UIOutlet(R.id.qty_input) private EditText qtyInput;
    @UIOutlet(R.id.submit_btn) private Button submitButton;

    private Mode mode = Mode.Request;
    /**
     * Only the starting text of the description field; it may be null, which shows as an empty
     * field.
     */
    private String text;

    public void configure(Mode mode, String text) {
        this.mode = mode;
        this.text = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores what configure set, using the names written by onSaveInstanceState, because
            // a recreated fragment starts with its default field values.
            mode = Mode.valueOf(savedInstanceState.getString("mode"));
            text = savedInstanceState.getString("text");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mode", mode.toString());
        outState.putString("text", text);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_nonstock);
        boolean addToCart = mode == Mode.AddToCart;
        introView.setText(addToCart ? R.string.nonstock_cart_intro : R.string.nonstock_request_intro);
        qtyLabel.setVisibility(addToCart ? View.GONE : View.VISIBLE);
        qtyInput.setVisibility(addToCart ? View.GONE : View.VISIBLE);
        submitButton.setText(addToCart ? R.string.add_to_cart_label : R.string.button_send_request);
        submitButton.setOnClickListener(this);
        // Only on first creation: after recreation the fields bring back what the user had typed,
        // and these defaults would overwrite it.
        if (savedInstanceState == null) {
            descriptionInput.setText(StringUtils.emptyIfNull(text));
            qtyInput.setText("1");
        }
        KeyboardUtils.showKeyboard(getContext(), descriptionInput);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this page so the TASK_SUBMIT result reaches onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        bar.setTitleResId(R.string.title_nonstock);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submit_btn) {
            submit();
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        if (taskId == TASK_SUBMIT) {
            // Re-enabled on either outcome, because submit disabled it to block a second
            // submission while the task runs.
            submitButton.setEnabled(true);
            if (result.succeeded()) {
                showToastResource(mode == Mode.AddToCart ? R.string.toast_nonstock_added : R.string.toast_nonstock_sent);
                // Success leaves the page; on failure the form stays filled so the user can send
                // it again.
                getNavigator().goBack();
            } else {
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_nonstock_error, result.getError());
            }
        }
    }

    private void submit() {
        String description = UIUtils.getText(descriptionInput);
        // A description of only spaces counts as empty, so "   " is rejected, while " pipe " is
        // accepted and sent as "pipe".
        if (StringUtils.isNullOrEmpty(description) || description.trim().isEmpty()) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_nonstock_desc_required);
            descriptionInput.requestFocus();
            return;
        }
        description = description.trim();

        NovoTask task;
        if (mode == Mode.AddToCart) {
            // The quantity field is hidden in this mode and is never read.
            task = CartManager.addUnknownProductTask(description);
        } else {
            // Text that is not a number becomes 0, so "abc" is rejected just like "0" or "-2".
            int quantity = StringUtils.toInt(UIUtils.getText(qtyInput), 0);
            if (quantity <= 0) {
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_qty_required, R.string.msg_qty_required);
                qtyInput.requestFocus();
                return;
            }
            Map<String, Object> request = new HashMap<>();
            request.put("description", description);
            request.put("quantity", quantity);
            // Posts description and quantity to /sales/customers/{customer id}/nonstock; with Void
            // as the result type, no response body is read.
            ObjectRequest<Void> post = ObjectRequest.POST("/sales/customers", Void.class)
                    .appendPathComponent(UserSessionManager.getCustomerId())
                    .appendPathComponent("nonstock")
                    .setRequestObject(request);
            task = new NovoRestTask<>(post);
        }

        // Focus is cleared and the button disabled only after every check passes, so a rejected
        // form stays editable.
        UIUtils.clearFocus(descriptionInput, getActivity());
        submitButton.setEnabled(false);
        getTaskManager().startTask(task, TASK_SUBMIT);
    }
}
