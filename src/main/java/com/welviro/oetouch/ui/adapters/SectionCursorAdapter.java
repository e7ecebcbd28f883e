/*
 * Maps a SectionedAdapter onto one Cursor: createSections splits the cursor's rows into Sections,
 * each a header item plus an offset and count of consecutive rows, and every row lookup turns a
 * Position into offset + row and moves the cursor there. Swapping the cursor rebuilds the sections
 * and calls notifyDataSetChanged so the base class recomputes its flat positions.
 */
package com.welviro.oetouch.ui.adapters;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

/**
 * Sectioned adapter backed by a cursor; each section maps to
 * a range of cursor rows.
 */
public abstract class SectionCursorAdapter extends SectionedAdapter {
    private Cursor cursor;
    private List<Section> sections;
    private int idColumn;

    public SectionCursorAdapter() {
        this(null);
    }

    public SectionCursorAdapter(Cursor c) {
        cursor = c;
        // createSections runs here, before any subclass constructor body, so an override must not
        // rely on fields the subclass sets in its constructor.
        rebuildOffsets();
    }

    /**
     * Returns the previous cursor without closing it, so the caller owns it; passing the cursor
     * already held returns null and triggers no refresh.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (cursor == newCursor)
            return null;

        Cursor oldCursor = cursor;
        cursor = newCursor;
        rebuildOffsets();
        notifyDataSetChanged();
        return oldCursor;
    }

    public Cursor getCursorForPosition(Position pos) {
        if (null != cursor) {
            moveCursorTo(pos);
            return cursor;
        }

        return null;
    }

    protected Section getSection(Position pos) {
        if (null == sections)
            throw new IllegalStateException("Section list is null");

        int section = pos.section;
        return sections.get(section);
    }

    protected int getCursorPosition(Position pos) {
        if (null == sections)
            throw new IllegalStateException("Section list is null");

        int section = pos.section;
        // For example, a section with offset 5 and Position row 2 maps to cursor row 7.
        return sections.get(section).offset + pos.row;
    }

    /**
     * Does nothing without a cursor, and throws when the computed row is outside the cursor, which
     * happens if createSections reports offsets or counts that don't fit it.
     */
    protected final void moveCursorTo(Position pos) {
        if (cursor == null)
            return;

        if (!cursor.moveToPosition(getCursorPosition(pos)))
            throw new IllegalStateException(
                    "couldn't move cursor to section: " + pos.section + ", row: " + pos.row);
    }

    protected abstract View getCursorRowView(Position pos, Cursor c, View convertView, ViewGroup parent);

    protected abstract List<Section> createSections(Cursor c);

    @Override
    public final int getSectionCount() {
        return null == sections ? 0 : sections.size();
    }

    @Override
    public final int getRowCount(int sectionIndex) {
        return null == sections ? 0 : sections.get(sectionIndex).count;
    }

    @Override
    public Object getSectionItem(int section) {
        return null == sections ? null : sections.get(section).item;
    }

    @Override
    public Object getRowItem(Position pos) {
        // The item returned is the shared cursor itself, positioned at this row, so its values
        // must be read before another lookup moves it.
        if (null != cursor) {
            moveCursorTo(pos);
            return cursor;
        }

        return null;
    }

    @Override
    public long getRowId(Position pos) {
        // Header positions (row -1) have no cursor row and get id -1.
        if (pos.row == -1)
            return -1;

        if (null != cursor) {
            moveCursorTo(pos);
            return cursor.getLong(idColumn);
        }

        return -1;
    }

    @Override
    public final View getRowView(Position pos, View convertView, ViewGroup parent) {
        moveCursorTo(pos);
        return getCursorRowView(pos, cursor, convertView, parent);
    }

    private void rebuildOffsets() {
        if (null != cursor) {
            sections = createSections(cursor);
            // The cursor must have an _id column; getColumnIndexOrThrow throws otherwise.
            idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        }
        else {
            sections = Collections.emptyList();
            idColumn = -1;
        }

        // A null list from createSections is treated as no sections.
        if (null == sections)
            sections = Collections.emptyList();
    }

    public static final class Section {
        public final Object item;
        public final int offset;
        public final int count;

        public Section(Object item, int offset, int count) {
            this.item = item;
            this.offset = offset;
            this.count = count;
        }
    }
}
