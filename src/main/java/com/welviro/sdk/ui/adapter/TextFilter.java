package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.sdk.util.UIUtils;

/**
 * A text filter that watches an EditText and filters items by its current text
 */
public abstract class TextFilter<T> extends Filter<T>
    implements TextWatcher, TextView.OnEditorActionListener {

    private EditText editText;
    private boolean liveUpdate;
    private boolean upperCase;
    private boolean clearFocusOnDone;

    // current query value
    private String query;

    /**
     * Creates a text filter for the given edit text
     * @param editText the edit text to listen to
     */
    public TextFilter(EditText editText) {
        this.editText = editText;
        this.editText.addTextChangedListener(this);
        // This replaces any editor action listener already on the edit text, while the text
        // watcher is added alongside others.
        this.editText.setOnEditorActionListener(this);
        // defaults
        liveUpdate = true;
        upperCase = true;
        clearFocusOnDone = true;

        // No listener is set yet, so this only fills the initial query; no adapter is notified.
        updateQuery();
    }

    /**
     * Abstract query to implement
     * @param query the query
     * @param item the item
     * @return true for a match, false otherwise
     */
    protected abstract boolean matchesQuery(String query, T item);

    /**
     * A null query, from an empty field, matches everything. By default the query is upper-cased,
     * so matchesQuery should compare against upper-cased item text.
     */
    @Override
    public boolean matches(T item) {
        return (query == null || matchesQuery(query, item));
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (!liveUpdate) {
            // non-live update - update on action click
            updateQuery();
        }

        if (clearFocusOnDone) {
            // clear focus and close the keyboard
            Context context = editText.getContext();
            if (context != null) {
                UIUtils.clearFocus(editText, context);
            }
        }

        // The action is always consumed, so the default IME handling for the action does not run.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (liveUpdate) {
            updateQuery();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Empty text becomes null rather than "", which means no filtering. Upper-casing uses the
     * default locale.
     */
    private void updateQuery() {
        Editable input = editText.getText();
        query = null;
        if (input != null && input.length() > 0) {
            if (upperCase) {
                query = input.toString().toUpperCase();
            } else {
                query = input.toString();
            }
        }

        // raise event
        notifyChanged();
    }
}
