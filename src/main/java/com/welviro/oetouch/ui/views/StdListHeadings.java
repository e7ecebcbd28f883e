package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.johnstonesupply.oetouch.R;

/**
 * The section headings shared by the sectioned lists.
 */
public class StdListHeadings {

    private StdListHeadings() {
    }

    /**
     * A heading in the card style. A recycled heading view is reused, otherwise a new one is
     * inflated. A null caption shows an empty heading.
     */
    public static View cardHeading(Context context, View convertView, String caption) {
        TextView heading = (convertView instanceof TextView)
                ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(R.layout.list_heading_card, null);
        heading.setText(caption);
        return heading;
    }
}
