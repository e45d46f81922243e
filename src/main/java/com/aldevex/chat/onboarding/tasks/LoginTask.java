/*
 * Runs the sign-in off the main thread and reports a single success flag to the callback on the
 * main thread. Both username and password must be non-empty for an account login; otherwise the
 * result is only whether the chat service already reports a signed-in user.
 */
package com.aldevex.chat.onboarding.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.account.AccountState;
import com.aldevex.chat.ChatService;

import timber.log.Timber;

/**
 * Signs the user in to the app account at the end of the chat onboarding. With no e-mail and
 * password gathered (e.g. a phone sign-up), the chat session the onboarding opened counts.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    public interface LoginCallback {
        void onLoginComplete(boolean success);
    }

    private final String username;
    private final String password;
    private final LoginCallback callback;

    public LoginTask(String username, String password, LoginCallback callback) {
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            // Example: a sign-up with a null password returns the chat service's current state
            // without calling login.
            return ChatService.isUserLoggedIn();
        }
        try {
            AccountState.getInstance().login(username, password);
            return true;
        } catch (Exception e) {
            Timber.w(e, "Login after onboarding failed");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onLoginComplete(success);
        }
    }
}
