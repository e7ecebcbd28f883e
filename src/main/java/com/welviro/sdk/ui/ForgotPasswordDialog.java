/*
 * Shows an alert dialog with one text field for the user's email, raises the soft keyboard once
 * the dialog is on screen, and on OK hands any non-empty text to an EmailListener. onCreateDialog
 * builds the view and keeps the input field that onShow and onClick later read. The listener given
 * to setListener is resolved in onActivityCreated through the base class's getListener.
 */
package com.welviro.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welviro.sdk.AppResources;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.StringUtils;

/**
 * Input dialog for entering forgot password username
 */
public class ForgotPasswordDialog extends ListenerDialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {

    /**
     * Filled in onActivityCreated; if getListener returns null, the OK button delivers nothing.
     */
    private EmailListener listener;

    /**
     * Interface to implement to receive username entered by the user
     */
    public interface EmailListener {
        void onEmailEntered(String email);
    }

    private EditText emailInput;

    /**
     * Set the listener to be notified of username input
     * @param listener the listener
     */
    public void setListener(EmailListener listener) {
        // The cast selects the base class overload; without it this method would call itself.
        setListener((Object) listener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        // use a builder to inflate a view, show it in an alert dialog and get the input view
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(AppResources.Layouts.dialog_forgot_password, null);
        // Kept in a field because onShow and onClick need it after the dialog is built.
        emailInput = (EditText) layout.findViewById(AppResources.Ids.email_input);

        // This fragment handles both buttons, and AlertDialog dismisses itself after either click.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setTitle(AppResources.Strings.title_forgot_pwd_dialog)
                .setPositiveButton(AppResources.Strings.ok, this)
                .setNegativeButton(AppResources.Strings.cancel, this)
                .create();

        // The keyboard can only be requested once the dialog window is showing, so onShow does it.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = getListener(EmailListener.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is hidden before the dialog goes away so it does not stay open over the
            // activity.
            imm.hideSoftInputFromWindow(emailInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // Stays null for Cancel, so the check below skips the listener.
        String email = null;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // ok
            email = emailInput.getText().toString();
        }

        // Blank input is dropped as well: OK with an empty field closes the dialog without calling
        // the listener.
        if (!StringUtils.isNullOrEmpty(email) && listener != null) {
            listener.onEmailEntered(email);
        }
    }
}
