/*
 * Shows a message dialog a limited number of times. Each start of a new instance adds one to a
 * view count kept in shared preferences, and shouldShow tells callers to stop once that count
 * reaches 3.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;

public class MessageAnyOneFragment extends BaseDialogFragment {
    public static final String TAG = MessageAnyOneFragment.class.getSimpleName();
    /**
     * Stops recordView from counting again when onStart runs more than once for this instance.
     */
    boolean viewRecorded;

    /**
     * True while the stored count is 0, 1 or 2; after three recorded views it returns false.
     */
    public static boolean shouldShow() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        int viewCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0);

        return viewCount < 3;
    }

    public static MessageAnyOneFragment newInstance() {
        MessageAnyOneFragment fragment = new MessageAnyOneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

     void recordView() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        SharedPreferences.Editor editPrefs = prefs.edit();

        int viewCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0);

        // The pre-increment stores the new count; apply writes it to disk in the background.
        editPrefs.putInt("fragment_messageAnyOneSeenCount", ++viewCount);
        editPrefs.apply();

        viewRecorded = true;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_message_any_one, container, false);
        if (view != null) {
            View closeButton = view.findViewById(android.R.id.closeButton);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Added without a back stack entry, so it is removed itself (popping the
                        // back stack would close the conversation beneath it)
                        FragmentNavigator.removeFragmentByTag(getFragmentManager(), TAG);
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel, such as a back press or an outside tap, is routed to onErrorDismissed after
        // the normal handling.
        onErrorDismissed();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!viewRecorded) {
            recordView();
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }
}
