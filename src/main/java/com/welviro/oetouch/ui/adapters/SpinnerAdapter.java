/*
 * Shows a fixed label above the selected value in a spinner's closed view, using the
 * spinner_item_with_title layout through TitleValueHolder. Values become text through an optional
 * Formatter, which also drives the drop-down rows when set; without one the drop-down is left to
 * ArrayAdapter.
 */
package com.welviro.oetouch.ui.adapters;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welviro.oetouch.ui.holders.TitleValueHolder;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater inflater;
    private int labelResId;
    private int labelColor;
    /**
     * Null leaves the value text in the layout's own color; once set, it is applied on every
     * getView.
     */
    private Integer valueColor;
    private Formatter<T> formatter;

    private int dropDownResId;

    public SpinnerAdapter(Context ctx, @StringRes int labelResId, T[] values) {
        super(ctx, R.layout.spinner_item_with_title, values);
        initialize(ctx, labelResId);
    }

    public SpinnerAdapter(Context ctx, @StringRes int labelResId, List<T> values) {
        super(ctx, R.layout.spinner_item_with_title, values);
        initialize(ctx, labelResId);
    }

    private void initialize(Context ctx, int labelResId) {
        this.labelResId = labelResId;
        labelColor = UIUtils.getColor(ctx, R.color.gray_text);
        valueColor = null;
        inflater = ((LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));
        // Goes through the override below, so dropDownResId is recorded as well.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Reads the string array resource as CharSequence entries, so styled text in the array is
     * kept.
     */
    public static SpinnerAdapter<CharSequence> createFromResource(Context ctx, @StringRes int labelResId, @ArrayRes int resId) {
        CharSequence[] entries = ctx.getResources().getTextArray(resId);
        return new SpinnerAdapter<CharSequence>(ctx, labelResId, entries);
    }

    public void setFormatter(Formatter<T> formatter) {
        this.formatter = formatter;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
        notifyDataSetChanged();
    }

    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // Kept so getDropDownView can inflate the same layout when it builds rows itself.
        dropDownResId = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.spinner_item_with_title, parent, false);
        }

        TitleValueHolder tvh = TitleValueHolder.from(convertView);
        tvh.title.setText(labelResId);
        tvh.title.setTextColor(labelColor);

        T item = getItem(position);

        // Value text comes from the formatter if set, else the item as a CharSequence, else its
        // toString, and an empty string for a null item so a recycled view never keeps an old
        // value.
        if (null != formatter)
            tvh.value.setText(formatter.format(item));
        else if (item instanceof CharSequence)
            tvh.value.setText((CharSequence) item);
        else if (null != item)
            tvh.value.setText(item.toString());
        else
            tvh.value.setText("");

        if (null != valueColor)
            tvh.value.setTextColor(valueColor);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // Without a formatter the default ArrayAdapter drop-down row is used unchanged.
        if (null == formatter)
            return super.getDropDownView(position, convertView, parent);

        if (null == convertView) {
            convertView = inflater.inflate(dropDownResId, parent, false);
        }

        // Only a TextView root gets the formatted text; any other drop-down layout is returned as
        // inflated or recycled.
        if (convertView instanceof TextView) {
            T item = getItem(position);
            ((TextView) convertView).setText(formatter.format(item));
        }

        return convertView;
    }

    public interface Formatter<T> {
        String format(T value);
    }
}
