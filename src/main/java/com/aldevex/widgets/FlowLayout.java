/*
 * A container that places children left to right and wraps them onto new lines, like words in a
 * paragraph. onMeasure measures each child, picks its line and stores its top-left corner in the
 * child's LayoutParams; onLayout then places every child at those stored points, so layout depends
 * on a measure pass having run first. Gaps come from the layout's spacing attributes, which a
 * child may override, and a child can force the next one onto a new line. drawChild draws small
 * guide marks over gaps and line breaks with the shared paint.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.StyleableRes;

public class FlowLayout extends ViewGroup {
    /**
     * Default gap in pixels between children on a line, used when a child sets no gap of its own.
     */
    private int horizontalSpacing;
    /**
     * Gap in pixels between lines; children cannot override it.
     */
    private int verticalSpacing;

    private Paint paint;

    public FlowLayout(Context context) {
        this(context, null);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepting only this class keeps the casts in onMeasure, onLayout and drawChild valid;
        // other params are converted by generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Marks only gaps set on the child itself: a bar at the child's right edge, a line across
        // the gap and a bar at its far end, each bar 8 px tall and centred on the child's middle.
        if (lp.horizontalSpacing > 0) {
            float lx = child.getRight();
            float ly = child.getTop() + child.getHeight() / 2.0F;
            int spacing = 8;
            canvas.drawLine(lx, ly - spacing / 2, lx, ly + spacing / 2, paint);
            canvas.drawLine(lx, ly, lx + lp.horizontalSpacing, ly, paint);
            canvas.drawLine(lx + lp.horizontalSpacing, ly - spacing / 2, lx
                    + lp.horizontalSpacing, ly + spacing / 2, paint);
        }

        // A break is marked with a hook running 6 px down from the child's middle and then 6 px
        // right.
        if (lp.breakLine) {
            int size = 12;
            float lx = child.getRight();
            float ly = child.getTop() + child.getHeight() / 2.0F;
            canvas.drawLine(lx, ly, lx, ly + size / 2, paint);
            canvas.drawLine(lx, ly + size / 2, lx + size / 2,
                    ly + size / 2, paint);
        }
        return more;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // left and top were set by the last onMeasure and already include padding; the child
            // keeps its measured size.
            int childLeft = params.left;
            int childTop = params.top;
            int childRight = childLeft + child.getMeasuredWidth();
            int childBottom = childTop + child.getMeasuredHeight();
            child.layout(childLeft, childTop, childRight, childBottom);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Right limit children may reach: with size 200 and right padding 10, a child starting at
        // 150 and 50 wide ends at 200 > 190 and wraps.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // With an unspecified width nothing wraps, not even after a break flag, so all children
        // stay on one line.
        boolean hasWidthSize = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        boolean breakLine = false;

        final int paddingLeft = getPaddingLeft();
        int childLeft = paddingLeft;
        int childTop = getPaddingTop();
        int childBottom = 0;
        int maxLineWidth = 0;
        int maxLineHeight = 0;
        int spacing = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            LayoutParams params = (LayoutParams) child.getLayoutParams();
            spacing = horizontalSpacing;
            // A child's own gap of 0 or more replaces the layout-wide gap; -1 means unset.
            if (params.horizontalSpacing >= 0) {
                spacing = params.horizontalSpacing;
            }

            // breakLine here holds the previous child's flag, so a flagged child ends its line and
            // the next child starts the new one.
            if (hasWidthSize && (breakLine || childLeft + child.getMeasuredWidth() > width)) {
                childTop += maxLineHeight + verticalSpacing;

                // Records the finished line's right end, less one gap, as a width candidate.
                maxLineWidth = Math.max(maxLineWidth, childLeft - spacing);

                childLeft = paddingLeft;

                maxLineHeight = 0;
            }

            maxLineHeight = Math.max(maxLineHeight, child.getMeasuredHeight());
            params.left = childLeft;
            params.top = childTop;

            childLeft += child.getMeasuredWidth() + spacing;

            breakLine = params.breakLine;
        }
        // With top padding 5, line heights 30 and 20 and vertical spacing 4, the second line
        // starts at 39, so childBottom is 59 plus the bottom padding.
        childBottom = childTop + maxLineHeight + getPaddingBottom();

        // The last line counts too, also when its child started it. This drops the gap added after
        // the last child. With paddingLeft 10, widths 50 and 40 and spacing 8, this gives
        // 116 - 8 = 108 before right padding. With no children the width is just both paddings.
        maxLineWidth = Math.max(maxLineWidth, childLeft - spacing);

        maxLineWidth += getPaddingRight();

        // resolveSize keeps an exact size from the spec, caps the computed size under an upper
        // limit, and otherwise uses it as computed.
        setMeasuredDimension(resolveSize(maxLineWidth, widthMeasureSpec), resolveSize(childBottom, heightMeasureSpec));
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defSyle) {
        super(context, attrs, defSyle);
        // Both spacing attributes default to 0 px, and the array is recycled even if reading
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.FlowLayout);
        try {
            horizontalSpacing = a.getDimensionPixelSize(StyleableRes.FlowLayout_horizontalSpacing, 0);
            verticalSpacing = a.getDimensionPixelSize(StyleableRes.FlowLayout_verticalSpacing, 0);
        } finally {
            a.recycle();
        }

        // Paint with 2 px strokes for the guide marks drawn in drawChild.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0x00FF0000);
        paint.setStrokeWidth(2);
    }

    @Override
    public FlowLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp.width, lp.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * The horizontal spacing associated with this LayoutParams.
         */
        public int horizontalSpacing;

        /**
         * The flag indicating whether the view needs to be displayed in a new
         * line.
         */
        public boolean breakLine;

        /**
         * Top-left corner of the child relative to this layout, written by onMeasure and read by
         * onLayout.
         */
        int left;

        int top;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, StyleableRes.FlowLayout_LayoutParams);
            try {
                // The -1 default marks the gap as unset so the layout-wide spacing applies.
                horizontalSpacing = a.getDimensionPixelSize(StyleableRes.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
                breakLine = a.getBoolean(StyleableRes.FlowLayout_LayoutParams_layout_breakLine, false);
            } finally {
                a.recycle();
            }

        }

        /**
         * Params built here keep only width and height: horizontalSpacing stays 0, which onMeasure
         * treats as a set gap of zero, and breakLine stays false.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

}
