/*
 * Edits the shipping instructions and internal notes held in the order edit session of the hosting
 * OrderEditActivity. The fields are filled from the session's overrides when the page is first
 * created. Done writes both fields back, applies them and goes back, while the close icon goes
 * back without saving.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

/**
 * The shipping instructions and internal notes of the order being edited, opened from the header
 * page. Done puts them on the edit session's overrides and applies those, so the header page
 * (which builds its overrides again when it shows) finds them.
 */
public class EditNoteFragment extends BaseFragment {

    @UIOutlet(R.id.ship_instr_input) private EditText shipInstructionsInput;
    @UIOutlet(R.id.internal_notes_input) private EditText internalNotesInput;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_edit_note);
        // On recreation the EditTexts restore their own typed text, so loading again here would
        // overwrite edits that were not yet saved.
        if (savedInstanceState == null) {
            OrderOverrides overrides = getEditSession().getOverrides();
            // A null value shows as an empty field rather than the text "null".
            shipInstructionsInput.setText(StringUtils.emptyIfNull(overrides.getShippingInstructions()));
            internalNotesInput.setText(StringUtils.emptyIfNull(overrides.getInternalNotes()));
        }
        return view;
    }

    @Override
    protected void configureToolbar(ActionBarState bar) {
        bar.setTitleResId(R.string.title_edit_notes);
        bar.setShowLogo(true);
        bar.setIcon(R.drawable.ic_close);
        bar.setThemeId(R.menu.edit_note);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                save();
                return true;
            // The close icon leaves the page without writing to the overrides, so anything typed
            // is discarded.
            case android.R.id.home:
                getNavigator().goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // Focus is cleared from both inputs before their text is read.
        UIUtils.clearFocusIfActive(getContext(), shipInstructionsInput, internalNotesInput);
        OrderEditSession session = getEditSession();
        OrderOverrides overrides = session.getOverrides();
        overrides.setShippingInstructions(UIUtils.getText(shipInstructionsInput));
        overrides.setInternalNotes(UIUtils.getText(internalNotesInput));
        // Both values must be set before applyOverrides runs, and the page is left only
        // afterwards, so the header page sees the new values when it shows.
        session.applyOverrides();
        getNavigator().goBack();
    }

    private OrderEditSession getEditSession() {
        // Only works when the fragment is hosted by OrderEditActivity; any other host makes this
        // cast throw a ClassCastException.
        return ((OrderEditActivity) getActivity()).getEditSession();
    }
}
