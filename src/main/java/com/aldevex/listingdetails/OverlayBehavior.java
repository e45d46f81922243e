/*
 * CoordinatorLayout behavior that blocks touches to the views below its child whenever that child
 * is visible.
 */
package com.aldevex.listingdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Behavior of a view laid over the listing page (the request form sheet): while it is shown, the
 * views below it get no touches.
 */
public class OverlayBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * The no-argument constructor serves attaching in code; the two-argument one serves inflation
     * from a layout.
     */
    public OverlayBehavior() {
        super();
    }

    public OverlayBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean blocksInteractionBelow(@NonNull CoordinatorLayout parent, @NonNull View child) {
        // INVISIBLE and GONE both count as hidden, so touches pass through to the views below in
        // those states.
        return child.getVisibility() == View.VISIBLE;
    }
}
