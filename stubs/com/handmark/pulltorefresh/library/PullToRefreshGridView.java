// Stand-in for Android-PullToRefresh's PullToRefreshGridView: a GridView taking numColumns, spacings, stretchMode and columnWidth from the XML.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {
    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] GRID_ATTRS = {
            android.R.attr.horizontalSpacing,
            android.R.attr.verticalSpacing,
            android.R.attr.stretchMode,
            android.R.attr.columnWidth,
            android.R.attr.numColumns,
    };

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        // GridView attributes other than these five are dropped, while the library passes the XML
        // attributes to the GridView constructor, so all of them apply.
        GridView grid = new GridView(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, GRID_ATTRS);
            grid.setHorizontalSpacing(a.getDimensionPixelOffset(0, 0));
            grid.setVerticalSpacing(a.getDimensionPixelOffset(1, 0));
            if (a.hasValue(2)) grid.setStretchMode(a.getInt(2, GridView.STRETCH_COLUMN_WIDTH));
            if (a.hasValue(3)) grid.setColumnWidth(a.getDimensionPixelOffset(3, 0));
            grid.setNumColumns(a.getInt(4, 1));
            a.recycle();
        }
        return grid;
    }
}
