/*
 * Collects a recipient and optional comments, then emails the order identified by orderId through
 * an OrderManager task under id 1, returning to the previous screen on success. The order id comes
 * from setOrderId or the saved bundle. The people button opens PeopleActivity for a result. A
 * picked address fills an empty recipient field; if text is already there, ExistingEmailDialog
 * lets the user replace it or append to it.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.ExistingEmailDialog;
import com.welviro.oetouch.ui.people.PeopleActivity;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class EmailOrderFragment extends BaseFragment implements View.OnClickListener,
        ExistingEmailDialog.ExistingEmailListener,
        TaskManager.TaskManagerCallbacks {

    /**
     * Sending does nothing while this is null or empty.
     */
    private String orderId;

    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.email_addr_input) private EditText emailInput;
    @UIOutlet(R.id.comments_input) private EditText commentsInput;
    @UIOutlet(R.id.people_button) private ImageButton peopleButton;

    public void setOrderId(final String id) {
        orderId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("order_id");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = createContentView(inflater, container, R.layout.page_email_order);
        // A missing id shows as an empty string in the title.
        titleView.setText(getResources().getString(R.string.section_email_order, orderId == null ? "" : orderId));
        peopleButton.setOnClickListener(this);
        KeyboardUtils.showKeyboard(getContext(), commentsInput);
        UIUtils.requestFocus(emailInput, getContext());
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty id is written; otherwise the restored value is null.
        if (!StringUtils.isNullOrEmpty(orderId)) {
            outState.putString("order_id", orderId);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for task results, so onTaskFinished receives the send task started under id 1.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(final ActionBarState actionBarState) {
        actionBarState.setTitleResId(R.string.title_email_order);
        actionBarState.setThemeId(R.menu.email_order);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send_now:
                sendEmail();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is treated as a pick from the people screen, and an empty address is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            String email = data.getStringExtra("people-email");
            if (!StringUtils.isNullOrEmpty(email)) {
                // Existing text is never overwritten without asking; the dialog's answer arrives
                // in onChoice.
                if (!StringUtils.isNullOrEmpty(emailInput.getText().toString())) {
                    ExistingEmailDialog.open(getFragmentManager(), email, this);
                } else {
                    emailInput.setText(email);
                    UIUtils.requestFocus(commentsInput, getContext());
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.people_button:
                openPeoplePicker();
                break;
            default:
                // ignore
        }
    }

    // -----
    // INTERFACE ExistingEmailDialog.ExistingEmailListener
    // -----
    @Override
    public void onChoice(String email, boolean replace) {
        if (replace) {
            emailInput.setText(email);
        } else {
            // Appends with a comma and a space, so existing A plus a picked B becomes "A, B".
            String newText = emailInput.getText().toString() + ", " + email;
            emailInput.setText(newText);
        }
        UIUtils.requestFocus(commentsInput, getContext());
    }

    // -----
    // INTERFACE TaskManager.TaskManagerCallbacks
    // -----
    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        if (taskId == 1) {
            handleSendResult(result);
        }
    }

    // -----
    // Private Methods
    // -----
    private void handleSendResult(final NovoTaskResult result) {
        showLoadingDialog();
        // Success shows a toast and closes the screen. Failure keeps the screen open with the
        // task's error message.
        if (result.succeeded()) {
            showToastResource(R.string.toast_email_sent, false);
            getNavigator().goBack();
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
        }
    }

    private void sendEmail() {
        if (StringUtils.isNullOrEmpty(orderId)) {
            return;
        }
        UIUtils.clearFocus(emailInput, getActivity());
        UIUtils.clearFocus(commentsInput, getActivity());
        String email = emailInput.getText().toString();
        String comments = commentsInput.getText().toString();
        // The recipient is required, but the comments may be empty.
        if (StringUtils.isNullOrEmpty(email)) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.msg_email_req);
            return;
        }
        // The sending message is shown before the task starts, and the outcome comes back through
        // onTaskFinished.
        showMessageDialog(R.string.message_sending_email);
        getTaskManager().startTask(OrderManager.sendEmailTask(orderId, email, comments), 1);
    }

    private void openPeoplePicker() {
        Intent intent = new Intent(getActivity(), PeopleActivity.class);
        // The picked address comes back in onActivityResult under the people-email extra.
        startActivityForResult(intent, 0);
    }
}
