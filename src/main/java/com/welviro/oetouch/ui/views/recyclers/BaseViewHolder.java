package com.welviro.oetouch.ui.views.recyclers;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * A RecyclerView holder whose controls report events through its BaseAdapter. Subclasses name
 * the controls to watch in configureViewActions, which runs once, at the holder's first bind, and
 * map each control's id to an event id in getViewEventId.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /** Event id of a tap on the row itself. */
    public static final int EVENT_ITEM_CLICK = 1;
    /** Event id of a tap on the row's checked indicator; the adapter has flipped the row's check. */
    public static final int EVENT_CHECK_TOGGLED = 2;

    private BaseAdapter adapter;
    private boolean itemIsClickable = true;
    private boolean actionsConfigured;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Whether taps on the row itself are reported. Rows full of inputs turn this off.
     */
    protected void setItemIsClickable(boolean clickable) {
        itemIsClickable = clickable;
    }

    /**
     * The view marking the row as checked, or null when the row's layout has none.
     */
    protected View getCheckedIndicator() {
        return itemView.findViewById(R.id.checked_indicator);
    }

    /**
     * Subclasses call through, then watch their own controls.
     */
    protected void configureViewActions() {
        if (itemIsClickable) {
            watchButton(itemView);
        }
        View indicator = getCheckedIndicator();
        if (indicator != null) {
            watchButton(indicator);
        }
    }

    /**
     * The event a control with this id reports; 0 means it reports none.
     */
    protected int getViewEventId(@IdRes int viewId) {
        return (viewId == R.id.checked_indicator) ? EVENT_CHECK_TOGGLED : 0;
    }

    /**
     * A tap on the view reports its event.
     */
    protected void watchButton(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatch(view);
            }
        });
    }

    /**
     * An edit reports its event once the user is done with it: when the keyboard's action key is
     * pressed or the field loses focus, and only if the text changed.
     */
    protected void watchInput(final EditText input) {
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private String textAtFocus;

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String text = StringUtils.emptyIfNull(UIUtils.getText(input));
                if (hasFocus) {
                    textAtFocus = text;
                }
                else if (textAtFocus != null && !textAtFocus.equals(text)) {
                    textAtFocus = null;
                    dispatch(input);
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_NULL) {
                    // Losing focus reports the edit.
                    input.clearFocus();
                    InputMethodManager imm = (InputMethodManager) input.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * A quantity field with step buttons: each button changes the quantity by one, never below 1,
     * and reports the field's event at once; typed edits are reported as for watchInput.
     */
    protected void watchQtyInput(final EditText qtyInput, final View upButton, View downButton) {
        watchInput(qtyInput);
        View.OnClickListener stepper = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                int qty = StringUtils.toInt(UIUtils.getText(qtyInput), 1);
                int newQty = Math.max(1, qty + (button == upButton ? 1 : -1));
                if (newQty != qty) {
                    qtyInput.setText(Integer.toString(newQty));
                    if (qtyInput.hasFocus() && qtyInput.getOnFocusChangeListener() != null) {
                        // The step is reported now, so focus loss compares against the new text.
                        qtyInput.getOnFocusChangeListener().onFocusChange(qtyInput, true);
                    }
                    dispatch(qtyInput);
                }
            }
        };
        upButton.setOnClickListener(stepper);
        downButton.setOnClickListener(stepper);
    }

    /**
     * Joins the holder to its adapter; the first time, the controls are wired.
     */
    void attach(BaseAdapter adapter) {
        this.adapter = adapter;
        if (!actionsConfigured) {
            actionsConfigured = true;
            configureViewActions();
        }
    }

    private void dispatch(View view) {
        int position = getAdapterPosition();
        if (adapter == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        int eventId = (view == itemView) ? EVENT_ITEM_CLICK : getViewEventId(view.getId());
        if (eventId != 0) {
            adapter.onViewEvent(eventId, position, view);
        }
    }
}
