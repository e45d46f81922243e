/*
 * Shows a choice of sign-in methods and reports the pick to one AuthTypeListener as a string. The
 * three method buttons give "mls", "email" and "sms"; the cancel button and the back key give
 * null. The listener comes from setListener, and until it is set every choice is dropped. Each
 * button is looked up on its own, so one missing from the layout simply gets no handler.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;

public class OnBoardingChooseAuthFragment extends BaseDialogFragment {

    public static final String TAG = OnBoardingChooseAuthFragment.class.getSimpleName();

    private AuthTypeListener listener;

    /**
     * All choices pass through here, so the null listener needs checking only once.
     */
    private void notifyListener(String type) {
        if (listener != null) {
            listener.onAuthTypeSelected(type);
        }
    }

	public static OnBoardingChooseAuthFragment newInstance() {
		OnBoardingChooseAuthFragment fragment = new OnBoardingChooseAuthFragment();
		Bundle args = new Bundle();
		// The Bundle is empty; this fragment reads nothing from its arguments.
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public boolean onBackPressed() {
        // Back counts as cancel and gives the listener the same null as the cancel button.
        notifyListener(null);

        // Even if no listeners trigger, consume back key
        return true;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_choose_auth_type, container, false);
        if (rootView != null) {
            View button = rootView.findViewById(ViewIds.btn_mls_id);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyListener("mls");
                    }
                });
            }
            button = rootView.findViewById(ViewIds.btn_email);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyListener("email");
                    }
                });
            }
            button = rootView.findViewById(ViewIds.btn_phone_number);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyListener("sms");
                    }
                });
            }
            button = rootView.findViewById(ViewIds.btn_cancel);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyListener(null);
                    }
                });
            }
        }
        return rootView;
    }

    public void setListener(AuthTypeListener listener) {
        this.listener = listener;
    }

	@Override
	public int getTitleResId() {
		return 0;
	}

    public interface AuthTypeListener {
        void onAuthTypeSelected(String type);
    }

}
