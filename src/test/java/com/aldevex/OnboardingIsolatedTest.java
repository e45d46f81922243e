/*
 * Runs the chat onboarding in Robolectric against a stub server that every test in the class
 * shares. The map's chat footer starts the chat container, which starts the onboarding for a
 * result. One onboarding instance is recreated and then cancelled with back. A second instance,
 * built from the same intent, is sent a refused password and then an accepted one. The result goes
 * back to the chat container so its conversation list can load. Account and chat state are read
 * through static accessors and a singleton, so the assertions see state for the whole process.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.account.AccountState;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.chat.ChatService;
import com.aldevex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The chat onboarding that the server scripts: a signed-out user signs in through it, a wrong password is refused */
@RunWith(RobolectricTestRunner.class)
public class OnboardingIsolatedTest {
    /**
     * Set once in startServer before any test runs and stopped in stopServer after the last one.
     */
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
    public void signedOutUserSignsInThroughTheServersScript() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(ViewIds.btn_footer_chat).performClick();
        // Robolectric only records the activity that the click starts, so the chat container is
        // built by hand from the recorded intent.
        Intent chatIntent = shadowOf(map).getNextStartedActivity();
        ChatContainerActivity chat = Robolectric.buildActivity(ChatContainerActivity.class, chatIntent).setup().get();
        ShadowActivity chatShadow = shadowOf(chat);
        // The condition only peeks, so the intent stays queued for
        // getNextStartedActivityForResult, which takes it together with its request code.
        waitFor("the onboarding", () -> chatShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = chatShadow.getNextStartedActivityForResult();

        // chat lets the onboarding be cancelled: back leaves it, also once the screen is created again (a rotation)
        ActivityController<ChatOnBoardingActivity> rotated = Robolectric.buildActivity(ChatOnBoardingActivity.class, started.intent).setup();
        // The login sheet's view must exist before recreate, so the cancel check runs on a
        // recreated screen that really showed the sheet.
        waitFor("the login sheet", () -> loginSheet(rotated.get()) != null && loginSheet(rotated.get()).getView() != null);
        rotated.recreate();
        // Back is pressed at most three times and stops as soon as the activity finishes, so
        // presses that only close a sheet don't end the loop early; if it still isn't finishing
        // after three, the assertion below fails.
        for (int i = 0; i < 3 && !rotated.get().isFinishing(); i++) {
            rotated.get().onBackPressed();
        }
        assertTrue(rotated.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rotated.get()).getResultCode());
        // The cancelled instance is taken through the rest of its lifecycle before a second one is
        // built from the same intent.
        rotated.pause().stop().destroy();

        // the server's script greets and opens the login sheet
        ChatOnBoardingActivity onboarding = Robolectric.buildActivity(ChatOnBoardingActivity.class, started.intent).setup().get();
        waitFor("the login sheet", () -> loginSheet(onboarding) != null && loginSheet(onboarding).getView() != null);
        Fragment sheet = loginSheet(onboarding);

        // a wrong password: the server's refusal is shown and the sheet stays
        ((TextView) sheet.getView().findViewById(ViewIds.username_field)).setText("jamie@example.com");
        ((TextView) sheet.getView().findViewById(ViewIds.password_field)).setText("Winter2024!");
        // The click goes to the inner button view nested inside the login_button container, not to
        // the container itself.
        sheet.getView().findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();
        // The shown helper looks only at alert dialogs, so the refusal has to arrive as an
        // AlertDialog message.
        waitFor("the server's refusal", () -> shown("The e-mail address or password is incorrect."));
        assertFalse(onboarding.isFinishing());
        assertFalse(AccountState.isLoggedIn());

        // the right one signs in, on the chat server and the app's account, and returns to chat
        ((TextView) sheet.getView().findViewById(ViewIds.password_field)).setText("Spring2024!");
        sheet.getView().findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();
        waitFor("the end of the onboarding", onboarding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        assertTrue(AccountState.isLoggedIn());
        assertEquals("Jamie Parker", ChatService.getInstance().getCurrentParticipant().getName());

        // back in chat, the conversation list loads for the signed-in user
        chatShadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor("the conversation list", () -> ChatService.getInstance().isConversationsLoaded());
        assertFalse(chat.isFinishing());
    }

    /**
     * True only when some dialog shown so far is an AlertDialog that is still showing and whose
     * message equals the text; String.valueOf turns a null message into "null", so the comparison
     * fails instead of throwing.
     */
    private static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null until the fragment is added, and it can return a fragment whose view doesn't exist yet,
     * which is why callers check both.
     */
    private static Fragment loginSheet(ChatOnBoardingActivity onboarding) {
        return onboarding.getSupportFragmentManager().findFragmentByTag("LoginFragment");
    }
}
