/*
 * Groups small static background jobs. The push one marks the token as not sent, fetches the
 * current Firebase token asynchronously and sends the delete request on the shared thread pool.
 * There is no callback, so callers learn nothing of the outcome.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.push.PushPreferences;

import timber.log.Timber;

/**
 * Small chat jobs run in the background.
 */
public class ChatTasks {

    /**
     * Removes this device's push token from the chat server
     * (POST {chat}/profile/me/address/push/delete).
     */
    public static void unregisterDevice() {
        // Cleared first, so a later registration without force sends the token again even if this
        // delete never reaches the server.
        PushPreferences.setTokenSentToServer(false);
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(final String token) {
                    if (token != null) {
                        // The success listener runs on the main thread, so the network call is
                        // moved to AsyncTask's thread pool.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                ChatApiClient.createForm().unregisterPushToken(token);
                            }
                        });
                    }
                }
            });
        } catch (RuntimeException e) {
            // Firebase is not set up (no Google Play services)
            Timber.w(e, "Push token is not available");
        }
    }
}
