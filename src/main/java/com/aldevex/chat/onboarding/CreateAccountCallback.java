/*
 * Sends a create-account action to the presenter's sendRequest once its event handler has produced
 * it. The presenter and request callback come from the CreateAccountListener that created this
 * object, and the dispatch flag is ignored.
 */
package com.aldevex.chat.onboarding;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

class CreateAccountCallback implements OnBoardingAction.ActionListener {
    final CreateAccountListener listener;

    CreateAccountCallback(CreateAccountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActionEvaluated(OnBoardingAction createAccountAction, JsonElement currentValue,
                                  boolean dispatch) {
        listener.presenter.sendRequest(createAccountAction, currentValue, listener.callback);
    }
}
