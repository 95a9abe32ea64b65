/*
 * Grid layout manager that, on tablets, picks a column count so that each column in the
 * RecyclerView is close in width to the column it would have if the full screen width were split
 * into the requested count. The count is computed when the manager attaches to a RecyclerView. If
 * the view has no width yet, the work is deferred to a one-shot global layout listener, which
 * recomputes the count and applies it. The spanCount field tracks the last count set and is the
 * starting point for each recomputation.
 */
package com.elvovex.dj_nofin_asia_remix_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference so the manager does not keep a detached view alive; while it is empty,
     * computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    // the listener waiting for a first layout, removed again on detach
    protected SpanCountLayoutListener layoutListener;
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Removes itself on its first callback, so it runs once per registration, then recomputes
     * starting from the current spanCount field.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Before API 16 the removal method had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns defaultSpanCount unchanged when there is no view, when the view's width is still 0,
     * or when the device is not a tablet.
     */
    protected final int computeSpanCount(int defaultSpanCount) {

        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
        }
        else if (view.getWidth() == 0) {
            // Not laid out yet; recompute once the view has a width
            layoutListener = new SpanCountLayoutListener(view);
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        else {
            
            Context context = view.getContext();

            if (ScreenUtils.isTablet(context)) {
                final int baseSpanCount = defaultSpanCount;
                int spanCount = defaultSpanCount;
                // For example, screen 1200 with default 3 gives 400. With a view width of 1600, 3
                // columns give 533 (diff 133), 4 give 400 (diff 0), and 5 give 320 (diff 80,
                // larger than before), so the loop stops and 4 is chosen.
                int spanWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                int viewWidth = view.getWidth();
                int columnWidth;
                int minDiff = Integer.MAX_VALUE;
                int prevDiff = minDiff;
                int countToResult = 10;
                
                // Try span counts from the default upwards and keep the one
                // whose column width is closest to the reference column width;
                // stop as soon as the difference starts growing again.
                for (int jc = 0; jc < countToResult - 1; ++jc) {
                    spanCount = baseSpanCount + jc;
                    columnWidth = viewWidth / spanCount;
                    int diff = Math.abs(columnWidth - spanWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        defaultSpanCount = spanCount;
                    }
                    else if (diff > prevDiff) {
                        break;
                    }
                    prevDiff = diff;
                }
            }
        }
        return defaultSpanCount;
    }
    
    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Goes through the override below, so spanCount records the result for any deferred
        // recomputation.
        setSpanCount(computeSpanCount(spanCount));
    }
    
    @SuppressWarnings("deprecation")
    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
        if (layoutListener != null) {
            // Removes a pending listener so that it cannot fire against the detached view.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
    }
    
    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
