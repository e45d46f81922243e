/*
 * RecyclerView that stops claiming a touch gesture once that gesture has moved further sideways
 * than up and down, so horizontal swipes stay with the touched child. Movement is summed per axis
 * from each ACTION_DOWN, and the check runs on every move.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalScrollRecyclerView extends RecyclerView {

    private float totalDy;
    private float totalDx;
    private float lastX;
    private float lastY;

    public VerticalScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets the totals, and the event still reaches super so
                // RecyclerView sees the start of the gesture.
                totalDy = 0;
                totalDx = 0;
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = e.getX();
                float currentY = e.getY();
                totalDx += Math.abs(currentX - lastX);
                totalDy += Math.abs(currentY - lastY);
                lastX = currentX;
                lastY = currentY;

                // The totals are sums of absolute steps, not net displacement: moves of (5,2) and
                // then (-4,1) give 9 sideways against 3 vertical, so the event is not intercepted;
                // a tie goes to super.
                if(totalDx > totalDy){
                    return false;
                }
        }
        return super.onInterceptTouchEvent(e);
    }
}
