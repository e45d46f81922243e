/*
 * Registers a push token through three entry paths: a given token, the current token unless
 * already sent, or the current token fetched from Firebase. Fetching is asynchronous and its
 * completion starts the task, whose background step calls the chat server and whose main-thread
 * step records the outcome in PushPreferences before calling back. Every path ends in at most one
 * callback with SUCCESS or ERROR, and a null callback is allowed throughout.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.push.PushPreferences;

import timber.log.Timber;

/**
 * Registers this device's Firebase push token with the chat server
 * (POST {chat}/profile/me/address/push).
 */
public class FcmRegisterDeviceTask extends AsyncTask<Void, Void, OperationResult<Boolean>> {

    public enum Result {
        SUCCESS,
        ERROR
    }

    public interface RegisterDeviceCallback {
        /**
         * @param message the token on success, else the error message
         */
        void onResult(Result result, String message);
    }

    private final String token;
    private final RegisterDeviceCallback callback;

    /**
     * Private, so tasks are only started through the static register methods.
     */
    private FcmRegisterDeviceTask(String token, RegisterDeviceCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    /**
     * Registers the given (new) token.
     */
    public static void register(String token, RegisterDeviceCallback callback) {
        new FcmRegisterDeviceTask(token, callback).execute();
    }

    /**
     * Registers the device's current token, unless the server already has it and force is false.
     */
    public static void register(RegisterDeviceCallback callback, boolean force) {
        // Example: with force false and the sent flag set, the callback gets SUCCESS with a null
        // message and no request is made.
        if (!force && PushPreferences.isTokenSentToServer()) {
            if (callback != null) {
                callback.onResult(Result.SUCCESS, null);
            }
        } else {
            registerDevice(callback);
        }
    }

    /**
     * Reads the device's current token from Firebase, then registers it.
     */
    public static void registerDevice(final RegisterDeviceCallback callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // The Tasks API delivers this listener on the main thread, so execute() is
                        // called from there.
                        register(task.getResult(), callback);
                    } else {
                        // A failed task with no exception, or a null token, reports the "No push
                        // token" message.
                        fail(callback, task.getException() != null ? task.getException().getMessage() : "No push token");
                    }
                }
            });
        } catch (RuntimeException e) {
            // Firebase is not set up (no Google Play services)
            Timber.w(e, "Push registration is not available");
            fail(callback, e.getMessage());
        }
    }

    private static void fail(RegisterDeviceCallback callback, String message) {
        if (callback != null) {
            callback.onResult(Result.ERROR, message);
        }
    }

    @Override
    protected OperationResult<Boolean> doInBackground(Void... params) {
        return ChatApiClient.createForm().registerPushToken(token);
    }

    @Override
    protected void onPostExecute(OperationResult<Boolean> result) {
        if (!result.hasError()) {
            // The sent flag and app version are stored only after the server accepted the token,
            // so a later register without force skips the request.
            PushPreferences.setTokenSentToServer(true);
            PushPreferences.saveAppVersion();
            if (callback != null) {
                callback.onResult(Result.SUCCESS, token);
            }
        } else {
            // Cleared on failure so the next register without force tries again.
            PushPreferences.setTokenSentToServer(false);
            fail(callback, result.getError().getMessage());
        }
    }
}
