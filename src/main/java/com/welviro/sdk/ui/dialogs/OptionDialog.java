/*
 * Builds alert dialogs with a title, a message and up to two buttons, each tied to a ButtonType
 * that is passed back to an OptionSelectedListener when pressed. Every static show method funnels
 * into createAndShow, which fills the fields and shows the fragment under the caller's tag.
 * onCreateDialog turns those fields into an AlertDialog and fills in default button labels from
 * the ButtonType. saveState and restoreState carry the same fields, plus any extra data, across
 * recreation. The listener is not held directly but is resolved by the base class from its saved
 * tag in onActivityCreated.
 */
package com.welviro.sdk.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.AppResources;
import com.welviro.sdk.rest.ResourceError;

public class OptionDialog extends ListenerDialogFragment {

    /**
     * Marks a title, message or button-label resource that is absent or not yet chosen.
     * onCreateDialog then skips that part or falls back to the ButtonType's default label.
     */
    public static final int NO_TEXT = -1;

    private int titleId;
    private int messageId;
    /**
     * Literal message text, shown only when messageId is NO_TEXT.
     */
    private CharSequence message;
    private ButtonType positiveButton;
    private int positiveTextId;
    private ButtonType negativeButton;
    private int negativeTextId;
    /**
     * Used as the fragment tag passed to show, and handed back to the listener together with the
     * chosen option.
     */
    private String tag;
    private Bundle extraData;
    /**
     * Resolved in onActivityCreated. While it is null, button presses are ignored.
     */
    private OptionSelectedListener listener;

    public enum ButtonType {
        OK,
        CONTINUE,
        CANCEL,
        DISCARD_CHANGES,
        KEEP_EDITING,
        YES,
        NO,
        /**
         * Has no default label, so unless a label id is given its button is left out.
         */
        NO_OPTION
    }

    public interface OptionSelectedListener {
        void onOptionSelected(OptionDialog optionDialog, String tag, ButtonType option);
    }

    public static OptionDialog showErrorMessage(FragmentManager fragmentManager, int titleId, ResourceError error) {
        // When the error or its message is null, the message id falls back to the generic
        // unknown-error string. Otherwise the id is NO_TEXT and the error's own text is shown. For
        // example, a null error gives messageId msg_unknown_error and message null. The NO_OPTION
        // negative side adds no second button, leaving only OK.
        String message = (error != null) ? error.getErrorMessage() : null;
        return OptionDialog.createAndShow(
                fragmentManager,
                titleId,
                message == null ? AppResources.Strings.msg_unknown_error : NO_TEXT,
                message,
                ButtonType.OK,
                NO_TEXT,
                ButtonType.NO_OPTION,
                NO_TEXT,
                "OptionDialog_err_msg");
    }

    /**
     * Uses the same fallback as the ResourceError overload, based on the Throwable's message.
     */
    public static OptionDialog showErrorMessage(FragmentManager fragmentManager, int titleId, Throwable error) {
        String message = (error != null) ? error.getMessage() : null;
        return OptionDialog.createAndShow(
                fragmentManager,
                titleId,
                message == null ? AppResources.Strings.msg_unknown_error : NO_TEXT,
                message,
                ButtonType.OK,
                NO_TEXT,
                ButtonType.NO_OPTION,
                NO_TEXT,
                "OptionDialog_err_msg");
    }

    public static OptionDialog showErrorMessage(FragmentManager fragmentManager, int titleId, int messageId) {
        return OptionDialog.createAndShow(fragmentManager, titleId, messageId, null, ButtonType.OK, NO_TEXT, ButtonType.NO_OPTION, NO_TEXT, "OptionDialog_err_msg");
    }

    public static OptionDialog showErrorMessage(FragmentManager fragmentManager, int titleId, CharSequence message) {
        return OptionDialog.createAndShow(fragmentManager, titleId, NO_TEXT, message, ButtonType.OK, NO_TEXT, ButtonType.NO_OPTION, NO_TEXT, "OptionDialog_err_msg");
    }

    public static OptionDialog showConfirmDialog(FragmentManager fragmentManager, int titleId, int messageId, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, messageId, null, ButtonType.YES, NO_TEXT, ButtonType.NO, NO_TEXT, tag);
    }

    public static OptionDialog showConfirmDialog(FragmentManager fragmentManager, int titleId, CharSequence message, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, NO_TEXT, message, ButtonType.YES, NO_TEXT, ButtonType.NO, NO_TEXT, tag);
    }

    public static OptionDialog showContinueDialog(FragmentManager fragmentManager, int titleId, int messageId, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, messageId, null, ButtonType.CONTINUE, NO_TEXT, ButtonType.CANCEL, NO_TEXT, tag);
    }

    public static OptionDialog showContinueDialog(FragmentManager fragmentManager, int titleId, CharSequence message, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, NO_TEXT, message, ButtonType.CONTINUE, NO_TEXT, ButtonType.CANCEL, NO_TEXT, tag);
    }

    /**
     * Passes NO_TEXT as the title so none is set. KEEP_EDITING becomes the positive button and
     * DISCARD_CHANGES the negative one.
     */
    public static OptionDialog showConfirmDiscardChangesDialog(FragmentManager fragmentManager, String tag) {
        return OptionDialog.showOptionDialog(fragmentManager, NO_TEXT, AppResources.Strings.msg_discard_changes, ButtonType.KEEP_EDITING, ButtonType.DISCARD_CHANGES, tag);
    }

    public static OptionDialog showOptionDialog(FragmentManager fragmentManager, int titleId, int messageId, ButtonType positiveOption, ButtonType negativeOption, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, messageId, null, positiveOption, NO_TEXT, negativeOption, NO_TEXT, tag);
    }

    public static OptionDialog showOptionDialog(FragmentManager fragmentManager, int titleId, CharSequence message, ButtonType positiveOption, ButtonType negativeOption, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, NO_TEXT, message, positiveOption, NO_TEXT, negativeOption, NO_TEXT, tag);
    }

    public static OptionDialog showOptionDialog(FragmentManager fragmentManager, int titleId, int messageId, ButtonType positiveOption, int positiveTextId, ButtonType negativeOption, int negativeTextId, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, messageId, null, positiveOption, positiveTextId, negativeOption, negativeTextId, tag);
    }

    public static OptionDialog showOptionDialog(FragmentManager fragmentManager, int titleId, CharSequence message, ButtonType positiveOption, int positiveTextId, ButtonType negativeOption, int negativeTextId, String tag) {
        return OptionDialog.createAndShow(fragmentManager, titleId, NO_TEXT, message, positiveOption, positiveTextId, negativeOption, negativeTextId, tag);
    }

    /**
     * The fields are written straight into the new instance before show, so they reach
     * onCreateDialog only for this instance. After recreation they come from the bundle written by
     * saveState instead.
     */
    private static OptionDialog createAndShow(FragmentManager fragmentManager, int titleId, int messageId, CharSequence message, ButtonType positiveOption, int positiveTextId, ButtonType negativeOption, int negativeTextId, String tag) {
        OptionDialog optionDialog = new OptionDialog();
        optionDialog.titleId = titleId;
        optionDialog.messageId = messageId;
        optionDialog.message = message;
        optionDialog.positiveButton = positiveOption;
        optionDialog.positiveTextId = positiveTextId;
        optionDialog.negativeButton = negativeOption;
        optionDialog.negativeTextId = negativeTextId;
        optionDialog.tag = tag;

        optionDialog.show(fragmentManager, tag);
        return optionDialog;
    }

    /**
     * Delegates to setListener, so the listener must be the host Activity or a tagged Fragment. It
     * is looked up only in onActivityCreated, so setting it after that has run takes effect only
     * once the dialog is recreated.
     */
    public void setOnOptionSelectedListener(OptionSelectedListener listener) {
        this.setListener(listener);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restoring first means a recreated dialog, whose fields start empty, is built from the
        // saved configuration.
        this.restoreState(savedInstanceState);

        FragmentActivity context = this.getActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        if (titleId != -1) {
            alertBuilder.setTitle(titleId);
        }

        // A resource id wins over literal text when both are set.
        if (messageId != -1) {
            alertBuilder.setMessage(this.messageId);
        } else if (message != null) {
            alertBuilder.setMessage(this.message);
        }

        ButtonClickListener buttonClickListener = new ButtonClickListener();

        // The resolved label is written back to the field, so saveState stores the concrete id and
        // a restored dialog skips the lookup. With YES and NO_TEXT, positiveTextId becomes the yes
        // string id.
        if (positiveTextId == NO_TEXT) {
            positiveTextId = this.getOptionTextId(positiveButton);
        }

        if (positiveTextId != NO_TEXT) {
            alertBuilder.setPositiveButton(positiveTextId, buttonClickListener);
        }

        if (negativeTextId == NO_TEXT) {
            negativeTextId = this.getOptionTextId(negativeButton);
        }

        if (negativeTextId != NO_TEXT) {
            alertBuilder.setNegativeButton(negativeTextId, buttonClickListener);
        }

        return alertBuilder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first to restore the listener tag that getListener reads.
        super.onActivityCreated(savedInstanceState);
        this.listener = this.getListener(OptionSelectedListener.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.saveState(outState);
    }

    /**
     * Created on first request so callers can attach values. It is saved with the instance state
     * only once it exists.
     */
    public Bundle getExtraData() {
        if (extraData == null) {
            extraData = new Bundle();
        }
        return extraData;
    }

    /**
     * Maps each ButtonType that has a label to its string id. NO_OPTION has none and returns
     * NO_TEXT, which leaves that button off.
     */
    private int getOptionTextId(ButtonType buttonType) {
        switch (buttonType) {
            case CANCEL:
                return AppResources.Strings.cancel;
            case CONTINUE:
                return AppResources.Strings.proceed;
            case NO:
                return AppResources.Strings.no;
            case YES:
                return AppResources.Strings.yes;
            case OK:
                return AppResources.Strings.ok;
            case DISCARD_CHANGES:
                return AppResources.Strings.discard;
            case KEEP_EDITING:
                return AppResources.Strings.keep_editing;
        }

        return NO_TEXT;
    }

    private void restoreState(Bundle savedInstance) {
        if (savedInstance == null) {
            return;
        }

        // A missing label key defaults to NO_TEXT so the label falls back to the ButtonType again.
        // Button types are rebuilt from the enum names that saveState writes.
        tag = savedInstance.getString("OptionDialog_tag");
        titleId = savedInstance.getInt("OptionDialog_tid");
        messageId = savedInstance.getInt("OptionDialog_mid");
        message = savedInstance.getCharSequence("OptionDialog_mtxt");
        positiveButton = ButtonType.valueOf(savedInstance.getString("OptionDialog_popt"));
        positiveTextId = savedInstance.getInt("OptionDialog_ptxt", NO_TEXT);
        negativeButton = ButtonType.valueOf(savedInstance.getString("OptionDialog_nopt"));
        negativeTextId = savedInstance.getInt("OptionDialog_ntxt", NO_TEXT);
        extraData = savedInstance.getBundle("OptionDialog_extra");
    }

    private void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        if (tag != null) {
            outState.putString("OptionDialog_tag", tag);
        }

        outState.putInt("OptionDialog_tid", titleId);
        outState.putInt("OptionDialog_mid", messageId);

        if (message != null) {
            outState.putCharSequence("OptionDialog_mtxt", message);
        }

        // Enum values are stored by name, and restoreState reads them back with valueOf.
        outState.putString("OptionDialog_popt", positiveButton.toString());
        outState.putInt("OptionDialog_ptxt", positiveTextId);
        outState.putString("OptionDialog_nopt", negativeButton.toString());
        outState.putInt("OptionDialog_ntxt", negativeTextId);

        if (extraData != null) {
            outState.putBundle("OptionDialog_extra", extraData);
        }
    }

    private class ButtonClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (listener != null) {
                // Any button other than the positive one reports the negative ButtonType.
                ButtonType option = (i == Dialog.BUTTON_POSITIVE) ? positiveButton : negativeButton;
                listener.onOptionSelected(OptionDialog.this, tag, option);
            }
        }
    }
}
