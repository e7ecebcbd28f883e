package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A titled list of options. With a checked index of 0 or more the list is single-choice with that
 * option marked; with a negative index it is a plain list. Tapping an option dismisses the dialog
 * and reports the option's index together with the dialog's tag.
 */
public class OptionListDialog extends ListenerDialogFragment implements DialogInterface.OnClickListener {

    public interface Listener {
        void onOptionSelected(String tag, int index);
    }

    private int titleResId;
    private ArrayList<String> options;
    private int optionsResId;
    private int checkedIndex;
    private String tag;
    private Listener listener;

    public static OptionListDialog show(FragmentManager fm, @StringRes int titleResId, List<String> options,
                                        int checkedIndex, String tag, Listener listener) {
        // A copy, so later changes to the caller's list do not change what the indexes refer to.
        return show(fm, titleResId, new ArrayList<>(options), 0, checkedIndex, tag, listener);
    }

    /**
     * The options are the entries of a string array resource.
     */
    public static OptionListDialog show(FragmentManager fm, @StringRes int titleResId, @ArrayRes int optionsResId,
                                        int checkedIndex, String tag, Listener listener) {
        return show(fm, titleResId, null, optionsResId, checkedIndex, tag, listener);
    }

    private static OptionListDialog show(FragmentManager fm, int titleResId, ArrayList<String> options, int optionsResId,
                                         int checkedIndex, String tag, Listener listener) {
        OptionListDialog dialog = new OptionListDialog();
        dialog.titleResId = titleResId;
        dialog.options = options;
        dialog.optionsResId = optionsResId;
        dialog.checkedIndex = checkedIndex;
        dialog.tag = tag;
        dialog.setListener(listener);
        dialog.show(fm, tag);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            titleResId = savedInstanceState.getInt("OptionListDialog_title");
            options = savedInstanceState.getStringArrayList("OptionListDialog_options");
            checkedIndex = savedInstanceState.getInt("OptionListDialog_checked");
            tag = savedInstanceState.getString("OptionListDialog_tag");
        }

        if (options == null) {
            options = new ArrayList<>(Arrays.asList(getResources().getStringArray(optionsResId)));
        }
        String[] items = options.toArray(new String[options.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(titleResId);
        if (checkedIndex >= 0) {
            builder.setSingleChoiceItems(items, checkedIndex, this);
        } else {
            builder.setItems(items, this);
        }
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listener = getListener(Listener.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("OptionListDialog_title", titleResId);
        // The resolved entries are kept, so the resource is read only once.
        outState.putStringArrayList("OptionListDialog_options", options);
        outState.putInt("OptionListDialog_checked", checkedIndex);
        outState.putString("OptionListDialog_tag", tag);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (listener != null && which >= 0 && which < options.size()) {
            listener.onOptionSelected(tag, which);
        }
    }
}
