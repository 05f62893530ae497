/*
 * Lays out a grid whose span count is derived from the attached RecyclerView's width. When the
 * view attaches, or after its first layout if the width is not known yet, the span count is
 * recomputed from the base columnCount. The RecyclerView is held weakly and cleared on detach.
 */
package com.fenvanix.wisconsinusa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that computes the span count based on the
 * recyclerView and item sizes.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Base count for the adaptive computation; kept in step with spans set by callers.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerRef;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Tries counts from columnCount to columnCount+8 and picks the one whose column width (width /
     * count) is closest to the reference width divided by columnCount. It stops as soon as the gap
     * grows. Example: width 1080, reference 900, base 3 gives a target of 300; 3 columns give 360
     * (gap 60), 4 give 270 (gap 30), 5 give 216 (gap 84, stop), so the result is 4.
     */
    protected final int computeColumnCount(int columnCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            // Not attached yet
            return columnCount;
        }

        // Width is zero before the first layout pass; the listener retries once a size is known.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recycler));
            return columnCount;
        }

        Context context = recycler.getContext();
        if (!ThemeUtils.useAdaptiveColumns(context)) {
            return columnCount;
        }

        int optCount = columnCount;
        int width = recycler.getWidth();
        int oneThird = ThemeUtils.getReferenceWidth(context) / columnCount;
        int lastDelta  = Integer.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            int curCount = columnCount + i;
            int curWidth = width / curCount;
            int curDelta = Math.abs(curWidth - oneThird);
            if (curDelta < lastDelta) {
                optCount = curCount;
                lastDelta = curDelta;
            } else if (curDelta > lastDelta) {
                break;
            }
        }

        return optCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Calls super directly so the computed value does not overwrite the base columnCount.
        super.setSpanCount(computeColumnCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columnCount follows the span set by callers, so the next computation starts from that value.
        columnCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recycler) {
            recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the recomputation runs only once per registration.
            removeLayoutListener(recyclerView);
            ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(columnCount));
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        private void removeLayoutListener(View view) {
            // Before Jelly Bean only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
