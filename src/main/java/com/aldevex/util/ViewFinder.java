/*
 * A null-tolerant findViewById; findView makes the same call under a second name.
 */
package com.aldevex.util;

import android.view.View;

/**
 * Looks up the views of list rows.
 */
public class ViewFinder {

    /**
     * The view with the given id inside root, or null (also when root is null).
     */
    public static View find(View root, int id) {
        return root != null ? root.findViewById(id) : null;
    }

    public static View findView(View root, int id) {
        return find(root, id);
    }
}
