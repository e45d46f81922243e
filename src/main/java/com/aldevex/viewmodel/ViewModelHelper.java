/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.aldevex.viewmodel;

import android.app.Activity;

/**
 * Helpers for a screen's state.
 */
public final class ViewModelHelper {

    private ViewModelHelper() {
    }

    /**
     * Rebuilds the screen, so that what it shows is read again (e.g. after an action that may
     * have changed it).
     */
    public static void reload(Activity activity) {
        // A null activity, or one that is already finishing, is left alone.
        if (activity != null && !activity.isFinishing()) {
            activity.recreate();
        }
    }
}
