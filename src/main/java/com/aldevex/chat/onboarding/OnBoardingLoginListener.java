/*
 * Receives the login values submitted from the onboarding login sheet and logs an analytics event
 * for them. While the view is attached, it runs the stored action's event handler with those
 * values. A LoginResultCallback then sends the resulting request, and the result goes to the
 * stored login callback.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.onboarding.tasks.OnBoardingRequestTask;
import com.aldevex.fragments.OnBoardingLoginFragment;

class OnBoardingLoginListener implements OnBoardingLoginFragment.LoginListener {
    final OnBoardingPresenter presenter;
    final OnBoardingAction action;
    final OnBoardingRequestTask.OnBoardingCallback callback;

    OnBoardingLoginListener(OnBoardingPresenter presenter, OnBoardingAction action, OnBoardingRequestTask.OnBoardingCallback callback) {
        this.presenter = presenter;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onLoginRequested(JsonElement value) {
        HsAnalytics.logEvent("onboarding", "submit login");
        if (presenter.view.isAttached()) {
            // The action is cast to OnBoardingEventHandler, so the action given at construction
            // must implement it. Otherwise a ClassCastException is thrown here.
            presenter.triggerEvent((OnBoardingEventHandler) this.action, value,
                    new LoginResultCallback(this), true);
        }
    }
}
