/*
 * Shows the lines of one OrderRelease in a ListView with two row layouts: a product row bound
 * through OrderLineViewHolder, and a compact row shared by comment and subtotal lines.
 * setOrderRelease replaces the whole list and refreshes, getItemViewType picks the layout and
 * getView dispatches on it, so a recycled view always matches its row kind. A tap on a line's note
 * button reaches the LineClickCallback with that row's position.
 */
package com.welviro.oetouch.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.ui.holders.AbstractProductViewHolder;
import com.welviro.oetouch.ui.holders.NoteViewHolder;
import com.welviro.oetouch.ui.holders.OrderLineViewHolder;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class OrderLineAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private LineClickCallback clickListener;
    private List<OrderLine> lines;

    /**
     * Pixel height for 48dp, computed once in the constructor and handed to every product view
     * holder.
     */
    private int rowHeight;

    public OrderLineAdapter(Context context, ImageLoader imageLoader, LineClickCallback clickListener) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.clickListener = clickListener;
        rowHeight = UIUtils.dpToPixels(48, context);
        // Starts with no lines, so getCount reports 0 until a release is set.
        setOrderRelease(null);
    }

    /**
     * A null release empties the adapter; otherwise the list returned by getOrderLines is kept and
     * read on every getView.
     */
    public void setOrderRelease(OrderRelease release) {
        if (null != release)
            lines = release.getOrderLines();
        else
            lines = null;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == lines ? 0 : lines.size();
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a product line and type 1 a comment or subtotal line; getItemViewType returns
        // only these two values.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        OrderLine line = lines.get(position);
        return line.isOrderCommentLine()
                || line.isSubtotalLine()
                ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                return getProductView(position, convertView, parent);
            case 1:
                return getCommentView(position, convertView, parent);
            default:
                return null;
        }
    }

    private View getProductView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_product, parent, false);
            // The holder is built and configured once per inflated view and kept as its tag, so
            // setUseShipQuantity only needs calling here, while the per-row settings below are
            // reapplied on every bind because the view may be recycled for another position.
            OrderLineViewHolder holder = new OrderLineViewHolder(convertView, imageLoader, rowHeight, AbstractProductViewHolder.PriceDisplay.Both);
            holder.setUseShipQuantity(true);
            convertView.setTag(holder);
        }

        OrderLineViewHolder holder = (OrderLineViewHolder) convertView.getTag();
        holder.setNoteVisible(true);
        // A new listener is made on each bind since the captured position changes when the view is
        // reused.
        holder.setNoteClickListener(new LineClickListener(position, clickListener));
        holder.bindOrderLine(lines.get(position));

        return convertView;
    }

    private View getCommentView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_order_cmt, parent, false);
        }

        OrderLine line = lines.get(position);
        NoteViewHolder holder = NoteViewHolder.fromView(convertView);

        holder.text1View.setText(line.getProductDescription());

        // Both branches set the label, color and note button visibility, because a recycled type 1
        // row may have shown the other kind of line before.
        if (line.isSubtotalLine()) {
            holder.typeView.setText(R.string.order_sub_label);
            holder.typeView.setBackgroundColor(UIUtils.getColor(context, R.color.app_not_avail));
            holder.noteButton.setVisibility(View.GONE);
        }
        else {
            holder.typeView.setText(R.string.order_cmt_label);
            holder.typeView.setBackgroundColor(UIUtils.getColor(context, R.color.app_primary));
            holder.noteButton.setVisibility(View.VISIBLE);
            holder.noteButton.setOnClickListener(new LineClickListener(position, clickListener));
        }

        return convertView;
    }

    public interface LineClickCallback {
        void onLineClicked(int position);
    }

    /**
     * Carries the row position captured at bind time; a null callback makes the click a no-op.
     */
    private static class LineClickListener implements View.OnClickListener {
        final int position;
        final LineClickCallback callback;

        private LineClickListener(int position, LineClickCallback callback) {
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            if (null != callback)
                callback.onLineClicked(position);
        }
    }
}
