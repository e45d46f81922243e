/*
 * Holds one transition resource id, copied from the generated R class.
 */
package com.aldevex;

/**
 * Transition resource ids, equal to the generated R ids.
 */
public final class TransitionResourceIds {
    public static final int bounds_change_transition = R.transition.bounds_change_transition;
}
