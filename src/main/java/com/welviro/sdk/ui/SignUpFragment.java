/*
 * Shows the access request form with the session's colors and logo, validates it on click, and
 * posts it to /requestAccess through the task manager under id 1. The result comes back in
 * onTaskFinished; success shows a dialog tagged signup_success, and answering it closes the
 * sign-up screen through the login activity, while failures leave the form open.
 */
package com.welviro.sdk.ui;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.welviro.sdk.AppResources.Ids;
import com.welviro.sdk.AppResources.Layouts;
import com.welviro.sdk.AppResources.Strings;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.dialogs.OptionDialog.ButtonType;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;

public class SignUpFragment extends LoginBaseFragment
        implements View.OnClickListener, TaskManager.TaskManagerCallbacks, OptionDialog.OptionSelectedListener {
    private EditText nameInput;
    private EditText companyInput;
    private EditText emailInput;
    private EditText phoneInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragment_signup, container, false);
        NovoSessionOptions options = getSessionOptions();
        setViewBackground(root, options.getSignupPageColor());
        // Add logo to image view
        int logoResId = options.getLogoResourceId();
        ImageView logoView = (ImageView)root.findViewById(Ids.logo_view);
        // A logo id of 0 means none, so the layout's image is kept.
        if(logoResId != 0) {
            logoView.setImageResource(logoResId);
        }
        // Configure the widgets
        nameInput = (EditText)root.findViewById(Ids.name_input);
        companyInput = (EditText)root.findViewById(Ids.company_input);
        emailInput = (EditText)root.findViewById(Ids.email_input);
        phoneInput = (EditText)root.findViewById(Ids.phone_input);
        // Formats the phone number as it is typed.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        setupButton(root, Ids.request_button, options.getSignupButtonColor(), 0, this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered each time the activity is created, so results that finished while the
        // fragment was recreated reach this instance.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onClick(View view) {
        String domain = getSessionOptions().getDomain();
        // A null domain reports failure through the login activity and sends nothing.
        if(domain == null) {
            if(loginActivity != null) {
                loginActivity.showSignUpFailure();
            }
            return;
        }

        SignupRequest request = new SignupRequest();
        // The app id is the login activity's task manager tag, or null when no login activity is
        // linked.
        request.appId = loginActivity != null ? loginActivity.getTaskManagerTag() : null;
        request.domain = domain;
        request.name = nameInput.getText().toString();
        request.company = companyInput.getText().toString();
        request.email = emailInput.getText().toString();
        request.phone = phoneInput.getText().toString();
        request.bundleId = getActivity().getPackageName();

        // Checks run in order (name, company, email, then phone) and stop at the first failure,
        // focusing the field at fault.
        if(StringUtils.isNullOrEmpty(request.name)) {
            showMessageDialog(Strings.msg_name_reqd, null);
            nameInput.requestFocus();
            return;
        }

        if(StringUtils.isNullOrEmpty(request.company)) {
            showMessageDialog(Strings.msg_company_reqd, null);
            companyInput.requestFocus();
            return;
        }

        if(StringUtils.isNullOrEmpty(request.email)) {
            showMessageDialog(Strings.msg_email_reqd, null);
            emailInput.requestFocus();
            return;
        }

        // A phone number is required only when the session asks for additional sign-up data, yet
        // any phone entered must match Patterns.PHONE, e.g. an optional field left empty passes
        // while "abc" is rejected.
        if(getSessionOptions().isSignUpAddlRequired() && StringUtils.isNullOrEmpty(request.phone)) {
            showMessageDialog(Strings.msg_phone_reqd, null);
            phoneInput.requestFocus();
            return;
        }

        if(!StringUtils.isNullOrEmpty(request.phone) && !Patterns.PHONE.matcher(request.phone).matches()) {
            showMessageDialog(Strings.msg_phone_invalid, null);
            phoneInput.requestFocus();
            return;
        }

        UIUtils.hideKeyboard(this);
        showSendingMessage();
        ObjectRequest req = ObjectRequest.POST("/requestAccess", Void.class).setRequestObject(request);
        NovoRestTask<Void> task = new NovoRestTask<Void>(new PlatformCall(req));
        // Id 1 is the only id onTaskFinished handles here.
        getTaskManager().startTask(task, 1);
    }

    /**
     * Every form message gets this fragment as option listener; the tag tells onOptionSelected
     * which dialog was answered.
     */
    private void showMessageDialog(int messageId, String tag) {
        OptionDialog.showOptionDialog(
                getFragmentManager(), -1, messageId, ButtonType.OK, ButtonType.NO_OPTION, tag)
            .setOnOptionSelectedListener(this);
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String tag, ButtonType which) {
        // Only the success dialog closes sign-up; answers to other dialogs cause no action here.
        if("signup_success".equals(tag) && loginActivity != null) {
            loginActivity.closeSignUp();
        }
    }

    private void showSendingMessage() {
        // Uses the inherited one-argument showMessageDialog, so no option listener or tag is set
        // for this dialog.
        showMessageDialog(Strings.msg_sending_request);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        if(taskId == 1) {
            handleSignupResult(result);
        }
    }

    public void handleSignupResult(NovoTaskResult result) {
        showLoadingDialog();
        // Success shows a dialog tagged signup_success, whose answer closes sign-up in
        // onOptionSelected; failure shows an untagged message and keeps the form.
        if(result.succeeded()) {
            showMessageDialog(Strings.msg_signup_success, "signup_success");
        }
        else {
            showMessageDialog(Strings.msg_signup_fail, null);
        }
    }

    @JsonModel
    public static class SignupRequest {
        public String appId;
        public String domain;
        public String name;
        public String company;
        public String email;
        public String phone;
        public String bundleId;
    }
}
