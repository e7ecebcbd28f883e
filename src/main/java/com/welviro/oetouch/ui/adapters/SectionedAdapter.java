/*
 * Flattens sections into list positions: rebuildOffsets records where each section's header sits,
 * locate turns a flat position into a Position, and every BaseAdapter method routes through locate
 * to the section or row hooks. The offsets are cached and recomputed lazily only after
 * notifyDataSetChanged marks them dirty, so subclasses must call it whenever section or row counts
 * change.
 */
package com.welviro.oetouch.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for listviews with sectioned data. Each section
 * has a header row followed by its rows.
 *
 * The getCount method is the flattened form of the data:
 * for every section, 1 header + its row count.
 */
public abstract class SectionedAdapter extends BaseAdapter {
    /**
     * Starts true so the first getCount or locate builds the offsets.
     */
    private boolean dirty = true;

    private int totalCount;
    private int sectionCount;
    /**
     * Holds each section's start plus a final entry equal to the total, sectionCount + 1 entries
     * in all; locate reads index section+1 and relies on that last entry.
     */
    private List<Integer> sectionOffsets = new ArrayList<>();

    public final Position locate(int position) {
        rebuildOffsets();
        int offset = 0;
        int section = 0;

        // With two sections of 2 and 3 rows the offsets are [0, 3, 7]: position 2 stops in section
        // 0 with row 2-0-1 = 1, position 3 lands on section 1's header, and position 7 runs past
        // both sections and throws.
        while (section < sectionCount) {
            int nextOffset = sectionOffsets.get(section+1);
            if (position < nextOffset)
                break;

            offset = nextOffset;
            ++section;
        }

        if (section >= sectionCount)
            throw new IllegalArgumentException("Invalid position: " + Integer.toString(position));

        // The header sits at the section's own offset and gets row -1; rows follow it, so the
        // first row is at offset + 1.
        int row = position == offset ? -1 : position - offset - 1;
        return new Position(section, row);
    }

    public int getHeaderTypeCount() {
        return 1;
    }

    public abstract int getRowCount(int sectionIndex);

    public int getSectionViewType(int sectionIndex) {
        return 0;
    }

    public abstract View getSectionView(int sectionIndex, View convertView, ViewGroup parent);

    public abstract Object getSectionItem(int sectionIndex);

    public int getRowViewType(Position pos) {
        return 0;
    }

    public abstract View getRowView(Position pos, View convertView, ViewGroup parent);

    public abstract Object getRowItem(Position pos);

    public abstract long getRowId(Position pos);

    public abstract int getSectionCount();

    public int getSectionTypeCount() {
        return 1;
    }

    @Override
    public final int getCount() {
        rebuildOffsets();
        return totalCount;
    }

    @Override
    public final int getViewTypeCount() {
        // Header positions take types from getSectionViewType starting at 0, and rows are shifted
        // up by getSectionTypeCount so the two ranges stay apart; every type returned must stay
        // below this total.
        return getSectionTypeCount() + getHeaderTypeCount();
    }

    @Override
    public final int getItemViewType(int position) {
        Position pos = locate(position);
        return pos.row == -1
                ? getSectionViewType(pos.section)
                : getSectionTypeCount() + getRowViewType(pos);
    }

    @Override
    public final Object getItem(int position) {
        Position pos = locate(position);
        return pos.row == -1
                ? getSectionItem(pos.section)
                : getRowItem(pos);
    }

    @Override
    public final long getItemId(int position) {
        // Header positions also reach getRowId, with row -1.
        return getRowId(locate(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Position pos = locate(position);
        return pos.row == -1
                ? getSectionView(pos.section, convertView, parent)
                : getRowView(pos, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
        dirty = true;
        super.notifyDataSetChanged();
    }

    private void rebuildOffsets() {
        if (!dirty) return;

        dirty = false;

        sectionOffsets.clear();
        sectionCount = getSectionCount();
        int offset = 0;

        for (int i = 0; i < sectionCount; ++i) {
            sectionOffsets.add(offset);
            offset += 1 + getRowCount(i);
        }

        // offset will be equal to total count
        sectionOffsets.add(offset);
        totalCount = offset;
    }

    public static final class Position {
        public final int section;
        public final int row;

        public Position(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }
}
