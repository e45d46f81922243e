/*
 * Tells the onboarding runner why a step stopped, and which of the two constructors was used
 * decides the kind. shouldRestartOnBoarding separates the two kinds. Only the permission kind
 * carries the action, its value and the permissions to request.
 */
package com.aldevex.chat.exceptions;

import com.google.gson.JsonElement;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;

/**
 * Thrown by an onboarding step that cannot go on: either the script is broken (a step has no
 * next step) and the onboarding must restart, or the step needs device permissions first and is
 * to be run again with its value once they were asked for.
 */
public class ChatPermissionException extends Exception {
    private final boolean restartOnBoarding;
    private OnBoardingAction currentAction;
    private JsonElement currentValue;
    /**
     * Starts as an empty array, so the restart kind still returns a non-null array of permissions.
     */
    private String[] permissions = new String[0];

    public ChatPermissionException(boolean restartOnBoarding) {
        super(restartOnBoarding ? "Onboarding script ended unexpectedly" : "Permission required");
        this.restartOnBoarding = restartOnBoarding;
    }

    public ChatPermissionException(OnBoardingAction currentAction, JsonElement currentValue, String... permissions) {
        // Reuses the first constructor with false, so the message becomes "Permission required"
        // and no restart is asked for.
        this(false);
        this.currentAction = currentAction;
        this.currentValue = currentValue;
        this.permissions = permissions;
    }

    public boolean shouldRestartOnBoarding() {
        return restartOnBoarding;
    }

    public OnBoardingAction getCurrentAction() {
        return currentAction;
    }

    public JsonElement getCurrentValue() {
        return currentValue;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
