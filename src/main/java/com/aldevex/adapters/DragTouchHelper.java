package com.aldevex.adapters;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch helpers for lists: dragging items to reorder them (DragCallback), swiping an item away
 * over a coloured background with an icon (SwipeCallback), and a text span that indents the first
 * lines of a text to leave room for an image beside it (ImageIndentSpan).
 */
public class DragTouchHelper {

    /**
     * Reorders the items of a list or grid by drag and drop; the drag is started by the adapter
     * (ItemTouchHelper.startDrag), not by a long press of the helper itself.
     */
    public static class DragCallback extends ItemTouchHelper.Callback {

        public interface ItemMoveListener {
            void movePhoto(int fromPosition, int toPosition);

            void removePhoto(int position);
        }

        final ItemMoveListener listener;

        public DragCallback(ItemMoveListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            listener.movePhoto(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            listener.removePhoto(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Swipes an item away in the given directions, drawing the colour and the icon in the space it
     * leaves.
     */
    public static class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        public interface Listener {
            void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction);
        }

        final int backgroundColorRes;
        final int iconRes;
        final Listener listener;
        final Paint backgroundPaint = new Paint();

        public SwipeCallback(int dragDirs, int swipeDirs, int backgroundColorRes, int iconRes, Listener listener) {
            super(dragDirs, swipeDirs);
            this.backgroundColorRes = backgroundColorRes;
            this.iconRes = iconRes;
            this.listener = listener;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (listener != null) {
                listener.onItemSwiped(viewHolder, direction);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
                View itemView = viewHolder.itemView;
                backgroundPaint.setColor(ContextCompat.getColor(recyclerView.getContext(), backgroundColorRes));
                int left = dX > 0 ? itemView.getLeft() : (int) (itemView.getRight() + dX);
                int right = dX > 0 ? (int) (itemView.getLeft() + dX) : itemView.getRight();
                c.drawRect(left, itemView.getTop(), right, itemView.getBottom(), backgroundPaint);

                Drawable icon = ContextCompat.getDrawable(recyclerView.getContext(), iconRes);
                if (icon != null) {
                    int margin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int top = itemView.getTop() + margin;
                    int iconLeft = dX > 0 ? itemView.getLeft() + margin : itemView.getRight() - margin - icon.getIntrinsicWidth();
                    icon.setBounds(iconLeft, top, iconLeft + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
                    c.save();
                    c.clipRect(left, itemView.getTop(), right, itemView.getBottom());
                    icon.draw(c);
                    c.restore();
                }
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Indents the first lines of a paragraph by a width, leaving room for an image drawn beside
     * them; the lines after flow at full width.
     */
    public static class ImageIndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

        final int width;
        final int lines;

        public ImageIndentSpan(int width, int lines) {
            this.width = width;
            this.lines = lines;
        }

        @Override
        public int getLeadingMarginLineCount() {
            return lines;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return first ? width : 0;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text, int start, int end, boolean first, Layout layout) {
        }
    }
}
