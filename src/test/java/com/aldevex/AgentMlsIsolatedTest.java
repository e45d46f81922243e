/*
 * Checks an agent login for an account whose subscription has expired. The login screen, opened
 * after the map, sends the credentials to the stub server, and the refusal must open the
 * expired-subscription screen with the e-mail passed along and no session. That screen is then
 * built from the recorded intent, and its e-mail form is tried twice. A malformed address is
 * rejected locally with an Invalid Email dialog. A valid one is sent to the server, whose refusal
 * shows the trial error dialog and leaves the screen open.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.account.AccountState;
import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.ExpiredSubscriptionActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The agent's side: the agent login and its subscription check, which the server always refuses. */
@RunWith(RobolectricTestRunner.class)
public class AgentMlsIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void agentLoginEndsOnTheExpiredSubscriptionScreenWhoseFormTheServerRefuses() throws Exception {
        // The map is built first and used as the context of the login intent.
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        // the login screen as BaseActivity.startAgentLoginActivity opens it where the brand has no chat
        Intent intent = new Intent(map, AgentLoginActivity.class).putExtra("expiredTrial", false);
        AgentLoginActivity login = Robolectric.buildActivity(AgentLoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(ViewIds.username)).setText("dana.whitfield@example.com");
        ((TextView) login.findViewById(ViewIds.password)).setText("Keys&Oak10");
        login.findViewById(ViewIds.btn_login).performClick();

        // the server's answer (subscription expired, code 2) opens the expired-subscription screen
        Intent[] next = new Intent[1];
        // Robolectric records started activities instead of launching them. The assignment inside
        // the condition keeps the intent found by the poll.
        waitFor("the expired-subscription screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(ExpiredSubscriptionActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("dana.whitfield@example.com", next[0].getStringExtra("trialEmail"));
        assertFalse(AccountState.isLoggedIn());
        // The login screen must not finish when the expired-subscription screen opens over it.
        assertFalse(login.isFinishing());

        // its e-mail form: a bad address stays on the screen, a good one goes to the server, which refuses
        ExpiredSubscriptionActivity expired = Robolectric.buildActivity(ExpiredSubscriptionActivity.class, next[0]).setup().get();
        EditText email = expired.findViewById(ViewIds.email_field);
        assertEquals("dana.whitfield@example.com", email.getText().toString());
        email.setText("dana.whitfield@example");
        expired.findViewById(ViewIds.trial_submit_button).performClick();
        // Read straight after the click, so local validation must show this dialog synchronously.
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid Email", shadowOf(invalid).getTitle().toString());

        email.setText("dana.whitfield@example.com");
        expired.findViewById(ViewIds.trial_submit_button).performClick();
        // Waits for a dialog newer than the validation one with a non-empty title; dialogs without
        // a title shown meanwhile are passed over.
        waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != invalid
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() != null
                && !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().isEmpty());
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(invalid, answer);
        // The expected title comes from the app's string resource for the trial error dialog.
        assertEquals(expired.getString(StringResources.trial_dialog_error_title), shadowOf(answer).getTitle().toString());
        assertFalse(expired.isFinishing());
        assertFalse(AccountState.isLoggedIn());
    }
}
