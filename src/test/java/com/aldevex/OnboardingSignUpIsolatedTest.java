/*
 * Tests the onboarding's sign-up and agent paths against a stub server that the class shares.
 * openOnboarding brings each test to the login sheet by way of the map and the chat container. The
 * test then fills in sheets, which it finds by fragment tag once their views exist, clicks their
 * buttons and waits for the next sheet, dialog or text. Before each test, signedOut resets the
 * chat singleton and empties the HTTP cookie jar, and after each test closeMaps runs. The http
 * helper calls the stub server directly, both to read the texted code and to check what the server
 * stored.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.account.AccountState;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.chat.ChatService;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.WebViewCookieManager;
import com.aldevex.models.MLS;
import com.aldevex.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The chat onboarding's sign-up paths that the server scripts: an e-mail with no account is led to the
 * create-account sheet (an e-mail that has an account refused), confirms a phone with the code the server texts (a wrong code refused as the
 * server's script says) and ends signed in as the new user; an agent is asked to choose an MLS and sign in
 * to it, a wrong MLS password refused as the server's script says.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSignUpIsolatedTest {
    /**
     * Started once before the first test and stopped after the last one; both tests depend on its
     * scripted replies.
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

    @After
    public void closeMaps() {
        AppTestSupport.closeMaps();
    }

    /**
     * The chat service and the HTTP cookie jar are one per process: each test starts signed out, as a
     * fresh install does (the jar is private to BaseHttpService; its own clearCookies empties it).
     */
    @Before
    public void signedOut() throws Exception {
        ChatService.getInstance().reset();
        // The jar is a private static field, so reflection reads it with null as the target; if
        // the field is renamed, this throws NoSuchFieldException and every test fails in setup.
        Field jar = BaseHttpService.class.getDeclaredField("cookieJar");
        jar.setAccessible(true);
        ((WebViewCookieManager) jar.get(null)).clearCookies(true);
    }

    @Test
    public void newUserCreatesAnAccountThroughTheScript() throws Exception {
        ChatOnBoardingActivity onboarding = openOnboarding();
        Fragment login = sheet(onboarding, "LoginFragment");

        // an e-mail with no account: the server's script opens the create-account sheet with it
        ((TextView) login.getView().findViewById(ViewIds.username_field)).setText("casey.morgan@example.com");
        ((TextView) login.getView().findViewById(ViewIds.password_field)).setText("Maple#2026");
        login.getView().findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();
        // The sheet helper returns non-null only once the fragment's view exists, so the getView
        // call on the next line can't be null.
        waitFor("the create-account sheet", () -> sheet(onboarding, "OnBoardingCreateAccountFragment") != null);
        View form = sheet(onboarding, "OnBoardingCreateAccountFragment").getView();
        // The create-account sheet arrives with the login e-mail already filled in.
        assertEquals("casey.morgan@example.com", ((TextView) form.findViewById(ViewIds.email)).getText().toString());
        assertFalse(AccountState.isLoggedIn());

        ((TextView) form.findViewById(ViewIds.first_name)).setText("Casey");
        ((TextView) form.findViewById(ViewIds.last_name)).setText("Morgan");
        ((TextView) form.findViewById(ViewIds.password)).setText("Maple#2026");
        ((TextView) form.findViewById(ViewIds.confirm_password)).setText("Maple#2026");

        // an e-mail that has an account is refused by the server, the form stays
        ((TextView) form.findViewById(ViewIds.email)).setText("pat@example.com");
        form.findViewById(ViewIds.submit_button).performClick();
        // The condition also needs the submit button to be enabled, so the resubmit below isn't
        // clicked while the button is disabled.
        waitFor("the server's refusal", () -> shownDialog("An account with this e-mail address already exists.")
                && form.findViewById(ViewIds.submit_button).isEnabled());
        assertFalse(AccountState.isLoggedIn());

        ((TextView) form.findViewById(ViewIds.email)).setText("casey.morgan@example.com");
        form.findViewById(ViewIds.submit_button).performClick();

        // the new account's phone: the server texts a code to the number, a wrong code is refused
        waitFor("the phone-number sheet", () -> sheet(onboarding, "ConfirmPhoneNumberFragment") != null);
        View phone = sheet(onboarding, "ConfirmPhoneNumberFragment").getView();
        ((TextView) phone.findViewById(ViewIds.phone_number)).setText("6145550199");
        phone.findViewById(ViewIds.submit_button).performClick();
        waitFor("the code sheet", () -> sheet(onboarding, "VerifyPhoneNumberFragment") != null);
        // Reads the stub server's text log for the number; (?s) lets .* span line breaks, and the
        // replacement keeps only the four digits after "confirmation code is". If nothing matches,
        // the whole body is returned unchanged and parseInt below throws.
        String code = http("GET", "/sms/messages?to=6145550199", null).replaceAll("(?s).*confirmation code is (\\d{4}).*", "$1");
        View verify = sheet(onboarding, "VerifyPhoneNumberFragment").getView();
        // The wrong code is the real one plus one, wrapped at 10000 and padded to four digits, so
        // it always differs: 0420 gives 0421 and 9999 gives 0000.
        enterCode(verify, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        String wrong = "That code is not right. Please check the text and enter it again.";
        // The refusal counts only once the code sheet has a new view object, so the retry below
        // fills the fields of the fresh view and not the stale verify view.
        waitFor("the refusal", () -> shows(onboarding.getWindow().getDecorView(), wrong)
                && sheet(onboarding, "VerifyPhoneNumberFragment") != null
                && sheet(onboarding, "VerifyPhoneNumberFragment").getView() != verify);
        enterCode(sheet(onboarding, "VerifyPhoneNumberFragment").getView(), code);

        // the server stores the new user: the chat and the app's account are signed in with it
        waitFor("the end of the onboarding", onboarding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        assertTrue(AccountState.isLoggedIn());
        assertEquals("Casey Morgan", ChatService.getInstance().getCurrentParticipant().getName());
        // A direct sign-in with the new credentials shows that the server stored the account and
        // the phone number, which comes back formatted.
        String profile = chatLogin("casey.morgan@example.com", "Maple#2026");
        assertTrue(profile.contains("\"success\":true"));
        assertTrue(profile.contains("\"phone\":\"(614) 555-0199\""));
    }

    @Test
    public void agentChoosesAnMlsAndSignsInToIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ChatOnBoardingActivity onboarding = openOnboarding();
        Fragment login = sheet(onboarding, "LoginFragment");
        ((TextView) login.getView().findViewById(ViewIds.username_field)).setText("dana.whitfield@example.com");
        ((TextView) login.getView().findViewById(ViewIds.password_field)).setText("Keys&Oak10");
        login.getView().findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();

        // the server's script for an agent: choose the MLS from the server's list
        waitFor("the MLS list", () -> sheet(onboarding, "SelectMlsFragment") != null
                && mlsPosition(sheet(onboarding, "SelectMlsFragment"), 1) >= 0);
        ListView list = sheet(onboarding, "SelectMlsFragment").getView().findViewById(android.R.id.list);
        int position = mlsPosition(sheet(onboarding, "SelectMlsFragment"), 1);
        // Calls the list's item-click listener as a tap on that row would, passing the position
        // and the adapter's id for it.
        list.performItemClick(list, position, list.getItemIdAtPosition(position));

        // then its credentials: a wrong password is refused and asked again
        waitFor("the MLS sign-in sheet", () -> sheet(onboarding, "MlsAccountFragment") != null);
        // Kept so the refusal below can be detected by the sheet's view being replaced.
        View creds = sheet(onboarding, "MlsAccountFragment").getView();
        assertEquals("Sign in to Central Ohio Listing Exchange", ((TextView) creds.findViewById(ViewIds.fragment_title)).getText().toString());
        assertEquals("dana.whitfield@example.com", ((TextView) creds.findViewById(ViewIds.mls_id_field)).getText().toString());
        ((TextView) creds.findViewById(ViewIds.password_field)).setText("Keys&Oak11");
        creds.findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();
        // A refusal replaces the sheet's view, so the error text is read from the new view rather
        // than from creds.
        waitFor("the refusal", () -> sheet(onboarding, "MlsAccountFragment") != null
                && sheet(onboarding, "MlsAccountFragment").getView() != creds
                && "The COLX user name or password is incorrect.".equals(((TextView) sheet(onboarding, "MlsAccountFragment")
                        .getView().findViewById(ViewIds.error_text)).getText().toString()));
        // Until the MLS is linked, the chat server's login reply still carries a "script" field;
        // the check after the correct password expects it to be gone, which shows the link was
        // made at the server.
        assertTrue(chatLogin("dana.whitfield@example.com", "Keys&Oak10").contains("\"script\""));

        // the right one links the MLS at the server; the agent's own login stays refused (no subscription)
        View again = sheet(onboarding, "MlsAccountFragment").getView();
        ((TextView) again.findViewById(ViewIds.password_field)).setText("Keys&Oak10");
        again.findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();
        // The expected text comes from the app's resources, so it follows whatever the resource
        // says.
        String refused = onboarding.getString(StringResources.error_server_code_2);
        waitFor("the app's own login refused", () -> shows(onboarding.getWindow().getDecorView(), refused));
        assertFalse(chatLogin("dana.whitfield@example.com", "Keys&Oak10").contains("\"script\""));
        // The chat session is signed in as the agent while the app's account stays signed out and
        // the onboarding stays open.
        assertEquals("Dana Whitfield", ChatService.getInstance().getCurrentParticipant().getName());
        assertFalse(AccountState.isLoggedIn());
        assertFalse(onboarding.isFinishing());
    }

    /**
     * Each step needs the one before it; this returns only once the login sheet's view exists, so
     * callers can use getView straight away.
     */
    private static ChatOnBoardingActivity openOnboarding() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(ViewIds.btn_footer_chat).performClick();
        Intent chatIntent = shadowOf(map).getNextStartedActivity();
        ChatContainerActivity chat = Robolectric.buildActivity(ChatContainerActivity.class, chatIntent).setup().get();
        waitFor("the onboarding", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatOnBoardingActivity onboarding = Robolectric.buildActivity(ChatOnBoardingActivity.class, started).setup().get();
        waitFor("the login sheet", () -> sheet(onboarding, "LoginFragment") != null);
        return onboarding;
    }

    /** The sheet shown under that tag, once its view is made. */
    private static Fragment sheet(ChatOnBoardingActivity onboarding, String tag) {
        Fragment f = onboarding.getSupportFragmentManager().findFragmentByTag(tag);
        // Returning null while the view is missing lets callers use a single null check before
        // calling getView.
        return f != null && f.getView() != null ? f : null;
    }

    /**
     * Scans the adapter in order and skips items that are not MLS; it returns -1 when the id is
     * absent, which the wait condition treats as not ready yet.
     */
    private static int mlsPosition(Fragment selectMls, int mlsId) {
        ListView list = selectMls.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MLS && ((MLS) item).getId() == mlsId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The code needs at least four characters, because substring throws on fewer; only the first
     * four are used, one digit per field, and then the sheet is submitted.
     */
    private static void enterCode(View sheet, String code) {
        int[] digits = {ViewIds.confirmation_number_1, ViewIds.confirmation_number_2, ViewIds.confirmation_number_3,
                ViewIds.confirmation_number_4};
        for (int i = 0; i < 4; i++) {
            ((TextView) sheet.findViewById(digits[i])).setText(code.substring(i, i + 1));
        }
        sheet.findViewById(ViewIds.submit_button).performClick();
    }

    /**
     * Same test as in the other onboarding test: an AlertDialog that is still showing with exactly
     * this message, where a null message compares as "null".
     */
    private static boolean shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the view tree depth first; a TextView matches only on exactly equal text and isShown,
     * which needs it and every ancestor visible and attached.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The chat server's answer to a sign-in with these credentials. */
    private static String chatLogin(String email, String password) {
        // Sends the credentials as a JSON body and returns the reply body whatever its status, so
        // a refusal can be read as text.
        return http("POST", "/chat/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
    }

    /**
     * A null json sends no body, as for GET. At status 400 or above the error stream is read, so
     * refusals still return their body, and any failure is rethrown unchecked so that callers,
     * including the wait lambdas, need no throws clause.
     */
    private static String http(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
