/*
 * Sends a confirm-phone action to the presenter's sendRequest once its event handler has produced
 * it. The presenter and the request callback come from the ConfirmPhoneNumberListener that created
 * this object, and the dispatch flag is ignored.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class ConfirmPhoneNumberCallback implements OnBoardingAction.ActionListener {
    final ConfirmPhoneNumberListener listener;

    ConfirmPhoneNumberCallback(ConfirmPhoneNumberListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionEvaluated(OnBoardingAction confirmAction, JsonElement currentValue,
                                  boolean dispatch) {
        listener.presenter.sendRequest(confirmAction, currentValue, listener.callback);
    }

}
