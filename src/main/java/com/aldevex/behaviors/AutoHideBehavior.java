package com.aldevex.behaviors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * This is a {@link CoordinatorLayout.Behavior} that works with the {@link FloatingActionButton} to hide or show it when
 * a scroll event occurs.
 */
public class AutoHideBehavior extends FloatingActionButton.Behavior {

    public AutoHideBehavior() {
        super();
    }

    public AutoHideBehavior(Context context, AttributeSet attributeSet) {
        super();
    }

    /**
     * Overrides the one-letter nested-scroll-start hook; vertical scrolls are always accepted, and
     * any other axis falls back to the superclass decision.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                      View directTargetChild, View target, int nestedScrollAxes) {
        // Ensure we react to vertical scrolling
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The superclass runs first so its own handling of the scroll happens before the
        // visibility change below.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // A zero vertical delta leaves the button as it is.
        if (dyConsumed > 0) {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            if (child.getVisibility() == View.VISIBLE) {
                // The callback runs when the hide call finishes, after which the button is made
                // invisible instead of left gone.
                child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton child) {
                        super.onHidden(child);
                        child.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } else if (dyConsumed < 0) {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            if (child.getVisibility() != View.VISIBLE) {
                // Only reached when the button is not visible, so a repeated upward scroll does
                // not re-trigger the show call.
                child.show();
            }
        }
    }

}
