/*
 * Shows a static information dialog whose only behavior is its close button. Closing removes the
 * fragment by its TAG when it is shown as an alert dialog; otherwise it goes back through
 * FragmentNavigator.onBackPressed.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;

public class MlsChangeInfoFragment extends BaseDialogFragment {
    public static final String TAG = MlsChangeInfoFragment.class.getSimpleName();

    @Override
    public int getTitleResId() {
        return StringResources.mls_change_info_dialog_title;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_mls_change_info, container, /*addToParent*/false);
        if (rootView != null) {
            View closeButton = rootView.findViewById(ViewIds.btn_close);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The two display modes close differently: an alert dialog is removed by
                        // its tag, and any other form is closed by a back navigation.
                        if (isAlertDialog()) {
                            FragmentNavigator.removeFragmentByTag(getFragmentManager(), TAG);
                        } else {
                            FragmentNavigator.onBackPressed(getFragmentManager());
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getDefaultThemeId() {
        return -9999;
    }
}
