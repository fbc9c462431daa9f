/*
 * A GridLayoutManager that, once attached, may change its span count so that each column's width
 * comes close to the screen width divided by the requested spans. If the RecyclerView has no width
 * yet, a one-shot global layout listener reruns the calculation after layout. setSpanCount stores
 * each value in columnCount, which becomes the base for the next calculation.
 */
package com.zalleza.nella.djviral;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** So we can update span count after the view is attached. */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);


    /** Last span count that was set. */
    protected int columnCount;

    /** Recomputes the span count once the RecyclerView has been laid out and its width is known. */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Removes itself before acting, so it runs once per registration. The deprecated removal
         * call is used below Jelly Bean.
         */
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) { super(); this.recyclerView = recyclerView; }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                .setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
    }

    /**
     * Tries spans through spans+8 and keeps the count whose item width is closest to
     * screenWidth/spans. It stops once the difference starts to grow. Example: screen 1080 and
     * spans 2 give a target of 540. In a 2160 view, 2 columns differ by 540, 3 by 180, 4 by 0 and
     * 5 by 108, so the loop breaks and returns 4.
     */
    protected final int computeSpanCount(int spans) {
        int updatedSpans = spans;
        RecyclerView view = this.recyclerView.get();
        if (view == null) {  // not yet attached
            return updatedSpans;
        }
        // Before the first layout the width is 0. The listener retries after layout, and until
        // then the input count is returned unchanged.
        if (view.getWidth() == 0) {  // need to wait for layout
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(view));
            return updatedSpans;
        }
        Context context = view.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            final int viewWidth = view.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            final int targetColumnWidth = screenWidth / spans;
            int itemWidth;
            int closestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int span;
            for (int i = 0; i < 9; i++) {
                span = spans + i;
                itemWidth = viewWidth / span;
                int diff = Math.abs(itemWidth - targetColumnWidth);
                if (diff < closestDiff) {  // closest to the target column width so far
                    updatedSpans = span;
                    closestDiff = diff;
                } else if (diff > prevDiff) {  // bail if diff increasing
                    break;
                }
                prevDiff = diff;
            }
        }
        return updatedSpans;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clears the reference, so a detached view is not used by later calculations.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spans) {
        super.setSpanCount(spans);
        // Records every span count, including computed ones, so each recalculation starts from the
        // last count that was set.
        this.columnCount = spans;
    }
}
