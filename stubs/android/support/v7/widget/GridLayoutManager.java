/*
 * Stand-in for the support library's GridLayoutManager, which no registry serves: it keeps a span
 * count and sets it as the columns of the RecyclerView it is attached to. Only the members this
 * project calls.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private RecyclerView view;
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // No check here; the library throws for a span count below 1.
        this.spanCount = spanCount;
        if (view != null) {
            view.setColumnCount(spanCount);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        this.view = view;
        view.setColumnCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        this.view = null;
    }
}
