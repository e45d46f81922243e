/*
 * Drives every contact-menu action, opened from the map screen's More rail, against a stub server
 * that runs once for the whole class. The single test walks the actions in a fixed order: the
 * contact form, the feedback dialog, four legal pages, the booking page, the share chooser and the
 * rate dialog. Each step finds its screen through dialogView, which returns a fragment's laid-out
 * view or its dialog window. It checks results through the latest alert dialog or through
 * nextStarted, which takes one started intent from the activity's queue or the application's. The
 * legal and booking pages are confirmed by fetching, from the JVM, the exact address each web view
 * loaded.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.fragments.AppFeedbackDialogFragment;
import com.aldevex.fragments.BaseWebFragment;
import com.aldevex.fragments.ChatShareAppDescFragment;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.stubserver.StubServer;
import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact menu (the rail's More): contact us, app feedback, the legal pages, sharing and rating the app. */
@RunWith(RobolectricTestRunner.class)
// Conscrypt put first among the security providers breaks the JDK's TLS.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactMenuIsolatedTest {
    /**
     * Shared by every test in the class: started once before them and stopped after them all.
     */
    private static StubServer server;

    /**
     * The JDK reads the trust store properties when it first builds its default SSL context, so
     * they only take effect if set before any https connection in this JVM.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // The web screen's pages are on the server's TLS port: trust its certificate for localhost.
        System.setProperty("javax.net.ssl.trustStore", Paths.get("stubs/server/data/localhost.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Fills the EditText inside a TextInputLayout; the cast fails if the id names any other kind
     * of view.
     */
    private static void type(View root, int wrapperId, String text) {
        ((TextInputLayout) root.findViewById(wrapperId)).getEditText().setText(text);
    }

    /**
     * Used as a waitFor condition, so false just means not yet. contentEquals compares characters,
     * so a styled message still matches its plain text. The isShowing check keeps an already
     * dismissed dialog from passing.
     */
    private static boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.contentEquals(shadowOf(dialog).getMessage());
    }

    /**
     * Returns null until a fragment of the type is attached, and callers poll until it is not. A
     * fragment with no view of its own is assumed to be a DialogFragment and read through its
     * dialog's window.
     */
    private static View dialogView(HsMapActivity map, Class<? extends Fragment> type) {
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView() != null ? f.getView() : ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /** The server answers the address that the web screen's view loaded with the page of this title. */
    private static void assertServed(View webScreen, String title) throws Exception {
        // This is the address the screen actually asked for, after its own http-to-https rewrite,
        // not the one the action carried.
        String loaded = shadowOf((WebView) webScreen.findViewById(ViewIds.web_view)).getLastLoadedUrl();
        // Fetched by the JVM rather than the WebView, so this is where the trust store set at
        // startup applies.
        URLConnection connection = new URL(loaded).openConnection();
        // an https request to a plain http port waits for an answer that never comes
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            // The loaded address is the failure message, so a failed match shows which URL was
            // fetched.
            assertTrue(loaded, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + title + "</h1>"));
        }
    }

    /**
     * Each call removes one intent from whichever queue holds it. A start made through the
     * activity is checked before one made through the application context.
     */
    private static Intent nextStarted(HsMapActivity map) {
        Intent i = shadowOf(map).getNextStartedActivity();
        return i != null ? i : shadowOf(map.getApplication()).getNextStartedActivity();
    }

    @Test
    public void contactUsFeedbackLegalPagesAndRating() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        map.findViewById(R.id.btn_contact_contact_us).performClick();

        // contact us: the server takes the message
        View form = map.findViewById(ViewIds.contact_form);
        assertEquals(View.VISIBLE, form.getVisibility());
        type(form, ViewIds.name_text_wrapper, "Jamie Rivera");
        type(form, ViewIds.email_address_wrapper, "jamie@example.com");
        type(form, ViewIds.message_text_wrapper, "Is the Tremont Rd house still for sale?");
        form.findViewById(ViewIds.submit_button).performClick();
        waitFor("the thank-you", () -> dialogSays("Thank you for sending us a message!"));
        // Dismissing it makes isShowing false, so the feedback check below cannot pass on this old
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // app feedback
        map.findViewById(R.id.btn_contact_app_feedback).performClick();
        waitFor("the feedback form", () -> dialogView(map, AppFeedbackDialogFragment.class) != null);
        View feedback = dialogView(map, AppFeedbackDialogFragment.class);
        type(feedback, ViewIds.app_feedback_wrapper, "The map is quick.");
        feedback.findViewById(ViewIds.submit_button).performClick();
        waitFor("the feedback thanks", () -> dialogSays(map.getString(StringResources.app_feedback_success_message)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the legal pages open as the listing's web actions do, each at the brand's address; the
        // start chose MLS 1 (most of the results), whose market names its own disclosure page.
        // The web screen loads each over https (it rewrites http), where the server answers with the page.
        int[] buttons = {R.id.btn_contact_eula, R.id.btn_contact_disclosure, R.id.btn_contact_privacy_policy, R.id.btn_contact_terms_of_use};
        // pages and titles line up index by index with buttons: button i must start an action
        // whose URL ends in pages[i] and whose served page has titles[i].
        String[] pages = {"eula", "mls/1", "privacy", "terms"};
        String[] titles = {"End User Licence Agreement", "Central Ohio Listing Exchange", "Privacy Policy", "Terms of Use"};
        // Draining both queues ensures that the first nextStarted after each click returns that
        // click's intent, not one queued during the start.
        while (nextStarted(map) != null) {
            // the start's own requests
        }
        for (int i = 0; i < buttons.length; i++) {
            map.findViewById(buttons[i]).performClick();
            // Runs the work the click posted to the main looper, so the started intent is queued
            // before it is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent page = nextStarted(map);
            assertEquals(ListingDetailsActionActivity.class.getName(), page.getComponent().getClassName());
            WidgetActionEvent action = page.getParcelableExtra("widgetAction");
            assertNotNull(action);
            assertEquals("https://localhost:18443/pages/" + pages[i], action.getAction().getUrl());
            // The intent is replayed into a real activity so that its web fragment loads the page.
            // findFirst().get() throws if the screen holds no BaseWebFragment.
            ListingDetailsActionActivity screen = Robolectric.buildActivity(ListingDetailsActionActivity.class, page).setup().get();
            Fragment web = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BaseWebFragment).findFirst().get();
            assertServed(AppTestSupport.viewOf(web), titles[i]);
        }
        // Book a Showing opens the showing page in the map's web screen
        map.findViewById(R.id.btn_contact_book_a_showing).performClick();
        waitFor("the showing page", () -> dialogView(map, BaseWebFragment.class) != null);
        assertServed(dialogView(map, BaseWebFragment.class), "Book a Showing");

        // share the app (chat is on: its share screen): the chooser carries the server's share link
        map.findViewById(R.id.btn_contact_share_app).performClick();
        waitFor("the share screen", () -> dialogView(map, ChatShareAppDescFragment.class) != null);
        dialogView(map, ChatShareAppDescFragment.class).findViewById(ViewIds.btn_post_online).findViewById(ViewIds.button).performClick();
        // The lambda needs a final holder. compareAndSet keeps the first intent found, so a later
        // poll that finds none cannot clear it.
        AtomicReference<Intent> chooser = new AtomicReference<>();
        waitFor("the share chooser", () -> {
            chooser.compareAndSet(null, nextStarted(map));
            return chooser.get() != null;
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser.get().getAction());
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT.
        Intent share = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must hold a link on the stub server's plain-http port.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:18080/"));

        // rate the app: the store's page of this app
        map.findViewById(R.id.btn_contact_rate_app).performClick();
        // The rate dialog appears on the click itself, so it is read without waiting.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(StringResources.rate_app_message), shadowOf(rate).getMessage().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's posted work so that the store intent is started before
        // nextStarted reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.aldevex", nextStarted(map).getDataString());
    }
}
