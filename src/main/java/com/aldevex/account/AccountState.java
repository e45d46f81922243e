/*
 * Keeps the app's sign-in state. login() authenticates with AuthService and, for an agent, also
 * asks MlsApiService for the subscription; only then does it write the credentials and profile to
 * the shared preferences. A login refused for the subscription leaves the pending credentials on
 * the single instance, so startTrial() can begin the trial and log in again with them.
 * performLogin() checks the saved login again on its own thread, guarded by the static
 * loginChecked flag, and signs out through reset() when the server refuses it.
 */
package com.aldevex.account;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.auth.service.AuthService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;

import java.io.IOException;

import timber.log.Timber;

/**
 * The user's account with the brand's server. A login is checked with the server's login service;
 * for an agent (a login that names an MLS agent id) the server must also hold the agent's app
 * subscription in force, else the login is refused with an ExpiredSubscriptionException. A saved
 * login is checked again with the server once each run of the app.
 */
public class AccountState {

    /**
     * Created on the first getInstance() call; login() and startTrial() must use this one
     * instance, because it holds the pending credentials.
     */
    private static AccountState instance;

    /** The saved login has been checked with the server in this run, or a check is under way. */
    private static volatile boolean loginChecked;

    /** The credentials of the last login attempt, kept until reset() so that a trial can start. */
    private String pendingUsername;
    /**
     * Both pending fields are set before the server is called, and are cleared only by a login
     * that passes every check or by reset().
     */
    private String pendingPassword;

    public static synchronized AccountState getInstance() {
        if (instance == null) {
            instance = new AccountState();
        }
        return instance;
    }

    /**
     * Signs the user in. Refused logins throw: bad credentials an AldeVexException with the
     * server's message, an agent whose subscription is not in force an
     * ExpiredSubscriptionException. Only a login that passes every check is stored.
     */
    public void login(String username, String password) throws IOException, AldeVexException {
        pendingUsername = username;
        pendingPassword = password;

        AgentInfo info = new AuthService().authenticate(username, password);

        String agentId = info.getAgentID();
        // An empty agent id or "0" counts as no agent: the subscription is not checked and no role
        // is saved below.
        if (!TextUtils.isEmpty(agentId) && !"0".equals(agentId)) {
            AgentSubscription subscription = MlsApiService.getInstance().getSubscription(username);
            if (!subscription.isActive()) {
                // The subscription's own address is used first, and the login's address only when
                // the subscription has none; the chosen address goes both to setTrialEmail and
                // into the exception.
                String email = subscription.getEmailAddress();
                if (TextUtils.isEmpty(email)) {
                    email = info.getEmailAddress();
                }
                AgentSubscription.setTrialEmail(email);
                String message = subscription.getMessage();
                throw new ExpiredSubscriptionException(subscription.getErrorCode(), email,
                        TextUtils.isEmpty(message) ? "Your subscription is not active." : message);
            }
        }

        // Reached only after every check has passed, so a refused login never overwrites the saved
        // one; apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putString("username", username);
        editor.putString("email", username);
        editor.putString("password", password);
        editor.putString("firstName", info.getFirstName());
        editor.putString("lastName", info.getLastName());
        if (!TextUtils.isEmpty(info.getRole()) && !TextUtils.isEmpty(agentId) && !"0".equals(agentId)) {
            editor.putString("role", info.getRole());
        }
        if (!TextUtils.isEmpty(info.getUuid())) {
            editor.putString("uuid", info.getUuid());
        }
        editor.putBoolean("loggedIn", true);
        editor.apply();

        // isLoginCallRequired() stays false for the rest of the run.
        loginChecked = true;
        pendingUsername = null;
        pendingPassword = null;
    }

    /**
     * Starts the agent's trial with the server and signs the agent in again, so that the trial
     * counts only when the server holds it in force.
     */
    public void startTrial(String emailAddress) throws IOException, AldeVexException {
        // Pending credentials exist only after a login attempt that did not succeed and was not
        // followed by reset().
        if (TextUtils.isEmpty(pendingUsername)) {
            throw new AldeVexException("Please log in again to start your trial.");
        }
        MlsApiService.getInstance().beginTrial(pendingUsername, emailAddress);
        // The new login repeats the subscription check; if the trial is not yet in force it throws
        // ExpiredSubscriptionException again, and the pending credentials stay.
        login(pendingUsername, pendingPassword);
    }

    /**
     * Forgets the login: the user is signed out until the next successful login.
     */
    public void reset() {
        // loginChecked is left as it is, so a signed-out user is not checked again in this run;
        // the stored username and password are not removed here.
        pendingUsername = null;
        pendingPassword = null;
        SessionManager.setLoggedIn(false);
    }

    public static boolean isLoggedIn() {
        return SessionManager.isLoggedIn();
    }

    public static boolean isSignedIn() {
        return isLoggedIn();
    }

    /**
     * True when a saved login has not yet been checked with the server in this run.
     */
    public static boolean isLoginCallRequired() {
        return !loginChecked && isLoggedIn();
    }

    /**
     * Checks the saved login with the server in the background. A refused login (bad credentials,
     * or an agent's subscription not in force) signs the user out; a network failure keeps the
     * login for the next check.
     */
    public static void performLogin() {
        // Set before the thread starts, so isLoginCallRequired() is false while the check runs.
        loginChecked = true;
        final SharedPreferences prefs = BaseApplication.getPreferences();
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getInstance().login(username, password);
                } catch (IOException e) {
                    Timber.w(e, "Login check failed, will try again");
                    // Clearing the flag makes isLoginCallRequired() true again, so a later caller
                    // retries the saved login.
                    loginChecked = false;
                } catch (AldeVexException e) {
                    Timber.w(e, "Saved login refused");
                    // The flag stays set, so a refused login is not retried in this run.
                    getInstance().reset();
                }
            }
        }, "AccountLogin").start();
    }
}
