/*
 * Carries the onboarding script that the chat server sends when it refuses the session. The
 * catcher reads the action to start onboarding with and the state serialized as JSON text.
 */
package com.aldevex.chat.exceptions;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;

import org.json.JSONObject;

/**
 * The chat server refused the session and sent a script to sign in with: the action to start the
 * onboarding with and the properties it starts from.
 */
public class ChatAuthenticationException extends Exception {
    private final OnBoardingAction action;
    private final JSONObject properties;

    public ChatAuthenticationException(OnBoardingAction action, JSONObject properties) {
        // The message is fixed; the data for the retry is in action and properties.
        super("Chat authentication required");
        this.action = action;
        this.properties = properties;
    }

    public OnBoardingAction getAction() {
        return action;
    }

    /**
     * The properties as JSON text ("{}" when there are none).
     */
    public String getState() {
        return properties != null ? properties.toString() : "{}";
    }
}
