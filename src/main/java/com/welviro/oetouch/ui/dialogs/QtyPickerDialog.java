package com.welviro.oetouch.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the quantity and unit of one item. Previous and Next keep the edits made so far and step
 * through the caller's list without closing; OK keeps the edits and closes, Cancel only closes.
 * The item itself is not saved with the dialog, so a dialog recreated after a configuration
 * change closes at once.
 */
public class QtyPickerDialog extends ListenerDialogFragment implements View.OnClickListener {

    /**
     * Implemented by the fragment that opens the dialog. The callbacks are looked up again
     * through it after the fragment is recreated.
     */
    public interface CallbacksProvider {
        QtyPickerViewCallbacks getQtyPickerCallbacks();
    }

    @UIOutlet(R.id.qty_picker_desc)
    private TextView descriptionView;

    @UIOutlet(R.id.qty_picker_input)
    private EditText qtyInput;

    @UIOutlet(R.id.qty_picker_uom)
    private Spinner uomPicker;

    @UIOutlet(R.id.qty_picker_prev)
    private Button previousButton;

    @UIOutlet(R.id.qty_picker_next)
    private Button nextButton;

    private QtyPickerItem item;
    private QtyPickerViewCallbacks callbacks;

    public static QtyPickerDialog show(FragmentManager fm, QtyPickerItem item, String tag, CallbacksProvider provider) {
        QtyPickerDialog dialog = new QtyPickerDialog();
        dialog.item = item;
        dialog.setListener(provider);
        dialog.show(fm, tag);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_qty_picker, null);
        UIUtils.connectUIOutlets(dialogView, this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_qty_picker)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        applyEdits();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CallbacksProvider provider = getListener(CallbacksProvider.class);
        callbacks = (provider != null) ? provider.getQtyPickerCallbacks() : null;
        if (item == null || callbacks == null) {
            dismissAllowingStateLoss();
            return;
        }
        showItem();
    }

    @Override
    public void onClick(View button) {
        applyEdits();
        QtyPickerItem other = (button == nextButton)
                ? callbacks.getNextitem(item)
                : callbacks.getPreviousItem(item);
        if (other != null) {
            item = other;
            showItem();
        }
        else {
            // Nothing further that way: the button is disabled until the item changes.
            button.setEnabled(false);
        }
    }

    private void showItem() {
        descriptionView.setText(item.description);
        qtyInput.setText(Integer.toString(item.quantity));
        qtyInput.setSelection(qtyInput.length());

        List<String> labels = new ArrayList<>();
        int selected = 0;
        if (item.uomChoices != null && !item.uomChoices.isEmpty()) {
            for (ProductUOMTable.UOM uom : item.uomChoices) {
                if (uom.getUom().equals(item.uom)) {
                    selected = labels.size();
                }
                labels.add(getString(R.string.qty_picker_uom_choice, uom.getUom(), uom.getQuantity()));
            }
        }
        else {
            labels.add(StringUtils.emptyIfNull(item.uom));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uomPicker.setAdapter(adapter);
        uomPicker.setSelection(selected);

        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    /**
     * Copies the field values into the item and reports them, if they differ from the item's.
     * Text that is not a whole number leaves the quantity as it was.
     */
    private void applyEdits() {
        if (item == null || callbacks == null) {
            return;
        }
        int quantity = Math.max(StringUtils.toInt(UIUtils.getText(qtyInput), item.quantity), 0);
        String uom = item.uom;
        int uomIndex = uomPicker.getSelectedItemPosition();
        if (item.uomChoices != null && uomIndex >= 0 && uomIndex < item.uomChoices.size()) {
            uom = item.uomChoices.get(uomIndex).getUom();
        }
        if (quantity != item.quantity || !StringUtils.emptyIfNull(uom).equals(StringUtils.emptyIfNull(item.uom))) {
            item.quantity = quantity;
            item.uom = uom;
            callbacks.onQtyChanged(item, quantity == 0);
        }
    }
}
