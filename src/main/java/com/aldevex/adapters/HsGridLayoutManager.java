/*
 * Grid layout manager whose smooth scrolls reuse one LinearSmoothScroller capped at 300 ms per
 * scroll calculation and which reports support for predictive item animations.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class HsGridLayoutManager extends GridLayoutManager {
    private LinearSmoothScroller smoothScroller;

    public HsGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.smoothScroller = new LinearSmoothScroller(context) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegating to the grid lets the scroller find the direction toward an off-screen
                // target.
                return HsGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // If the base scroller would take 800 ms for a distance, 300 ms is used instead,
                // so long jumps stay quick.
                return Math.min(300, super.calculateTimeForScrolling(dx));
            }
        };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The same scroller instance is retargeted on every call instead of building a new one.
        this.smoothScroller.setTargetPosition(position);
        startSmoothScroll(this.smoothScroller);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }
}
