/*
 * Scroll container that watches vertical touch moves and reports them to a listener. A pull down
 * while the view is scrolled to the top is reported as over-scroll progress. Other moves past the
 * touch slop are reported as up or down, and lifting the finger is reported as release. Every
 * event is still passed to ScrollView, so normal scrolling continues.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.aldevex.DimenRes;

public class MortgageCalculatorScrollView extends ScrollView {

    private OverScrollListener overScrollListener;
    private float touchStartY;
    private float lastY;
    private float dragStartY;
    /**
     * Screen height minus the graph height. For example, 1920 minus 600 gives 1320, so a 660 px
     * drag gives progress 0.5.
     */
    private float pullDistance;

    public MortgageCalculatorScrollView(Context context) {
        super(context);
        initScrollMetrics(context);
    }

    public MortgageCalculatorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollMetrics(context);
    }

    private void initScrollMetrics(Context context) {
        pullDistance = context.getResources().getDisplayMetrics().heightPixels -
                context.getResources().getDimension(DimenRes.mortgage_calculator_graph_height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // Measured against the previous gesture's start on ACTION_DOWN, which then resets
        // touchStartY.
        float distance = Math.abs(ev.getY() - touchStartY);

        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = ev.getY();
                dragStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(overScrollListener != null)
                    overScrollListener.onOverScrollRelease();
                break;
            case MotionEvent.ACTION_MOVE:
                if (distance < slop) {
                    // ignore small movements
                }
                else {
                    // detect over-scroll initiation
                    boolean overScroll = (getScrollY() == 0);
                    // A touch that starts at y 0 skips progress and, at the top, reports release
                    // instead.
                    if(dragStartY > 0) {
                        float progress = (ev.getY() - dragStartY) / pullDistance;
                        // At a pull distance of 1320 px, the 0.01 threshold is about 13 px of
                        // drag.
                        if(overScroll && progress >= .01) {
                            if(overScrollListener != null)
                                overScrollListener.onOverScrollProgress(progress);
                        }
                        else {
                            // we are not over-scrolling
                            if(ev.getY() > lastY) {
                                if (overScrollListener != null)
                                    overScrollListener.onOverScrollDown();
                            }
                            else if(ev.getY() < lastY) {
                                if (overScrollListener != null)
                                    overScrollListener.onOverScrollUp();
                            }
                        }
                    }
                    else {
                        if(overScroll) {
                            if (overScrollListener != null)
                                overScrollListener.onOverScrollRelease();
                        }
                    }
                    // Updated only after the slop is exceeded, so direction is compared against
                    // the last counted move.
                    lastY = ev.getY();
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setOverScrollListener(OverScrollListener listener) {
        this.overScrollListener = listener;
    }

    public interface OverScrollListener {
        void onOverScrollProgress(float progress);
        void onOverScrollUp();
        void onOverScrollDown();
        void onOverScrollRelease();
    }
}
