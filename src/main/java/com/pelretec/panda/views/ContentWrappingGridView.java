/*
 * Lets a grid, when asked, measure as tall as all its rows, so that a surrounding scroll view does
 * the scrolling.
 */
package com.pelretec.panda.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that can be as tall as all its rows, for use inside a scroll view.
 */
public class ContentWrappingGridView extends GridView {
    private boolean mWrapsContent;

    public ContentWrappingGridView(Context context) {
        super(context);
    }

    public ContentWrappingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentWrappingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWrapsContent(boolean wrapsContent) {
        mWrapsContent = wrapsContent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWrapsContent) {
            // Given an AT_MOST height, GridView sums its rows' heights up to this bound. The shift
            // by two keeps the size clear of the two top bits that MeasureSpec uses for the mode.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
