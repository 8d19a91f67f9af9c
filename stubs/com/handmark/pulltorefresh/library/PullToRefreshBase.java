// Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical layout with a "Loading…" row and the refreshable view; a pull down from the top or setRefreshing(true) starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T refreshableView;
    private final View loadingView;
    private final float pullDistance;
    private OnRefreshListener<T> refreshListener;
    private boolean refreshing;
    private float pullStartY = Float.NaN;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullDistance = 64 * context.getResources().getDisplayMetrics().density;

        TextView loading = new TextView(context);
        loading.setText("Loading\u2026");
        loading.setGravity(Gravity.CENTER);
        loading.setVisibility(GONE);
        loadingView = loading;

        refreshableView = createRefreshableView(context, attrs);
        addLoadingView(loadingView);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Called from the constructor: subclass fields are not set yet. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the content is scrolled to its top, so a downward drag is a pull. */
    protected abstract boolean isReadyForPull();

    /** Places the indicator shown while refreshing; by default a row above the refreshable view. */
    protected void addLoadingView(View loadingView) {
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the refreshing state and calls the refresh listener (unless already refreshing). doScroll is ignored. */
    public final void setRefreshing(boolean doScroll) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        loadingView.setVisibility(VISIBLE);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        loadingView.setVisibility(GONE);
    }

    /** Watches (never consumes) touches: a drag down of 64 dp or more that starts at the top is a pull. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = isReadyForPull() ? ev.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_UP:
                if (!Float.isNaN(pullStartY) && ev.getY() - pullStartY >= pullDistance) {
                    setRefreshing(true);
                }
                pullStartY = Float.NaN;
                break;
            case MotionEvent.ACTION_CANCEL:
                pullStartY = Float.NaN;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
