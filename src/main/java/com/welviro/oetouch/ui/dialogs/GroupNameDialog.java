/*
 * Shows an alert dialog with one text field for a group name and reports the trimmed text to a
 * listener on confirm. show puts the title, input type, starting name and tag into fields of a new
 * instance. onSaveInstanceState writes these to the bundle and onCreateDialog reads them back, so
 * they survive recreation. The listener is looked up through getListener in onActivityCreated, and
 * both the OK button and the keyboard's done action go through notifyConfirmed.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * Asks for a product group name. OK (or the keyboard's done key) reports the trimmed name with
 * the dialog's tag; Cancel reports nothing. The extras are saved with the dialog.
 */
public class GroupNameDialog extends ListenerDialogFragment {

    /**
     * For SINGLE_LINE, onCreateDialog makes the field one line of word-capitalised text with a
     * done key. The value is saved by its enum name and read back with valueOf.
     */
    public enum GroupNameInputType {
        SINGLE_LINE
    }

    public interface GroupNameListener {
        void onInputConfirmed(GroupNameDialog dialog, String tag, String groupName);
    }

    @UIOutlet(R.id.group_name_input)
    private EditText nameInput;

    private int titleResId;
    private GroupNameInputType inputType;
    private String name;
    private String tag;
    /**
     * Null until getExtras is first called; from then on it is saved and restored with the dialog.
     */
    private Bundle extras;
    /**
     * Filled in onActivityCreated by getListener; while it is null, confirming reports nothing.
     */
    private GroupNameListener listener;

    public static GroupNameDialog show(FragmentManager fm, @StringRes int titleResId, GroupNameInputType inputType,
                                       String name, String tag, GroupNameListener listener) {
        GroupNameDialog dialog = new GroupNameDialog();
        dialog.titleResId = titleResId;
        dialog.inputType = inputType;
        dialog.name = name;
        dialog.tag = tag;
        dialog.setListener(listener);
        // The tag serves both as the fragment tag and as the value handed back to the listener.
        dialog.show(fm, tag);
        return dialog;
    }

    /**
     * Created on first use. Values put here come back with the dialog in onInputConfirmed, also
     * after the dialog was recreated.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog is a new instance with empty fields; they come back from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            titleResId = savedInstanceState.getInt("GroupNameDialog_title");
            inputType = GroupNameInputType.valueOf(savedInstanceState.getString("GroupNameDialog_type"));
            name = savedInstanceState.getString("GroupNameDialog_name");
            tag = savedInstanceState.getString("GroupNameDialog_tag");
            extras = savedInstanceState.getBundle("GroupNameDialog_extras");
        }

        FragmentActivity activity = getActivity();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_group_name, null);
        // The outlets must be connected before nameInput is used below.
        UIUtils.connectUIOutlets(dialogView, this);

        if (inputType == GroupNameInputType.SINGLE_LINE) {
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            nameInput.setSingleLine(true);
            nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        nameInput.setText(name);
        // Puts the cursor after the prefilled name, so typing appends to it.
        nameInput.setSelection(nameInput.length());

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        notifyConfirmed();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The done key bypasses the OK button, so this listener dismisses the dialog itself after
        // reporting.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    notifyConfirmed();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listener = getListener(GroupNameListener.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("GroupNameDialog_title", titleResId);
        outState.putString("GroupNameDialog_type", inputType.toString());
        // While the view exists, the typed text is saved instead of the starting name, so edits
        // survive recreation.
        outState.putString("GroupNameDialog_name", (nameInput != null) ? UIUtils.getText(nameInput) : name);
        outState.putString("GroupNameDialog_tag", tag);
        if (extras != null) {
            outState.putBundle("GroupNameDialog_extras", extras);
        }
    }

    private void notifyConfirmed() {
        if (listener != null) {
            String text = UIUtils.getText(nameInput);
            // Null or empty text is passed as is; otherwise spaces at both ends are removed, e.g.
            // "  Fans " becomes "Fans".
            listener.onInputConfirmed(this, tag, StringUtils.isNullOrEmpty(text) ? text : text.trim());
        }
    }
}
