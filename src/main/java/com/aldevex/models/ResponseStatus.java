/*
 * Carries a server status with a message, an error text and title, an agent id, a dialog message
 * and a flag to skip automatic sign-in. hasErrorStatus and hasMessage turn the raw strings into
 * checks, and getErrorTitle supplies a fixed title when none was given. The class is Serializable
 * with a fixed serialVersionUID.
 */
package com.aldevex.models;

import android.text.TextUtils;

import java.io.Serializable;

public class ResponseStatus extends BaseResponse implements Serializable {

    private static final long serialVersionUID = -1004622707419022066L;
    private String status;
    private String message;
    private String error;
    private String errorTitle;
    private String agentId;
    private String successMessage;
    private boolean skipAutoSignIn;

    public String getAgentId() {
        return agentId;
    }

    /**
     * The dialog message is stored in the successMessage field; its getter and setter use
     * different names for the same value.
     */
    public String getDialogMessage() {
        return successMessage;
    }

    public String getError() {
        return error;
    }

    public String getErrorTitle() {
        // A null or empty title falls back to the fixed text below.
        if (TextUtils.isEmpty(errorTitle)) {
            return "We've spotted an error";
        }
        return this.errorTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasErrorStatus() {
        // Only "error", in any letter case, counts; null or any other status gives false.
        return "error".equalsIgnoreCase(status);
    }

    public boolean hasMessage() {
        return !TextUtils.isEmpty(message);
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setDialogMessage(String dialogMessage) {
        this.successMessage = dialogMessage;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSkipAutoSignIn(boolean skipAutoSignIn) {
        this.skipAutoSignIn = skipAutoSignIn;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the flag set by setSkipAutoSignIn, which is false unless set.
     */
    public boolean shouldSkipAutoLogin() {
        return this.skipAutoSignIn;
    }
}
