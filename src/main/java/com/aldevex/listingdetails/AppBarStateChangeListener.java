package com.aldevex.listingdetails;

import com.google.android.material.appbar.AppBarLayout;

/**
 * This class provides a custom listener to translate offset info from the AppBarLayout
 * to provide EXPANDED, COLLAPSED or IDLE state. Threshold allows for the collapse effect
 * to begin prior to the bar being fully collapsed.
 * Note: extending class has to implement onStateChanged() for specific behaviors.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    private int collapseThreshold;

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts IDLE, so a first offset in the idle band reports nothing.
     */
    private AppBarStateChangeListener.State state = AppBarStateChangeListener.State.IDLE;

    public AppBarStateChangeListener(int collapseThreshold) {
        this.collapseThreshold = collapseThreshold;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // An offset of exactly 0 means fully expanded; the callback fires only on a change of
        // state, never on repeated offsets within one state.
        if (i == 0) {
            if (state != AppBarStateChangeListener.State.EXPANDED) {
                onStateChanged(appBarLayout, AppBarStateChangeListener.State.EXPANDED);
            }
            state = AppBarStateChangeListener.State.EXPANDED;
        } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange() - collapseThreshold) {
            if (state != AppBarStateChangeListener.State.COLLAPSED) {
                onStateChanged(appBarLayout, AppBarStateChangeListener.State.COLLAPSED);
            }
            state = AppBarStateChangeListener.State.COLLAPSED;
        } else {
            if (state != AppBarStateChangeListener.State.IDLE) {
                onStateChanged(appBarLayout, AppBarStateChangeListener.State.IDLE);
            }
            state = AppBarStateChangeListener.State.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarStateChangeListener.State state);
}
