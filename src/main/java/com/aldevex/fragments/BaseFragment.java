/*
 * Base fragment that picks its theme id as BaseDialogFragment does: the fragment-container id
 * while FragmentNavigator is offline, otherwise the container id.
 */
package com.aldevex.fragments;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    public int getThemeId() {
        return FragmentNavigator.isOffline() ? getAlertThemeId() : getDefaultThemeId();
    }

    public int getAlertThemeId() { return FragmentNavigator.FRAGMENT_CONTAINER_ID; }
    public int getDefaultThemeId() { return FragmentNavigator.CONTAINER_ID; }

    /**
     * Back hook; false leaves the press unhandled.
     */
    public boolean onBackPressed() {
        return false;
    }

}
