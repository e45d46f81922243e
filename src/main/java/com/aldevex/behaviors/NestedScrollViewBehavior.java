/*
 * Lets an AppBarLayout keep moving after a downward scroll it fully absorbed. While enabled,
 * onNestedPreScroll adds up those scroll steps into accumulated, keeping lastDy and a weak
 * reference to the app bar. onStopNestedScroll then passes the sum to onNestedFling as the
 * vertical velocity and resets all three fields. onStartNestedScroll issues a zero-velocity fling
 * first while enabled.
 */
package com.aldevex.behaviors;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

public class NestedScrollViewBehavior extends AppBarLayout.Behavior {

    boolean enabled;
    int accumulated;
    int lastDy;
    WeakReference<AppBarLayout> appBarRef;

    public NestedScrollViewBehavior(boolean enableScrolling) {
        enabled = enableScrolling;
    }

    public void setScrollEnabled(boolean enableScrolling) {
        enabled = enableScrolling;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout,
                               View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, appBarLayout, target, dx, dy, consumed);
        // An upward step or a disabled behavior discards the sum built so far, so only one
        // unbroken downward run is ever flung.
        if (dy < 0 || !enabled) {
            accumulated = 0;
        } else {
            if (dy > 0 && consumed[1] == dy) {
                // A step counts only when it differs from the previous step by more than 6 pixels,
                // and each counted step adds 18 times its size: dy 10 after lastDy 2 adds 180,
                // while dy 10 after lastDy 8 adds nothing.
                if (6 < Math.abs(lastDy - dy)) {
                    // we consumed the whole scroll; remember the pixels for later
                    appBarRef = new WeakReference<>(appBarLayout);
                    accumulated += dy * 18;
                }
            }
            lastDy = dy;
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                      View directTargetChild, View target, int nestedScrollAxes) {
        if (enabled) {
            onNestedFling(coordinatorLayout, child, target, 0.0F, 0.0F, false);
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target) {
        // When the weak reference has been cleared, no fling happens and the accumulated value
        // stays until an upward or disabled step resets it.
        if (enabled && accumulated > 0 && appBarRef != null && appBarRef.get() != null) {
            onNestedFling(coordinatorLayout, appBarRef.get(), target, 0.0F, accumulated, false);
            accumulated = 0;
            lastDy = 0;
            appBarRef = null;
        }
        super.onStopNestedScroll(coordinatorLayout, abl, target);
    }
}
