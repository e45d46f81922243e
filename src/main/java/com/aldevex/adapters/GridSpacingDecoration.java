package com.aldevex.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The constructor's leadingViews value is stored in spanCount; every spanCount-th position is
 * treated as a full-width row with no side insets.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
  private int columnCount;
  private int spacing;
  private int halfSpacing;
  private int spanCount;
  private boolean useSpanPattern;

  public GridSpacingDecoration(int leadingViews, int columnCount, int spacingDP) {
    this(leadingViews, columnCount, spacingDP, false);
  }

  public GridSpacingDecoration(int leadingViews, int columnCount, int spacingDP, boolean useSpanPattern) {
    this.spanCount = leadingViews;
    this.columnCount = columnCount;
    this.spacing = spacingDP;
    // Integer division, so an odd spacing loses one unit; for example 9 gives 4 on each side.
    this.halfSpacing = spacingDP / 2;
    this.useSpanPattern = useSpanPattern;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    // Apply a little padding at the bottom of every item
    outRect.bottom = this.spacing;

    // Look up this item's adapter position
    int position = parent.getChildAdapterPosition(view);

    // First check to see if we have any leading views. If so, don't apply corner adjustments
    if (this.spanCount > 0 && position % this.spanCount == 0) {
      outRect.left = 0;
      outRect.right = 0;
      return;
    }

    if (this.useSpanPattern) {
        // The pattern mode assumes positions 1 to 5 within each group; any other remainder leaves
        // the side insets unchanged. spanCount must be nonzero here, or the modulo throws.
        int relativePos = position % this.spanCount;
        switch (relativePos) {
            case 1:
            case 3:
                outRect.left = 0;
                outRect.right = this.halfSpacing;
                break;
            case 2:
            case 5:
                outRect.left = this.halfSpacing;
                outRect.right = 0;
                break;
            case 4:
                outRect.left = this.halfSpacing;
                outRect.right = this.halfSpacing;
                break;
        }

        return;
    }

    // Now adjust this item's relative position to not take into account any leading views
    int adjustedPosition = position;
    if (this.spanCount != 0) {
      // Subtracts the leading views seen so far, counting this group's own. With spanCount 5,
      // position 7 becomes 7 - (1 + 1) = 5.
      adjustedPosition -= (position / this.spanCount) + 1;
    }

    // columnCount must be nonzero. With a single column, every item matches column 0 and gets
    // right padding only.
    int column = adjustedPosition % this.columnCount;
    if (column == 0) {
      // Apply padding on the right only
      outRect.left = 0;
      outRect.right = this.halfSpacing;
    } else if (column == this.columnCount - 1) {
      // Apply padding on the left only
      outRect.left = this.halfSpacing;
      outRect.right = 0;
    } else {
      // Apply padding on both the left and right
      outRect.left = this.halfSpacing;
      outRect.right = this.halfSpacing;
    }
  }
}
