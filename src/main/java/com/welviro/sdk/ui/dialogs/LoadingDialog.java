/*
 * Shows, updates and dismisses one non-cancellable progress dialog kept under a fixed fragment
 * tag. The static entry points never touch fragments directly. Each posts a LoadingTask to a
 * main-thread Handler, and the task flushes pending fragment transactions, looks up any dialog
 * under that tag, then acts on it. Tasks run in posting order and each flush makes an earlier show
 * visible, so a second message request updates the dialog already on screen instead of adding
 * another. The message resource id is saved with the instance state so a recreated dialog shows
 * the same text.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class LoadingDialog extends DialogFragment {

    /**
     * Created lazily on first use and shared by all calls. It is bound to the main looper, so
     * every task runs on the UI thread.
     */
    private static Handler mainHandler;
    private int messageId;
    private ProgressDialog progressDialog;

    public static void showLoadingWithMessageId(FragmentManager fragmentManager, int messageId) {
        LoadingDialog.enqueue(new MessageUpdateTask(fragmentManager, messageId));
    }

    public static void showLoading(FragmentManager fragmentManager) {
        // Posts a task that dismisses the dialog under the shared tag if one exists and does
        // nothing otherwise.
        LoadingDialog.enqueue(new DismissTask(fragmentManager));
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.messageId = savedInstanceState.getInt("message_id");
        }

        // Turning off cancelling here and passing false to ProgressDialog.show keep back presses
        // and outside touches from closing the dialog, so it stays until a DismissTask removes it.
        this.setCancelable(false);
        Activity activity = this.getActivity();
        progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(this.messageId), true, false);
        return progressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("message_id", this.messageId);
    }

    private static void enqueue(LoadingTask task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(task);
    }

    private static class MessageUpdateTask extends LoadingTask {
        private int messageId;

        public MessageUpdateTask(FragmentManager fragmentManager, int messageId) {
            super(fragmentManager);
            this.messageId = messageId;
        }

        @Override
        protected void onLoaded(LoadingDialog loadingDialog) {
            if (loadingDialog != null) {
                // Storing the new id keeps onSaveInstanceState in step with the text now shown.
                loadingDialog.messageId = this.messageId;
                CharSequence message = loadingDialog.getResources().getText(this.messageId);
                loadingDialog.progressDialog.setMessage(message);
            } else {
                loadingDialog = new LoadingDialog();
                loadingDialog.messageId = messageId;
                loadingDialog.show(fragmentManager, "LoadingDialog_Fragment");
            }
        }
    }

    private static class DismissTask extends LoadingTask {
        public DismissTask(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        protected void onLoaded(LoadingDialog loadingDialog) {
            if (loadingDialog != null) {
                // Allowing state loss lets the dismiss go through even after the host has saved
                // its state.
                loadingDialog.dismissAllowingStateLoss();
            }
        }
    }

    private static abstract class LoadingTask implements Runnable {
        protected FragmentManager fragmentManager;

        public LoadingTask(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void run() {
            if (fragmentManager == null) {
                return;
            }

            try{
                // show commits its transaction asynchronously, so flushing here makes a dialog
                // added by an earlier task findable by tag. Any exception from the flush is
                // ignored so the lookup still runs.
                fragmentManager.executePendingTransactions();
            } catch (Exception ex) {}

            LoadingDialog loadingDialog = (LoadingDialog)fragmentManager.findFragmentByTag("LoadingDialog_Fragment");
            this.onLoaded(loadingDialog);
        }

        protected abstract void onLoaded(LoadingDialog loadingDialog);

    }
}
