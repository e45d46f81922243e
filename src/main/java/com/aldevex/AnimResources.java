/*
 * Republishes the activity fade-in and fade-out animation ids as plain Java constants.
 */
package com.aldevex;

/**
 * View animation resource ids, equal to the generated R ids.
 */
public final class AnimResources {
    public static final int activity_fade_in = R.anim.activity_fade_in;
    public static final int activity_fade_out = R.anim.activity_fade_out;
}
