package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welviro.oetouch.model.ProductUOMTable;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * A row control for an order quantity: minus and plus buttons around the quantity and its unit.
 * Tapping the quantity asks the callbacks to open the full quantity picker dialog.
 */
public class QtyPickerView extends LinearLayout implements View.OnClickListener {

    /**
     * The item being picked for. itemTag is the caller's own object (a product), handed back
     * unchanged.
     */
    public static class QtyPickerItem {
        public Object itemTag;
        public String imageUrl;
        public String description;
        public int quantity;
        public String uom;
        public List<ProductUOMTable.UOM> uomChoices;
    }

    public interface QtyPickerViewCallbacks {
        /** The item after the given one, or null at the end of the list. */
        QtyPickerItem getNextitem(QtyPickerItem currentItem);

        /** The item before the given one, or null at the start of the list. */
        QtyPickerItem getPreviousItem(QtyPickerItem currentItem);

        /** The item's quantity or unit changed; removed is true when the quantity fell to 0. */
        void onQtyChanged(QtyPickerItem item, boolean removed);

        void showQtyPickerDialog(QtyPickerItem item);
    }

    private final Button minusButton;
    private final TextView valueView;
    private final Button plusButton;
    private QtyPickerViewCallbacks callbacks;
    private QtyPickerItem item;

    public QtyPickerView(Context context) {
        this(context, null);
    }

    public QtyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_qty_picker, this, true);
        minusButton = (Button) findViewById(R.id.qty_picker_minus);
        valueView = (TextView) findViewById(R.id.qty_picker_value);
        plusButton = (Button) findViewById(R.id.qty_picker_plus);
        minusButton.setOnClickListener(this);
        valueView.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        showItem();
    }

    public void setCallbacks(QtyPickerViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setItem(QtyPickerItem item) {
        this.item = item;
        showItem();
    }

    @Override
    public void onClick(View view) {
        if (item == null) {
            return;
        }
        if (view == valueView) {
            if (callbacks != null) {
                callbacks.showQtyPickerDialog(item);
            }
            return;
        }
        int quantity = item.quantity + (view == plusButton ? 1 : -1);
        if (quantity < 0) {
            return;
        }
        item.quantity = quantity;
        showItem();
        if (callbacks != null) {
            callbacks.onQtyChanged(item, quantity == 0);
        }
    }

    private void showItem() {
        boolean hasItem = item != null;
        valueView.setText(hasItem
                ? getResources().getString(R.string.qty_picker_value, item.quantity, item.uom != null ? item.uom : "")
                : "");
        minusButton.setEnabled(hasItem && item.quantity > 0);
        plusButton.setEnabled(hasItem);
        valueView.setEnabled(hasItem);
    }
}
