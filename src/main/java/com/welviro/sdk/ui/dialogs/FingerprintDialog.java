/*
 * Shows a fingerprint prompt in a dialog and reports only a successful scan to a SuccessListener.
 * The sensor session from FingerprintHelper.authenticate opens in onStart and is cancelled in
 * onStop or on either button press, so it runs only while the dialog is visible. The returned
 * handle is the state that startListening and stopListening share. Failed or partial scans only
 * update the status text. The listener is kept through the base class's tag so it can be found
 * again after recreation, and is looked up in onActivityCreated.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welviro.sdk.AppResources;
import com.welviro.sdk.security.FingerprintHelper;

public class FingerprintDialog extends ListenerDialogFragment implements DialogInterface.OnClickListener, FingerprintHelper.AuthListener {
    private TextView statusView;
    private FingerprintHelper.FingerprintCallback fingerprintHandle;
    private FingerprintDialog.SuccessListener callback;

    /**
     * setListener runs before show, so the listener must be the host Activity or a Fragment added
     * with a tag, or an IllegalArgumentException is thrown. A null listener is ignored and nothing
     * is notified.
     */
    public static void showFingerprintDialog(FragmentManager fragmentManager, FingerprintDialog.SuccessListener successListener) {
        FingerprintDialog dialog = new FingerprintDialog();
        dialog.setListener(successListener);
        dialog.show(fragmentManager, "TAG_FINGERPRINT");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(this.getContext()).inflate(AppResources.Layouts.dialog_fingerprint, null, false);
        statusView = (TextView)dialogView.findViewById(AppResources.Ids.status_view);

        return new AlertDialog.Builder(this.getActivity())
                .setView(dialogView)
                .setPositiveButton(AppResources.Strings.cancel, this)
                .setNegativeButton(AppResources.Strings.fingerprint_use_pwd, this)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // super must run first because it restores the listener tag from saved state, and
        // getListener reads that tag. The result is null when no matching listener is found, so
        // success then only dismisses.
        callback = this.getListener(FingerprintDialog.SuccessListener.class);
    }

    @Override
    public void onStart() {
        super.onStart();

        startListening();
    }

    @Override
    public void onStop() {
        super.onStop();

        stopListening();
    }

    /**
     * Neither button calls the success listener. The AlertDialog closes itself after its button
     * handler returns.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stop listening no matter which button was pressed.
        stopListening();
    }

    @Override
    public void onResult(boolean success, CharSequence helpMessage) {
        if (success) {
            // Clearing the handle before dismiss means that when the dismissed dialog stops,
            // stopListening skips cancelling a session that has already finished.
            fingerprintHandle = null;

            if (callback != null) {
                callback.onSuccess();
            }

            this.dismiss();
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(helpMessage);
        }
    }

    @Override
    public void onFailure() {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(AppResources.Strings.fingerprint_invalid);
    }

    @Override
    public void onHelp(CharSequence helpMessage) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(helpMessage);
    }

    private void startListening() {
        fingerprintHandle = FingerprintHelper.authenticate(this.getContext(), this);
    }

    /**
     * Nulling the handle after cancel means repeated calls from onClick and onStop cancel each
     * session at most once.
     */
    private void stopListening() {
        if (fingerprintHandle != null) {
            fingerprintHandle.cancel();
            fingerprintHandle = null;
        }
    }

    public interface SuccessListener {
        void onSuccess();
    }
}
