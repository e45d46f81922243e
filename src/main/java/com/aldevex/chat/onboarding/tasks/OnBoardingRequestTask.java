/*
 * Sends one request step to the chat server off the main thread and turns the outcome into exactly
 * one callback on the main thread. The step's endpoint, method, server-script permission and next
 * action go to the API client together with the value and credentials. A server error, or a
 * success with no value, becomes onRequestFailed; otherwise onRequestComplete gets the response
 * value and the script the server sent.
 */
package com.aldevex.chat.onboarding.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingResult;
import com.aldevex.exceptions.AldeVexException;

/**
 * Sends the value of an onboarding request step to the chat server and reports the response value
 * with the script the server sent to continue with (null to go on with the step's next one).
 */
public class OnBoardingRequestTask extends AsyncTask<Void, Void, OperationResult<OnBoardingResult>> {

    public interface OnBoardingCallback {
        void onRequestComplete(OnBoardingAction action, JsonElement value, OnBoardingAction nextAction);

        void onRequestFailed(Exception e, OnBoardingAction action, JsonElement value);
    }

    /**
     * May be null; onPostExecute then does nothing.
     */
    private final OnBoardingCallback callback;
    private final JsonElement value;
    private final OnBoardingAction request;
    private final String username;
    private final String password;

    public OnBoardingRequestTask(OnBoardingCallback callback, JsonElement value, OnBoardingAction request, String username, String password) {
        this.callback = callback;
        this.value = value;
        this.request = request;
        this.username = username;
        this.password = password;
    }

    @Override
    protected OperationResult<OnBoardingResult> doInBackground(Void... params) {
        // An action that is not an OnBoardingRequest is served by a default OnBoardingRequest for
        // endpoint, method and next, while the callbacks still receive the original action.
        OnBoardingRequest step = request instanceof OnBoardingRequest ? (OnBoardingRequest) request : new OnBoardingRequest();
        return ChatApiClient.createForm().sendRequest(step.getEndpoint(), step.getMethod(), value,
                step.allowsServerScript(), step.getNext(), 0, username, password);
    }

    @Override
    protected void onPostExecute(OperationResult<OnBoardingResult> result) {
        if (callback == null) {
            return;
        }
        if (result.hasError()) {
            // Failure callbacks get back the step and the value that was sent with it.
            callback.onRequestFailed(result.getError(), request, value);
        } else if (result.getValue() == null) {
            // A response with no error but no value is reported as a failure with the localized
            // server error message.
            callback.onRequestFailed(new AldeVexException(BaseApplication.getApp().getString(StringResources.error_server_code_3)), request, value);
        } else {
            callback.onRequestComplete(request, result.getValue().getValue(), result.getValue().getNextScript());
        }
    }
}
