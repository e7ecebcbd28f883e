package com.welviro.oetouch.util;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.UserSessionManager;

import java.util.Arrays;

/**
 * Soft keyboard helpers for the app's text inputs.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Focuses the input and opens the keyboard for it once the view is attached.
     */
    public static void showKeyboard(Context context, final EditText input) {
        if (context == null || input == null) return;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.requestFocus();
        input.post(new Runnable() {
            @Override
            public void run() {
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Closes the keyboard and keeps it from opening by itself when the activity starts.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) return;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the keyboard from taking the whole screen in landscape, and for salespeople who chose
     * all-caps text in the settings, turns typed letters into capitals.
     */
    public static void setupKeyboard(Context context, EditText... inputs) {
        boolean allCaps = context != null && !UserSessionManager.isCustomerLogin()
                && OrderSettings.getSalespersonSettings(context).isAllCapsText();
        for (EditText input : inputs) {
            if (input == null) continue;
            input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (allCaps) {
                InputFilter[] filters = input.getFilters();
                InputFilter[] withCaps = Arrays.copyOf(filters, filters.length + 1);
                withCaps[filters.length] = new InputFilter.AllCaps();
                input.setFilters(withCaps);
            }
        }
    }
}
