/*
 * Robolectric tests that drive the map activity against a stub server through the contact menu's
 * MLS features: the MLS sign-in, creating and re-entering the security PIN, listing, editing and
 * adding contacts, showing an auto e-mail's or a cart's listings on the map, and the fingerprint
 * path. Each test starts the map through startMap, which keeps the activity's controller in a
 * field so that closeMap can tear the activity down after the test. Screens are found by fragment
 * type in the support fragment manager, and waitForNew polls through AppTestSupport.waitFor until
 * one with a view appears that differs from a given earlier instance. State is checked three ways:
 * on screen, in CredentialStore, and on the server itself by an HTTP call to its MLS API with
 * basic authentication.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.viewOf;
import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.fragments.ContactDetailsFragment;
import com.aldevex.fragments.EditContactFragment;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsCartsDialogFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;
import com.aldevex.fragments.MyContactsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.aldevex.widgets.ProgressButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The agent's MLS account from the contact menu: the MLS login, its security PIN and the session expiry,
 * the MLS contacts (details, edit, add, auto e-mails on the map) and the MLS cart on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MlsAccountIsolatedTest {
    /**
     * The account the tests type into the MLS login; serverContacts sends the same pair as basic
     * authentication, so the server is read as this agent.
     */
    private static final String USER = "dana.whitfield@example.com";
    private static final String PASSWORD = "Keys&Oak10";
    /**
     * Static, so one server started before the first test serves every test of the class and is
     * stopped after the last.
     */
    private static StubServer server;
    /**
     * Set only by startMap; JUnit makes a new instance for each test, so a test that never calls
     * startMap leaves this null for closeMap.
     */
    private ActivityController<HsMapActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeMap() {
        // Runs the activity through pause, stop and destroy after each test.
        controller.pause().stop().destroy();
    }

    @Test
    public void mlsLoginCreatesThePinThenContactsAreShownEditedAndAdded() throws Exception {
        HsMapActivity map = startMap();
        openMenu(map, R.id.btn_contact_my_contacts);

        // nobody signed in to the MLS: its login; a wrong password is refused
        MlsAuthenticationFragment login = waitForType(map, MlsAuthenticationFragment.class);
        View form = viewOf(login);
        // The user name field is editable here because no user name is saved yet; compare the
        // disabled field after a saved sign-in in the fingerprint test.
        assertTrue(form.findViewById(ViewIds.username).isEnabled());
        // A password other than PASSWORD, which the server refuses.
        signIn(form, USER, "Keys&Oak11");
        TextView error = form.findViewById(ViewIds.error_text);
        waitFor("the refusal", () -> "Incorrect password".contentEquals(error.getText()));
        // A refused sign-in keeps no user name (the saved one reads as the empty string) and makes
        // no PIN.
        assertEquals("", CredentialStore.getSavedUsername());
        assertFalse(CredentialStore.hasSecurityPin());

        // the right one: the user name is kept and a security PIN is asked for
        signIn(form, USER, PASSWORD);
        // Only the accepted sign-in moves on to the PIN screen and saves the user name.
        MlsSecurityPinFragment pin = waitForType(map, MlsSecurityPinFragment.class);
        assertEquals(USER, CredentialStore.getSavedUsername());
        View pinView = viewOf(pin);
        // The confirm button is pressed before any digit is typed; the digits that follow are
        // first the new PIN, then its confirmation.
        click(pinView.findViewById(ViewIds.button_create_pin_confirm));
        typePin(pinView, "2468");
        // A confirmation that differs from the first PIN is refused with an error message.
        typePin(pinView, "2461");
        assertEquals("PIN Doesn't Match", ((TextView) pinView.findViewById(ViewIds.error_text)).getText().toString());
        // Retyping only the confirmation, matching the first PIN, is enough: the success view
        // shows without entering the first PIN again.
        typePin(pinView, "2468");
        assertEquals(View.VISIBLE, pinView.findViewById(ViewIds.success_container).getVisibility());
        // The PIN is kept in CredentialStore and can be checked there directly.
        assertTrue(CredentialStore.verifySecurityPin("2468"));
        click(pinView.findViewById(android.R.id.closeButton));

        // the contacts the MLS holds
        MyContactsFragment contacts = waitForType(map, MyContactsFragment.class);
        ListView list = viewOf(contacts).findViewById(android.R.id.list);
        // The stub server's MLS holds two contacts for this agent; the adapter fills in after a
        // load, hence the wait.
        waitFor("the contacts", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Morgan Ellis", "Riley Chen"), names(list));

        // a contact's details: its carts, saved searches and auto e-mails
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ContactDetailsFragment details = waitForType(map, ContactDetailsFragment.class);
        View detailsView = viewOf(details);
        // Each button's text is a name with its count in brackets, read in the order the container
        // holds them.
        assertEquals(Arrays.asList("Favorites (2)", "Possibilities (1)", "Cart (1)"), buttons(detailsView, ViewIds.dynamic_carts_container));
        assertEquals(Arrays.asList("Worthington 4+ beds (1)"), buttons(detailsView, ViewIds.dynamic_saved_searches_container));
        assertEquals(Arrays.asList("Bexley under $400K (3)"), buttons(detailsView, ViewIds.dynamic_auto_emails_container));

        // edited: a phone number that isn't one is refused, the right one is held by the server
        click(detailsView.findViewById(ViewIds.btn_edit_contact));
        EditContactFragment edit = waitForType(map, EditContactFragment.class);
        View editView = viewOf(edit);
        assertEquals("Morgan", text(editView, ViewIds.first_name_field));
        // Two digits are not a phone number; the save must refuse them with the wrapper's error.
        setText(editView, ViewIds.phone_work_field, "12");
        click(editView.findViewById(ViewIds.btn_save_contact));
        // The error is read from the TextInputLayout that wraps the field, not from the field.
        assertEquals("Phone number isn't valid", error(editView, ViewIds.phone_work_wrapper));
        setText(editView, ViewIds.last_name_field, "Ellis-Park");
        setText(editView, ViewIds.phone_work_field, "6145550177");
        click(editView.findViewById(ViewIds.btn_save_contact));
        // The save is asynchronous, so this polls the server, fetching the whole contact list on
        // each try.
        waitFor("the edit on the server", () -> "Ellis-Park".equals(serverContact("C100").get("LastName").getAsString()));
        assertEquals("C100", serverContact("C100").get("ContactID").getAsString());
        // Every non-digit is stripped and only the end is compared, so any formatting or leading
        // prefix the server stores still passes.
        assertTrue(serverContact("C100").get("PhoneOffice").getAsString().replaceAll("\\D", "").endsWith("6145550177"));
        // Editing must not add a contact.
        assertEquals(2, serverContacts().size());

        // After the save a new details screen is shown; passing the old instance makes the wait
        // skip it.
        ContactDetailsFragment edited = waitForNew(map, ContactDetailsFragment.class, details);
        assertEquals("Morgan Ellis-Park", text(viewOf(edited), ViewIds.contacts_details_title));

        // added from the list's button (back from the details): a new contact needs a phone number
        map.onBackPressed();
        // Back from the details returns to the contact list.
        MyContactsFragment listAgain = waitForType(map, MyContactsFragment.class);
        click(viewOf(listAgain).findViewById(ViewIds.btn_add_contact));
        // The add form must be a fresh EditContactFragment, not the one used for the edit.
        EditContactFragment add = waitForNew(map, EditContactFragment.class, edit);
        View addView = viewOf(add);
        setText(addView, ViewIds.first_name_field, "Avery");
        setText(addView, ViewIds.last_name_field, "Stone");
        setText(addView, ViewIds.email_field, "avery.stone@example.com");
        // The latest dialog before the save is kept, so the wait below can tell a new dialog from
        // it by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(addView.findViewById(ViewIds.btn_save_contact));
        waitFor("the missing phone", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("At least one phone number is required to add a new contact.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused add leaves the server's count at two.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(2, serverContacts().size());
        setText(addView, ViewIds.phone_cell_field, "6145550166");
        click(addView.findViewById(ViewIds.btn_save_contact));
        // With a cell phone number the add goes through; the server now holds three contacts.
        waitFor("the new contact on the server", () -> serverContacts().size() == 3);
        // The new contact is taken as the third entry the server returns.
        JsonObject added = serverContacts().get(2);
        assertEquals("Avery", added.get("FirstName").getAsString());
        assertEquals("avery.stone@example.com", added.get("Email").getAsString());

        // The new contact's details open as another new screen, distinct from the edited
        // contact's.
        ContactDetailsFragment avery = waitForNew(map, ContactDetailsFragment.class, edited);
        assertEquals("Avery Stone", text(viewOf(avery), ViewIds.contacts_details_title));

        // a contact's auto e-mail shows its listings on the map
        map.onBackPressed();
        MyContactsFragment listed = waitForType(map, MyContactsFragment.class);
        assertEquals(Arrays.asList("Morgan Ellis-Park", "Riley Chen", "Avery Stone"), names(viewOf(listed).findViewById(android.R.id.list)));
        // Position 0 is the first contact of the list, the edited one.
        ContactDetailsFragment morgan = openContact(map, 0);
        // The first (and only) auto e-mail button of that contact starts its search on the map.
        click(((ViewGroup) viewOf(morgan).findViewById(ViewIds.dynamic_auto_emails_container)).getChildAt(0));
        // (the list shows the earlier search's listings until the auto e-mail's arrive)
        waitFor("the auto e-mail's listings", () -> "Morgan's Bexley under $400K".equals(map.getCriteria().getSearchCategory())
                && Arrays.asList("2410005", "2410025", "2410035").equals(mapListings(map)));
        // (the details, shown again after the load, keep one button each)
        assertEquals(Arrays.asList("Bexley under $400K (3)"), buttons(viewOf(morgan), ViewIds.dynamic_auto_emails_container));
    }

    @Test
    public void theCartIsShownOnTheMapAndAWeekLaterThePinIsAskedAgain() throws Exception {
        HsMapActivity map = startMap();
        // The carts button, with no MLS sign-in yet, also leads through the login and the PIN.
        openMenu(map, R.id.btn_contact_mls_carts);
        signIn(viewOf(waitForType(map, MlsAuthenticationFragment.class)), USER, PASSWORD);
        View pinView = viewOf(waitForType(map, MlsSecurityPinFragment.class));
        click(pinView.findViewById(ViewIds.button_create_pin_confirm));
        typePin(pinView, "1357");
        typePin(pinView, "1357");
        click(pinView.findViewById(android.R.id.closeButton));

        // the cart the MLS holds, on the map
        MlsCartsDialogFragment carts = waitForType(map, MlsCartsDialogFragment.class);
        ListView list = viewOf(carts).findViewById(android.R.id.list);
        waitFor("the carts", () -> list.getAdapter().getCount() == 2);
        // Two rows: the agent's own cart first, then the entry for the contacts' carts.
        assertEquals(Arrays.asList("Cross Property", "View Contact Carts"), names(list));
        // Row 0 opens the agent's cart as the map's search.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the cart's listings", () -> "Cross Property".equals(map.getCriteria().getSearchCategory())
                && Arrays.asList("2410001", "2410007", "5530006").equals(mapListings(map)));

        // a week later the MLS calls are refused until the PIN is given again
        BaseApplication.getPreferences().edit()
                .putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).apply();
        // Back to the map before the menu is opened again, so the next screen comes from a fresh
        // menu tap.
        map.findViewById(ViewIds.btn_nav_menu_map).performClick();
        openMenu(map, R.id.btn_contact_my_contacts);
        // A null old instance makes this the same as waitForType.
        MlsSecurityPinFragment pin = waitForNew(map, MlsSecurityPinFragment.class, null);
        View enter = viewOf(pin);
        // Entering an existing PIN, unlike creating one, offers the forgot-password button.
        assertEquals(View.VISIBLE, enter.findViewById(ViewIds.forgot_password_button).getVisibility());
        typePin(enter, "1358");
        // One wrong PIN leaves the login expired and reports the attempts left.
        assertEquals("Incorrect PIN. 4 Remaining Attempts", ((TextView) enter.findViewById(ViewIds.error_text)).getText().toString());
        // 168 hours is 7 days; the last login was set 8 days (192 hours) back, so it counts as
        // expired until the PIN is given.
        assertTrue(CredentialStore.isLoginExpired(168));
        typePin(enter, "1357");
        // The right PIN renews the login, and the contacts load again.
        assertFalse(CredentialStore.isLoginExpired(168));
        MyContactsFragment contacts = waitForType(map, MyContactsFragment.class);
        ListView contactList = viewOf(contacts).findViewById(android.R.id.list);
        waitFor("the contacts", () -> contactList.getAdapter().getCount() == 2);
    }

    @Test
    public void withAFingerprintNoPinIsAskedAndTheFingerprintFallsBackToTheMlsLogin() throws Exception {
        // The fingerprint service is taken from the application so that its Robolectric shadow can
        // be set before the map starts.
        FingerprintManager fingerprints = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        // (a normal permission, which the device grants when the app is installed)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        // The shadow reports fingerprint hardware and one enrolled fingerprint.
        ShadowFingerprintManager shadowFingerprints = Shadow.extract(fingerprints);
        shadowFingerprints.setIsHardwareDetected(true);
        shadowFingerprints.setDefaultFingerprints(1);
        HsMapActivity map = startMap();
        openMenu(map, R.id.btn_contact_my_contacts);
        MlsAuthenticationFragment login = waitForType(map, MlsAuthenticationFragment.class);
        signIn(viewOf(login), USER, PASSWORD);

        // the device's fingerprint is meant instead of a PIN; this device's key store can make no
        // fingerprint key, so no fingerprint is kept
        MyContactsFragment contacts = waitForType(map, MyContactsFragment.class);
        ListView list = viewOf(contacts).findViewById(android.R.id.list);
        waitFor("the contacts", () -> list.getAdapter().getCount() == 2);
        // Neither a fingerprint nor a PIN is kept, and no PIN screen is open.
        assertFalse(CredentialStore.hasSavedFingerPrint());
        assertFalse(CredentialStore.hasSecurityPin());
        assertEquals(null, find(map, MlsSecurityPinFragment.class));

        // a week later the MLS login comes back with the user name kept
        BaseApplication.getPreferences().edit()
                .putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).apply();
        map.findViewById(ViewIds.btn_nav_menu_map).performClick();
        openMenu(map, R.id.btn_contact_mls_carts);
        // A week later the carts button brings back the login itself, a new instance of it.
        MlsAuthenticationFragment again = waitForNew(map, MlsAuthenticationFragment.class, login);
        assertFalse(CredentialStore.hasSavedFingerPrint());
        EditText user = viewOf(again).findViewById(ViewIds.username);
        assertEquals(USER, user.getText().toString());
        // The kept user name is filled in and locked; only the password is typed.
        assertFalse(user.isEnabled());
        ((EditText) viewOf(again).findViewById(ViewIds.password)).setText(PASSWORD);
        click(viewOf(again).findViewById(ViewIds.login_button));
        MlsCartsDialogFragment carts = waitForType(map, MlsCartsDialogFragment.class);
        ListView cartList = viewOf(carts).findViewById(android.R.id.list);
        waitFor("the carts", () -> cartList.getAdapter().getCount() == 2);
    }

    // -------[helpers]-------------------------//

    private HsMapActivity startMap() throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        HsMapActivity activity = controller.get();
        // Runs the services the app started, so the first search can begin.
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        // Any text in the result count means the first search has finished; the number itself is
        // not checked.
        waitFor("the search results", () -> count.getText().length() > 0);
        return activity;
    }

    /** The rail's More (the contact menu), then one of its buttons. */
    private static void openMenu(HsMapActivity map, int button) throws InterruptedException {
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        // The button is waited for until it is both found and shown, since the menu opens
        // asynchronously.
        waitFor("the contact menu", () -> map.findViewById(button) != null && map.findViewById(button).isShown());
        click(map.findViewById(button));
    }

    private static void signIn(View form, String user, String password) {
        ((EditText) form.findViewById(ViewIds.username)).setText(user);
        ((EditText) form.findViewById(ViewIds.password)).setText(password);
        // The login button goes through click, which unwraps a ProgressButton to its inner button.
        click(form.findViewById(ViewIds.login_button));
    }

    /** Types the PIN's digits, one into each field, as the keyboard does. */
    private static void typePin(View pinView, String pin) {
        // Four fields, so pin needs at least four characters; a shorter one makes substring throw.
        int[] fields = {ViewIds.pin_number_1, ViewIds.pin_number_2, ViewIds.pin_number_3, ViewIds.pin_number_4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) pinView.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
    }

    /**
     * Opens the contact at that row and returns its details screen.
     */
    private static ContactDetailsFragment openContact(HsMapActivity map, int position) throws InterruptedException {
        MyContactsFragment contacts = waitForType(map, MyContactsFragment.class);
        ListView list = viewOf(contacts).findViewById(android.R.id.list);
        // The details already shown, possibly null, so the wait returns only a newer one.
        ContactDetailsFragment shown = find(map, ContactDetailsFragment.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return waitForNew(map, ContactDetailsFragment.class, shown);
    }

    private static void click(View view) {
        // A ProgressButton is clicked through its inner view with the id button.
        if (view instanceof ProgressButton) {
            view = view.findViewById(ViewIds.button);
        }
        // A hidden view fails the test instead of being clicked.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String error(View root, int wrapperId) {
        CharSequence e = ((com.google.android.material.textfield.TextInputLayout) root.findViewById(wrapperId)).getError();
        // An unset error is returned as null rather than as text.
        return e == null ? null : e.toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row afresh, so every adapter item is read,
            // shown or not.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static List<String> buttons(View root, int containerId) {
        ViewGroup container = root.findViewById(containerId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child of the container is taken to be a TextView.
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The listings the map's list shows, by MLS number. */
    private static List<String> mapListings(HsMapActivity map) {
        RecyclerView list = map.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        List<String> numbers = new ArrayList<>();
        for (HomeAnnotation a : adapter.getAnnotations()) {
            numbers.add(a.getMls());
        }
        // Sorted in natural order so that the comparison does not depend on the list's order; the
        // cart's 2410007, 2410001, 5530006 in any order compare as 2410001, 2410007, 5530006.
        numbers.sort(null);
        return numbers;
    }

    private static <T extends Fragment> T waitForType(HsMapActivity map, Class<T> type) throws InterruptedException {
        return waitForNew(map, type, null);
    }

    /** Waits for a shown screen of that type other than the one given. */
    private static <T extends Fragment> T waitForNew(HsMapActivity map, Class<T> type, Fragment old) throws InterruptedException {
        // The lambda can only add to an effectively final holder, so the list carries the found
        // screen out of it.
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            T f = find(map, type);
            // A screen counts only once it has a view and is not the old instance; find already
            // skips removing ones.
            if (f != null && f != old && viewOf(f) != null) {
                found.add(f);
            }
            return !found.isEmpty();
        });
        // waitFor returns only once the list holds a screen, so the first entry is the one found.
        return found.get(0);
    }

    private static <T extends Fragment> T find(HsMapActivity map, Class<T> type) {
        T last = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            // A screen being removed is skipped; among the rest the last one in the manager's list
            // wins.
            if (type.isInstance(f) && !f.isRemoving()) {
                last = type.cast(f);
            }
        }
        return last;
    }

    /** The agent's contacts as the server holds them (its MLS API, with the agent's credentials). */
    private static List<JsonObject> serverContacts() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + "/mlsapi/contacts/test/index").openConnection();
            // Basic authentication: the user name and password joined by a colon, UTF-8 bytes,
            // Base64 encoded.
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = con.getInputStream()) {
                List<JsonObject> contacts = new ArrayList<>();
                // The whole body is read and parsed, and each element of its Contacts array is
                // kept as one contact.
                for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("Contacts")) {
                    contacts.add(e.getAsJsonObject());
                }
                return contacts;
            }
        } catch (Exception e) {
            // Any failure, whether I/O, HTTP or parsing, becomes an AssertionError, so callers
            // declare nothing.
            throw new AssertionError(e);
        }
    }

    private static JsonObject serverContact(String id) {
        // The contacts are fetched again on every call, so each lookup sees the server's current
        // state.
        for (JsonObject c : serverContacts()) {
            if (id.equals(c.get("ContactID").getAsString())) {
                return c;
            }
        }
        // A missing id fails with an AssertionError rather than returning null.
        throw new AssertionError("no contact " + id);
    }
}
