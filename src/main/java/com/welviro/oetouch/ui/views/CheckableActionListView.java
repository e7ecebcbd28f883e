package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose rows can be checked: a long press starts an action mode with the configured menu,
 * further taps check or uncheck rows, and the listener is asked to act on the checked positions.
 */
public class CheckableActionListView extends ListView {

    public interface OnCheckableActionListener {
        /**
         * Called when an action of the menu is chosen. Returning true ends the action mode.
         */
        boolean onCheckableActionClick(@MenuRes int actionId, List<Integer> positions);

        /**
         * Called when the action mode ends, whether by an action or by the user.
         */
        void onCheckableActionsDismissed();

        /**
         * Called whenever the checked rows change. Returning true means the menu was changed.
         */
        boolean onPrepareCheckableAction(Menu menu, List<Integer> positions);
    }

    private int actionMenuResId;
    private OnCheckableActionListener actionListener;

    public CheckableActionListView(Context context) {
        super(context);
    }

    public CheckableActionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableActionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the rows checkable, with the given menu shown while any row is checked.
     */
    public void configureCheckableActions(@MenuRes int menuResId, OnCheckableActionListener listener) {
        actionMenuResId = menuResId;
        actionListener = listener;
        setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
        setMultiChoiceModeListener(new CheckableActionModeListener());
    }

    /**
     * Rows may carry a checked indicator: it shows whether the row is checked, and a tap on it
     * (while enabled) checks or unchecks the row, as a long press does.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (getChoiceMode() != CHOICE_MODE_MULTIPLE_MODAL) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View indicator = getChildAt(i).findViewById(R.id.checked_indicator);
            if (indicator != null) {
                int position = getFirstVisiblePosition() + i;
                if (indicator instanceof Checkable) {
                    ((Checkable) indicator).setChecked(isItemChecked(position));
                }
                indicator.setOnClickListener(indicatorClickListener);
            }
        }
    }

    private final OnClickListener indicatorClickListener = new OnClickListener() {
        @Override
        public void onClick(View indicator) {
            int position = getPositionForView(indicator);
            if (position != INVALID_POSITION) {
                setItemChecked(position, !isItemChecked(position));
            }
        }
    };

    /**
     * The checked rows in list order, header and footer rows left out.
     */
    private List<Integer> getCheckedPositions() {
        List<Integer> positions = new ArrayList<>();
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked != null) {
            int dataEnd = getCount() - getFooterViewsCount();
            for (int i = 0; i < checked.size(); i++) {
                int position = checked.keyAt(i);
                if (checked.valueAt(i) && position >= getHeaderViewsCount() && position < dataEnd) {
                    positions.add(position);
                }
            }
        }
        return positions;
    }

    private class CheckableActionModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(actionMenuResId, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return actionListener != null
                    && actionListener.onPrepareCheckableAction(menu, getCheckedPositions());
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int count = getCheckedPositions().size();
            mode.setTitle(count > 0 ? Integer.toString(count) : null);
            mode.invalidate();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (actionListener != null
                    && actionListener.onCheckableActionClick(item.getItemId(), getCheckedPositions())) {
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (actionListener != null) {
                actionListener.onCheckableActionsDismissed();
            }
        }
    }
}
