package com.aldevex.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import java.lang.reflect.Field;

/**
 * This LayoutManager wraps the size of either the RecyclerView's width or height depending on its
 * orientation if the corresponding measure spec is not EXACTLY.
 * <p/>
 * Items are measured synchronously, so this should <b>NOT</b> be used for lists with a lot of items.
 * <p/>
 * The inset decorations of each child are forcibly dirtied each measure, so that each view wraps
 * its content.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {

    /**
     * Cache of the last measured item's [width, height].
     */
    private final int cachedSize[] = new int[2];

    /**
     * Default size for the cache, used before anything has been measured.
     */
    private int defaultSize = 100;

    private int layoutMode = 0;

    /**
     * Output argument reused by calculateItemDecorationsForChild, so no Rect is allocated per
     * child.
     */
    private final Rect tempRect = new Rect();
    private boolean measureSkipped;
    private final RecyclerView recyclerView = null;

    public WrapLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * The size argument is ignored under UNSPECIFIED, so 0 is only a placeholder.
     */
    public static int makeUnspecifiedSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * See if we are still allowed to access reflection.
     */
    private static boolean reflectionEnabled = true;

    /**
     * Field reference used to forcibly dirty the RecyclerView.LayoutParams insets dirty flag
     */
    private static Field insetsDirtyField;

    /**
     * Static, so one failed lookup turns off insets dirtying for every instance for the rest of
     * the process.
     */
    private static void disableReflection() {
        reflectionEnabled = false;
    }

    /**
     * Force the invalidation of the insets through reflection, so that the real size of each child
     * can be measured again.
     *
     * @param layoutParams - RecyclerView.LayoutParams
     */
    private static void forceInsetsDirty(RecyclerView.LayoutParams layoutParams) {
        if (!reflectionEnabled) {
            return;
        }

        try {
            if (insetsDirtyField == null) {
                // The field is found once and cached in a static reference for all later calls.
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(layoutParams, true);
        } catch (NoSuchFieldException e) {
            disableReflection();
        } catch (IllegalAccessException e) {
            disableReflection();
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);

        int parentWidth = View.MeasureSpec.getSize(widthSpec);
        int parentHeight = View.MeasureSpec.getSize(heightSpec);

        // Whether the parent limits the size.
        boolean canMeasureWidth = widthMode != View.MeasureSpec.UNSPECIFIED;
        boolean canMeasureHeight = heightMode != View.MeasureSpec.UNSPECIFIED;

        // Whether the size is fixed by the parent.
        boolean exactWidthSpec = widthMode == View.MeasureSpec.EXACTLY;
        boolean exactHeightSpec = heightMode == View.MeasureSpec.EXACTLY;

        // When both dimensions are exact, let the super measure.
        if ((exactWidthSpec && exactHeightSpec)) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        // Otherwise the sizes are measured from the items, depending on the orientation.
        int measuredWidth = 0;
        int measuredHeight = 0;

        // Initialize the cached size if nothing has been measured yet.
        boolean verticalMode = getOrientation() == RecyclerView.VERTICAL;
        initCachedSize(parentWidth, parentHeight, verticalMode);

        // Drops the scrapped and cached views so getViewForPosition below returns views bound
        // again for measuring.
        recycler.clear();

        int fullState = state.getItemCount();
        // Only currently attached children are counted. With none attached, both sums stay 0 and
        // the result is padding only.
        int childCount = getChildCount();
        if (verticalMode) {

            for (int i = 0; i < childCount; i++) {
                if (!measureSkipped) {
                    if (i < fullState) {
                        measureChild(recycler, i, parentWidth, makeUnspecifiedSpec(), cachedSize);
                    } else {
                        // skipItem does nothing, so cachedSize keeps the previous item's size and
                        // that size is still added below.
                        skipItem(i);
                    }
                }

                // Always increment
                measuredHeight += cachedSize[1];

                // The width can only be the measured width of the first item in this list
                // given the orientation constraint.
                //
                // 0 and 1 are [width, height]
                if (i == 0) {
                    measuredWidth = cachedSize[0];
                }

                // Exit early if we have reached the height limit
                if (canMeasureHeight && measuredHeight >= parentHeight) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < childCount; i++) {

                if (!measureSkipped) {
                    if (i < fullState) {
                        measureChild(recycler, i, makeUnspecifiedSpec(), parentHeight, cachedSize);
                    } else {
                        skipItem(i);
                    }
                }

                // Always increment
                measuredWidth += cachedSize[0];

                // The height can only be the measured height of the first item in this list
                // given the orientation constraint.
                //
                // 0 and 1 are [width, height]
                if (i == 0) {
                    measuredHeight = cachedSize[1];
                }

                // Exit early if we have reached the width limit
                if (canMeasureWidth && measuredWidth >= parentWidth) {
                    break;
                }
            }
        }

        // Assign reference values of the parent if we are exact, otherwise determine the size
        int width, height;
        // Example: items of height 40, 50 and 60 sum to 150. With padding 16 the height is 166,
        // and an AT_MOST limit of 120 clamps it to 120.
        if (exactWidthSpec) {
            width = parentWidth;
        } else {
            // Constrain the width by the parent if we can measure it.
            width = measuredWidth + (getPaddingLeft() + getPaddingRight());

            if (canMeasureWidth) {
                width = Math.min(width, parentWidth);
            }
        }

        if (exactHeightSpec) {
            height = parentHeight;
        } else {
            // Constrain the height by the parent if we can measure it.
            height = measuredHeight + (getPaddingTop() + getPaddingBottom());

            if (canMeasureHeight) {
                height = Math.min(height, parentHeight);
            }
        }

        // Final calculation
        setMeasuredDimension(width, height);

        if (recyclerView != null && this.layoutMode == 1) {
            int newType;
            // Whether the measured size has reached the parent's limit in the scrolling direction.
            boolean needsTempCaching = verticalMode
                    ? ((canMeasureHeight && height >= parentHeight))
                    : ((canMeasureWidth && width >= parentWidth));

            newType = needsTempCaching ? 0 : 2;
            ViewCompat.setOverScrollMode(recyclerView, newType);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // LinearLayoutManager's constructor calls setOrientation before this class's fields are
        // set, so cachedSize can still be null here.
        if (cachedSize != null && getOrientation() != orientation) {
            // Zeroed so initCachedSize seeds values for the new orientation on the next measure.
            cachedSize[0] = 0;
            cachedSize[1] = 0;
        }

        super.setOrientation(orientation);
    }

    private void initCachedSize(int parentWidth, int parentHeight, boolean verticalMode) {
        // Seeds only when nothing is cached. The cross axis takes the parent size and the
        // scrolling axis takes defaultSize, e.g. vertical gives [parentWidth, 100].
        if (cachedSize[0] == 0 && cachedSize[1] == 0) {

            if (verticalMode) {
                cachedSize[0] = parentWidth;
                cachedSize[1] = defaultSize;
            } else {
                cachedSize[0] = defaultSize;
                cachedSize[1] = parentHeight;
            }
        }
    }

    private void skipItem(int viewPosition) {
    }

    private void measureChild(RecyclerView.Recycler recycler, int viewPosition, int widthSpec, int heightSpec, int[] dimensions) {
        final View child;
        try {
            child = recycler.getViewForPosition(viewPosition);
        } catch (IndexOutOfBoundsException e) {
            // No view for this position
            return;
        }

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int horizontalMargin = p.leftMargin + p.rightMargin;
        int verticalMargin = p.topMargin + p.bottomMargin;

        // Force the view's inset decorations to be dirty so that each child wraps their content appropriately.
        forceInsetsDirty(p);

        // Decorations first
        calculateItemDecorationsForChild(child, tempRect);
        int decorationHorizontal = getLeftDecorationWidth(child) + getRightDecorationWidth(child);
        int decorationVertical = getTopDecorationHeight(child) + getBottomDecorationHeight(child);
        // Space taken outside the child (padding, margins and decorations), which is subtracted
        // from the parent spec when deriving the child spec.
        int availableWidth = horizontalPadding + horizontalMargin + decorationHorizontal;
        int availableHeight = verticalPadding + verticalMargin + decorationVertical;

        int probeWidthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(widthSpec, availableWidth, p.width, canScrollHorizontally());
        int probeHeightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(heightSpec, availableHeight, p.height, canScrollVertically());
        child.measure(probeWidthSpec, probeHeightSpec);
        // Reported sizes include decorations and margins, matching what the caller adds up per
        // item.
        dimensions[0] = getDecoratedMeasuredWidth(child) + p.leftMargin + p.rightMargin;
        dimensions[1] = getDecoratedMeasuredHeight(child) + p.bottomMargin + p.topMargin;

        // Dirty the insets again before recycling the view
        forceInsetsDirty(p);
        // The probe view goes back to the pool so the real layout pass can reuse it.
        recycler.recycleView(child);
    }
}
