// Stand-in for the vendored HeaderListView's SectionAdapter: flattens sections (optional header + rows) into list positions.
package com.pelretec.thirdparty.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public Object getSectionHeaderItem(int section) {
        return null;
    }

    public int getRowViewTypeCount() {
        return 1;
    }

    public int getRowItemViewType(int section, int row) {
        return 0;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    public int getSectionHeaderItemViewType(int section) {
        return 0;
    }

    public boolean isRowEnabled(int section, int row) {
        return true;
    }

    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    // ---- position mapping ----

    private int cellsIn(int section) {
        return (hasSectionHeaderView(section) ? 1 : 0) + numberOfRows(section);
    }

    /** The section holding a list position. */
    protected int getSection(int position) {
        int sections = numberOfSections();
        for (int s = 0; s < sections; s++) {
            int cells = cellsIn(s);
            if (position < cells) {
                return s;
            }
            position -= cells;
        }
        return -1;
    }

    /** The row within its section of a list position; -1 for a section header. */
    protected int getRowInSection(int position) {
        int section = getSection(position);
        int inSection = position - numberOfCellsBeforeSection(section);
        return hasSectionHeaderView(section) ? inSection - 1 : inSection;
    }

    protected boolean isSectionHeader(int position) {
        return getRowInSection(position) == -1;
    }

    protected int numberOfCellsBeforeSection(int section) {
        int count = 0;
        for (int s = 0; s < section; s++) {
            count += cellsIn(s);
        }
        return count;
    }

    // ---- BaseAdapter ----

    @Override
    public final int getCount() {
        return numberOfCellsBeforeSection(numberOfSections());
    }

    @Override
    public final Object getItem(int position) {
        int section = getSection(position);
        return isSectionHeader(position) ? getSectionHeaderItem(section)
                : getRowItem(section, getRowInSection(position));
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSection(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getRowView(section, getRowInSection(position), convertView, parent);
    }

    @Override
    public final int getViewTypeCount() {
        return getRowViewTypeCount() + getSectionHeaderViewTypeCount();
    }

    @Override
    public final int getItemViewType(int position) {
        int section = getSection(position);
        if (isSectionHeader(position)) {
            return getRowViewTypeCount() + getSectionHeaderItemViewType(section);
        }
        return getRowItemViewType(section, getRowInSection(position));
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        return !isSectionHeader(position)
                && isRowEnabled(getSection(position), getRowInSection(position));
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isSectionHeader(position)) {
            onRowItemClick(parent, view, getSection(position), getRowInSection(position), id);
        }
    }
}
