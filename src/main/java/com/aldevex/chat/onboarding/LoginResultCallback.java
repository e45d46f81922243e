/*
 * Sends a login action to the presenter's sendRequest once its event handler has produced it. The
 * presenter and request callback come from the OnBoardingLoginListener that created this object,
 * and the dispatch flag is ignored.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class LoginResultCallback implements OnBoardingAction.ActionListener {
    final OnBoardingLoginListener listener;

    LoginResultCallback(OnBoardingLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionEvaluated(OnBoardingAction loginAction, JsonElement currentValue,
                                  boolean dispatch) {
        listener.presenter.sendRequest(loginAction, currentValue, listener.callback);
    }
}
