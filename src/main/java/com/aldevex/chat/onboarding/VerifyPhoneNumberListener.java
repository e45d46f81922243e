/*
 * Receives the verification code submitted from the verify-phone sheet and logs an analytics event
 * for it. While the view is attached, it runs the stored action's event handler with that value. A
 * VerifyPhoneNumberCallback then sends the resulting request, and the result goes to the stored
 * callback.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.fragments.VerifyPhoneNumberFragment;

class VerifyPhoneNumberListener implements VerifyPhoneNumberFragment.OnCodeSubmittedListener {
    final OnBoardingPresenter presenter;
    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingCallback callback;

    VerifyPhoneNumberListener(OnBoardingPresenter presenter, OnBoardingAction action, OnBoardingRequestTask.OnBoardingCallback callback) {
        this.presenter = presenter;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onCodeSubmitted(JsonElement value) {
        HsAnalytics.logEvent("onboarding", "submit verification code");
        if (presenter.view.isAttached()) {
            // The action is cast to OnBoardingEventHandler, so the action given at construction
            // must implement it. Otherwise a ClassCastException is thrown here.
            presenter.triggerEvent((OnBoardingEventHandler) this.action, value,
                    new VerifyPhoneNumberCallback(this), true);
        }
    }
}
