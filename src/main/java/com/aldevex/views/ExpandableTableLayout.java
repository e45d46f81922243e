/*
 * Clips its own measured height to a fixed collapsed size until it is expanded; a new instance
 * starts collapsed.
 */
package com.aldevex.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.aldevex.DimenRes;

public class ExpandableTableLayout extends TableLayout {
    /**
     * Static, so all instances share it; each constructor refreshes it from resources.
     */
    static int collapsedHeight;
    boolean expanded;

    public ExpandableTableLayout(Context context) {
        this(context, null);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public ExpandableTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        collapsedHeight = res.getDimensionPixelSize(DimenRes.expanded_layout_collapsed_height);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!expanded) {
            // Children are still measured at full size; only the reported height changes.
            // resolveSize lets the parent's spec win, e.g. a collapsed height of 120 under an
            // AT_MOST 80 spec gives 80.
            setMeasuredDimension(getMeasuredWidth(), resolveSize(collapsedHeight, heightMeasureSpec));
        }
    }

    public void setExpanded(boolean exp) {
        expanded = exp;

        requestLayout();
    }
}
