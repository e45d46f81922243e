/*
 * Runs the agent login against a local server that refuses every trial, following the two screens
 * a login can lead to. Each test fills in and submits the login through logIn, then uses
 * waitForScreen to catch the activity the login started for a result. It builds that activity from
 * the captured intent, submits its e-mail form, waits for the titled dialog with waitForAnswer,
 * and finds the request with refused, which reads the server's private "refused" list by
 * reflection. Last, the trial screen's result code is handed back to the login with receiveResult,
 * so the login's result handling runs as it would on a device.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.account.AccountState;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ExpiredTrialActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.StartTrialActivity;
import com.aldevex.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent login's trial branches: an expired trial (error code 1) and no trial yet (code 0). The
 * server, standing in for the licence side, refuses every trial, so neither login completes.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentTrialIsolatedTest {
    /**
     * Shared by both tests and started once for the class; refused reads the calls it recorded.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before any test on the default port, and released in stopServer so a later test
        // class can bind it again.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeMaps() {
        // A map that logIn left resumed would take a later test's events, so every map is paused,
        // stopped and destroyed after each test.
        AppTestSupport.closeMaps();
    }

    @Test
    public void expiredTrialOpensItsScreenWhoseFormReachesTheServerAndTheLoginIsReset() throws Exception {
        // The click starts a server call in the background, so nothing is checked until
        // waitForScreen has let the looper and that call run.
        AgentLoginActivity login = logIn("marcus.bell@example.com", "Bell&Cart22");

        // code 1: the expired-trial screen, for a result
        ShadowActivity.IntentForResult next = waitForScreen(login);
        assertEquals(ExpiredTrialActivity.class.getName(), next.intent.getComponent().getClassName());
        // The login starts the screen for a result with this request code; receiveResult below
        // passes the same intent back, which reaches the login's result handling.
        assertEquals(6, next.requestCode);
        assertEquals("marcus.bell@example.com", next.intent.getStringExtra("trialEmail"));
        // The expired branch opens its screen before any account is stored.
        assertFalse(AccountState.isLoggedIn());

        // its e-mail form goes to the server, which refuses: the screen stays for another try
        ExpiredTrialActivity expired = Robolectric.buildActivity(ExpiredTrialActivity.class, next.intent).setup().get();
        // The screen is built from the captured intent, so the trialEmail extra is what fills this
        // field.
        EditText email = expired.findViewById(ViewIds.email_field);
        assertEquals("marcus.bell@example.com", email.getText().toString());
        expired.findViewById(ViewIds.trial_submit_button).performClick();
        // Progress dialogs have no title, so waitForAnswer only stops at the result dialog.
        AlertDialog answer = waitForAnswer();
        assertEquals(expired.getString(StringResources.trial_dialog_error_title), shadowOf(answer).getTitle().toString());
        // refused throws when no call to this path was recorded, so this line also proves the
        // form's request was made.
        JsonObject sent = refused("/expiredTrial/demo");
        assertEquals("POST", sent.get("method").getAsString());
        assertEquals("marcus.bell@example.com", sent.get("email").getAsString());
        // A refusal leaves the screen open for another try.
        assertFalse(expired.isFinishing());

        // back on the login screen: the login is forgotten and does not complete
        expired.onBackPressed();
        // Robolectric does not pass a result between separately built activities, so the code left
        // by the back press is delivered to the login by hand.
        shadowOf(login).receiveResult(next.intent, shadowOf(expired).getResultCode(), null);
        // The private field is read by reflection; null means the password held while the login
        // was pending has been dropped.
        assertNull(ReflectionHelpers.getField(AccountState.getInstance(), "pendingPassword"));
        assertFalse(login.isFinishing());
        assertFalse(AccountState.isLoggedIn());
    }

    @Test
    public void noTrialOpensTheStartTrialScreenWhoseTrialTheServerRefusesSoTheLoginDoesNotComplete() throws Exception {
        AgentLoginActivity login = logIn("luis.ortega@example.com", "River#Homes5");

        // code 0: the start-trial screen, for a result
        ShadowActivity.IntentForResult next = waitForScreen(login);
        assertEquals(StartTrialActivity.class.getName(), next.intent.getComponent().getClassName());
        // Same rule as the expired branch: the request code ties the trial screen's result back to
        // the login's handling.
        assertEquals(7, next.requestCode);
        assertEquals("luis.ortega@example.com", next.intent.getStringExtra("trialEmail"));

        // the trial is asked of the server for this agent, and refused: no RESULT_OK, no login
        StartTrialActivity trial = Robolectric.buildActivity(StartTrialActivity.class, next.intent).setup().get();
        EditText email = trial.findViewById(ViewIds.email_field);
        assertEquals("luis.ortega@example.com", email.getText().toString());
        // The form's click sends the trial request; the server refuses it, and the error dialog
        // follows.
        trial.findViewById(ViewIds.trial_submit_button).performClick();
        AlertDialog answer = waitForAnswer();
        assertEquals(trial.getString(StringResources.trial_dialog_error_title), shadowOf(answer).getTitle().toString());
        // The start-trial form posts to a different path from the expired-trial form, and sends
        // the address as both username and email_address.
        JsonObject sent = refused("/mlsapi/beginTrial/demo");
        assertEquals("POST", sent.get("method").getAsString());
        assertEquals("luis.ortega@example.com", sent.get("username").getAsString());
        assertEquals("luis.ortega@example.com", sent.get("email_address").getAsString());
        // Dismissing the error must neither finish the screen nor set RESULT_OK, or the login
        // would go on as if the trial had started.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(trial.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());
        assertFalse(AccountState.isLoggedIn());

        // the agent leaves the trial screen: the login screen stays, refused and reset
        trial.onBackPressed();
        // Whatever code the back press left, it must not be RESULT_OK, so the login takes its
        // refused path.
        shadowOf(login).receiveResult(next.intent, shadowOf(trial).getResultCode(), null);
        assertNull(ReflectionHelpers.getField(AccountState.getInstance(), "pendingPassword"));
        assertFalse(login.isFinishing());
        // The login screen itself stays open with no successful result.
        assertNotEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(AccountState.isLoggedIn());
    }

    /** The map, then the login screen as BaseActivity.startAgentLoginActivity opens it where the brand has no chat. */
    private static AgentLoginActivity logIn(String username, String password) {
        // Opened through AppTestSupport so that closeMaps destroys it after the test.
        HsMapActivity map = AppTestSupport.openMap();
        // The expiredTrial extra is false, so the login starts in its ordinary mode rather than
        // the expired-trial one.
        Intent intent = new Intent(map, AgentLoginActivity.class).putExtra("expiredTrial", false);
        AgentLoginActivity login = Robolectric.buildActivity(AgentLoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(ViewIds.username)).setText(username);
        ((TextView) login.findViewById(ViewIds.password)).setText(password);
        // The login request goes to the server, whose answer code picks the trial screen.
        login.findViewById(ViewIds.btn_login).performClick();
        return login;
    }

    private static ShadowActivity.IntentForResult waitForScreen(AgentLoginActivity login) throws InterruptedException {
        // A one-element array lets the lambda keep what it polled, since captured locals must be
        // effectively final; the poll takes the entry off the queue, so it is stored in the same
        // step it is seen.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor("the trial screen", () -> (next[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** The result dialog of the screen's form (the progress dialogs have no title). */
    private static AlertDialog waitForAnswer() throws InterruptedException {
        // The condition holds only for the latest dialog with a non-empty title; untitled progress
        // dialogs keep it waiting.
        waitFor("the server's answer", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && shadowOf(d).getTitle() != null && shadowOf(d).getTitle().length() > 0;
        });
        // The dialog is read again after the wait; it is the same one the condition accepted.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JsonObject refused(String path) {
        // The list is the server's private field, read by reflection.
        List<JsonObject> calls = ReflectionHelpers.getField(server, "refused");
        // A copy is walked so that calls the server records meanwhile cannot disturb the loop.
        for (JsonObject call : new ArrayList<>(calls)) {
            // The first recorded call to the path wins; later ones to the same path are ignored.
            if (path.equals(call.get("path").getAsString())) {
                return call;
            }
        }
        // The message lists every recorded call, which shows what was sent instead.
        throw new AssertionError("the server had no " + path + " call: " + calls);
    }
}
