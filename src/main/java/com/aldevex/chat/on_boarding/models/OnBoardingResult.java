/*
 * Immutable result of one onboarding request, built once and only read through its getters; the
 * value and the next script may both be null.
 */
package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

/**
 * What an onboarding request brought back: the value of the response, and the script the server
 * sent to continue with (null to go on with the request's next step).
 */
public class OnBoardingResult {
    private final OnBoardingAction nextScript;
    private final JsonElement value;
    /**
     * Stored exactly as the builder passes it; this class never derives it from the value.
     */
    private final boolean fromErrorResponse;

    public OnBoardingResult(OnBoardingAction nextScript, JsonElement value, boolean fromErrorResponse) {
        this.nextScript = nextScript;
        this.value = value;
        this.fromErrorResponse = fromErrorResponse;
    }

    public OnBoardingAction getNextScript() {
        return nextScript;
    }

    public JsonElement getValue() {
        return value;
    }

    public boolean isFromErrorResponse() {
        return fromErrorResponse;
    }
}
