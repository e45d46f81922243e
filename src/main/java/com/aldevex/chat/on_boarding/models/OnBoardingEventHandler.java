package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * A step that waits for something to happen (the user answered, a request came back, a message
 * was shown) and then continues the script with the result.
 */
public interface OnBoardingEventHandler {
    /**
     * shouldContinue is false when the user cancelled instead of answering.
     */
    void onEvent(JsonElement result, OnBoardingAction.ActionListener listener, boolean shouldContinue) throws ChatPermissionException;
}
