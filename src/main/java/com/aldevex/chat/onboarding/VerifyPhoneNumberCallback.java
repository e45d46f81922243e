/*
 * Sends a verify-code action to the presenter's sendRequest once its event handler has produced
 * it. The presenter and request callback come from the VerifyPhoneNumberListener that created this
 * object, and the dispatch flag is ignored.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class VerifyPhoneNumberCallback implements OnBoardingAction.ActionListener {
    final VerifyPhoneNumberListener listener;

    VerifyPhoneNumberCallback(VerifyPhoneNumberListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionEvaluated(OnBoardingAction verifyAction, JsonElement currentValue,
                                  boolean dispatch) {
        listener.presenter.sendRequest(verifyAction, currentValue, listener.callback);
    }
}
