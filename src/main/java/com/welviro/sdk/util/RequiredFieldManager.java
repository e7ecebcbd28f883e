/*
 * Tracks a set of required EditText fields, marks each empty one with an error message, and tells
 * listeners whenever the form switches between having and not having empty fields. Fields and
 * listeners are held by weak reference and pruned once collected. Each add, each text change in a
 * watched field and each query runs validateFields. That method rewrites the errors, recomputes
 * hasEmptyFields and notifies listeners only when that flag flips.
 */
package com.welviro.sdk.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequiredFieldManager
{
    private final Context context;
    /**
     * A format string resource; the field's friendly name is passed as its single argument when
     * each error message is built.
     */
    private final int messageResId;
    /**
     * Insertion-ordered, so getFirstEmptyField returns the earliest added empty field. Keys are
     * WeakReference objects, which compare by identity, so adding the same EditText twice makes
     * two entries and two watchers.
     */
    private final Map<WeakReference<EditText>, String> fieldMessages;
    private final List<WeakReference<OnRequiredFieldStatusChangedListener>> listeners;
    /**
     * Holds the last result of validateFields; it starts false and changes only inside that
     * method.
     */
    private boolean hasEmptyFields;

    public RequiredFieldManager (Context context, int messageResId)
    {
        this.context = context;
        this.messageResId = messageResId;
        this.fieldMessages = new LinkedHashMap<WeakReference<EditText>, String>();
        this.listeners = new ArrayList<WeakReference<OnRequiredFieldStatusChangedListener>>();
        this.hasEmptyFields = false;
    }

    public void add (EditText editText, String fieldFriendlyName)
    {
        if (editText == null)
        {
            return;
        }
        // Validates at once, so an empty field shows its error, and listeners hear of any change,
        // as soon as the field is added.
        WeakReference<EditText> editTextRef = watchField(editText);
        fieldMessages.put(editTextRef, fieldFriendlyName);
        validateFields();
    }

    public void add (EditText editText, int resIdFieldFriendlyName)
    {
        String fieldFriendlyName = context.getResources().getString(resIdFieldFriendlyName);
        add(editText, fieldFriendlyName);
    }

    public void addListener (OnRequiredFieldStatusChangedListener listener)
    {
        if (listener == null)
        {
            return;
        }
        // Only a weak reference is kept, so the caller must hold the listener itself; once the
        // listener is collected it receives no more updates.
        WeakReference<OnRequiredFieldStatusChangedListener> listenerRef = new WeakReference<OnRequiredFieldStatusChangedListener>(listener);
        listeners.add(listenerRef);
        // The new listener is told the current state immediately, because later calls come only
        // when the state flips.
        listener.onRequiredFieldStatusChanged(hasEmptyFields);
    }

    public boolean areEmptyFields ()
    {
        validateFields();
        return hasEmptyFields;
    }

    public EditText getFirstEmptyField ()
    {
        // Validates first, so this also refreshes errors and may notify listeners. Returns null
        // when every field has text.
        List<EditText> emptyFieldRefs = validateFields();
        return (emptyFieldRefs.size() > 0) ? emptyFieldRefs.get(0) : null;
    }

    private WeakReference<EditText> watchField (EditText editText)
    {
        editText.addTextChangedListener(new FieldTextWatcher());
        return new WeakReference<EditText>(editText);
    }

    /**
     * Returns the live empty fields in insertion order. Example: with field A empty and field B
     * holding "x", the result is [A], A's error is set and B's is cleared. If hasEmptyFields was
     * false, it becomes true and listeners are called once.
     */
    private List<EditText> validateFields ()
    {
        List<EditText> emptyFieldRefs = new ArrayList<EditText>();
        // Collected references are gathered here and removed after the loop, because removing from
        // the map while iterating its entry set would fail.
        List<WeakReference<EditText>> badIter = new ArrayList<WeakReference<EditText>>();
        for (Map.Entry<WeakReference<EditText>, String> entry : fieldMessages.entrySet())
        {
            EditText editText = entry.getKey().get();
            if (editText == null)
            {
                badIter.add(entry.getKey());
                continue;
            }
            if (StringUtils.isNullOrEmpty(editText.getText().toString()))
            {
                String message = context.getResources().getString(messageResId, entry.getValue());
                editText.setError(message);
                emptyFieldRefs.add(editText);
            }
            else
            {
                editText.setError(null);
            }
        }
        for (WeakReference<EditText> entry : badIter)
        {
            fieldMessages.remove(entry);
        }
        boolean hadEmptyFields = emptyFieldRefs.size() > 0;
        if (hadEmptyFields != hasEmptyFields)
        {
            hasEmptyFields = hadEmptyFields;
            notifyListeners();
        }
        return emptyFieldRefs;
    }

    private void notifyListeners ()
    {
        List<WeakReference<OnRequiredFieldStatusChangedListener>> badListenerRefs = new ArrayList<WeakReference<OnRequiredFieldStatusChangedListener>>();
        for (WeakReference<OnRequiredFieldStatusChangedListener> listenerRef : listeners)
        {
            OnRequiredFieldStatusChangedListener listener = listenerRef.get();
            if (listener == null)
            {
                badListenerRefs.add(listenerRef);
            }
            else
            {
                listener.onRequiredFieldStatusChanged(hasEmptyFields);
            }
        }
        // Dropped listeners are removed after the loop, for the same reason as in validateFields.
        listeners.removeAll(badListenerRefs);
    }

    private class FieldTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged (CharSequence s, int i, int i2, int i3)
        {
        }

        @Override
        public void onTextChanged (CharSequence s, int i, int i2, int i3)
        {
        }

        /**
         * Runs after each edit of any watched field, so errors and listener state follow the
         * user's typing.
         */
        @Override
        public void afterTextChanged (Editable s)
        {
            validateFields();
        }
    }

    public interface OnRequiredFieldStatusChangedListener
    {
        public void onRequiredFieldStatusChanged (boolean hasEmptyFields);
    }
}
