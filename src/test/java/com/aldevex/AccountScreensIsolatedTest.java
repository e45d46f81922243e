/*
 * Drives the map screen under Robolectric against a stub server to check a home buyer's account
 * flows end to end: signing in when a listing row asks for it, saving and hiding listings, the
 * forgot-password and registration forms, the My account favourites list, and logging out. Each
 * test opens the map through startMap, and the After hook tears that activity down, while one
 * server serves the whole class. The helpers click only views that are really shown and poll with
 * AppTestSupport.waitFor for asynchronous results. They find fragments by tag or type, including
 * nested ones. They confirm what the server holds by logging in to it directly over HTTP and
 * reading the lists in its JSON answer.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.viewOf;
import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.FavoritesAdapter;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.RegisterDialogFragment;
import com.aldevex.fragments.SignInDialogFragment;
import com.aldevex.fragments.VowTermsOfUseFragment;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.stubserver.StubServer;
import com.aldevex.widgets.ProgressButton;
import com.google.android.material.textfield.TextInputLayout;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A home buyer's account from the map screen: sign in, favourites and hidden homes, My account, log out, register. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensIsolatedTest {
    /**
     * Shared by every test and started before the first one; the sign-in steps rely on the users
     * it knows.
     */
    private static StubServer server;
    /**
     * Set by startMap in each test and used by closeMap, so every test must start the map before
     * it ends.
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

    /**
     * Pause, stop and destroy run in lifecycle order, so each test leaves the activity as a closed
     * screen would.
     */
    @After
    public void closeMap() {
        // the bus outlives the test: the map screen leaves it as it does when closed
        controller.pause().stop().destroy();
    }

    @Test
    public void signInAskedByTheListThenItsSaveAndHideReachTheServer() throws Exception {
        HsMapActivity activity = startMap();
        // The footer's list button switches the map to the listing list, which this test saves and
        // hides from.
        click(activity.findViewById(ViewIds.btn_footer_list));
        RecyclerView list = activity.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        // The adapter fills asynchronously from the search, so its first annotation is read only
        // once the list is non-empty.
        waitFor("the list", () -> !adapter.getAnnotations().isEmpty());
        // the map has no MLS chosen yet: the MLS picker's choice (NavigationBar.onMlsSelected posts it)
        // shows that MLS's listings with their buttons
        PushEventBus.post(new ChangeEvent(adapter.getAnnotations().get(0).getMlsId()));
        // At least two rows with a visible save button are needed, because the first row is saved
        // and the second is hidden.
        waitFor("the MLS's rows", () -> rows(list).size() > 1);
        // Annotations are read through each row's view holder position rather than its child
        // index, so they follow the adapter even if children are recycled.
        HomeAnnotation first = annotationOf(list, rows(list).get(0));
        HomeAnnotation second = annotationOf(list, rows(list).get(1));

        // signed out, the row's save button asks for an account
        click(rows(list).get(0).findViewById(ViewIds.btn_favorite));
        // waitForFragment returns only once the fragment's view exists, so the button lookup that
        // follows cannot hit a null view.
        AccountDialogFragment prompt = waitForFragment(activity, AccountDialogFragment.TAG);
        click(viewOf(prompt).findViewById(ViewIds.btn_account_login));
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.TAG);

        // an empty password is refused by the form, a wrong one by the server
        setText(signIn, ViewIds.email_address, "jamie@example.com");
        setText(signIn, ViewIds.password, "");
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        TextInputLayout passwordLayout = viewOf(signIn).findViewById(ViewIds.input_layout_password);
        // The empty password is caught by the form itself: an error is set on the password layout,
        // with no reply dialog expected.
        assertNotNull(passwordLayout.getError());
        setText(signIn, ViewIds.password, "Summer2024!");
        // The latest dialog is captured before the click, so waitForMessage can tell the server's
        // reply from any dialog already shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        assertEquals(activity.getString(StringResources.wrong_username_or_password), waitForMessage(before));
        // The refusal must leave the session signed out, checked through SessionManager as the
        // screens see it.
        assertFalse(SessionManager.isLoggedIn());

        // the right password signs in and the listing that asked for it is saved on the server
        setText(signIn, ViewIds.password, "Spring2024!");
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        waitFor("the sign-in", SessionManager::isLoggedIn);
        // The save requested while signed out is carried out after the sign-in: the first row's
        // MLS number appears in the server's favorites list, which is read through a fresh login.
        waitFor("the saved listing on the server", () -> serverList("favorites").contains(first.getMls()));

        // signed in, the next row is hidden straight away
        View secondRow = rows(list).get(1);
        // The row is read again after the sign-in, and its annotation is compared, so the hide
        // click is sure to target the listing captured earlier.
        assertEquals(second, annotationOf(list, secondRow));
        click(secondRow.findViewById(ViewIds.btn_hide_listing));
        // The hide goes straight to the server's hidden_listings list without any sign-in prompt,
        // which the poll confirms.
        waitFor("the hidden listing on the server", () -> serverList("hidden_listings").contains(second.getMls()));

    }

    @Test
    public void forgottenPasswordAndANewUserRegisters() throws Exception {
        HsMapActivity activity = startMap();

        // signed out, My account asks for a sign-in
        openRail(activity);
        // While signed out, the rail's saved button opens the sign-in form instead of My account.
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.TAG);

        // forgot password: a bad e-mail stays in the form, a known one is answered by the server
        AlertDialog signInDialog = ShadowAlertDialog.getLatestAlertDialog();
        setText(signIn, ViewIds.email_address, "jamie@example");
        click(viewOf(signIn).findViewById(ViewIds.btn_forgot_password));
        TextInputLayout emailLayout = viewOf(signIn).findViewById(ViewIds.input_layout_email_address);
        // The incomplete address is flagged on the e-mail layout, and no request is sent.
        assertNotNull(emailLayout.getError());
        assertSame(signInDialog, ShadowAlertDialog.getLatestAlertDialog());
        setText(signIn, ViewIds.email_address, "jamie@example.com");
        click(viewOf(signIn).findViewById(ViewIds.btn_forgot_password));
        // The expected text is read from the app's string resource, so the check follows the
        // resource's wording.
        assertEquals(activity.getString(StringResources.forgot_password_succeeded), waitForMessage(signInDialog));

        // register from the sign-in form: the brand's fields, a bad e-mail refused
        click(viewOf(signIn).findViewById(ViewIds.btn_register));
        RegisterDialogFragment register = waitForFragment(activity, RegisterDialogFragment.TAG);
        ViewGroup fields = viewOf(register).findViewById(ViewIds.registration_fields);
        // The values below are written by child index, so the field order matters: e-mail, then
        // the password twice, first name, last name and phone.
        assertEquals(6, fields.getChildCount());
        String[] values = {"casey.new@example", "Garden42", "Garden42", "Casey", "Moore", "6145550177"};
        for (int i = 0; i < values.length; i++) {
            ((TextInputLayout) fields.getChildAt(i)).getEditText().setText(values[i]);
        }
        click(viewOf(register).findViewById(ViewIds.btn_register));
        // Only the first field, the e-mail, carries the error. The terms screen must not have
        // opened, which shows that registration stopped before reaching the server.
        assertNotNull(((TextInputLayout) fields.getChildAt(0)).getError());
        assertNull(FragmentFinder.find(activity, VowTermsOfUseFragment.class));

        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("casey.new@example.com");
        click(viewOf(register).findViewById(ViewIds.btn_register));
        // The terms screen is looked up by class instead of by tag.
        VowTermsOfUseFragment terms = waitForType(activity, VowTermsOfUseFragment.class);
        click(viewOf(terms).findViewById(ViewIds.btn_accept));
        // Accepting the terms completes the registration and signs the new account in.
        waitFor("the new account signed in", SessionManager::isLoggedIn);
        assertEquals("casey.new@example.com", BaseApplication.getPreferences().getString("username", null));
        // A direct login with the new credentials proves that the server stored the account, and
        // its first_name shows that the form's fields reached it.
        assertEquals("Casey", login("casey.new@example.com", "Garden42").get("first_name").getAsString());
    }

    @Test
    public void myAccountListsTheServersFavouritesAndLogsOut() throws Exception {
        HsMapActivity activity = startMap();
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.TAG);
        setText(signIn, ViewIds.email_address, "jamie@example.com");
        setText(signIn, ViewIds.password, "Spring2024!");
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        // Signs in through the rail's saved button, so that the next time it is chosen it leads to
        // My account.
        waitFor("the sign-in", SessionManager::isLoggedIn);

        // My account (the rail's saved button, chosen again after the map) lists the favourites the server holds
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_map));
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        // (the adapter keeps the current MLS's listings: MlsSwitchHelper.assignAnnotations; the
        // panel can open its first screen before this one, so the shown one is looked up each time)
        FavoritesAdapter[] favouritesAdapter = new FavoritesAdapter[1];
        waitFor("the favourites", () -> {
            Fragment shown = FragmentFinder.find(activity, MyAccountDialogFragment.TAG);
            // While the fragment is still being added its view may be null, so that counts as not
            // ready yet rather than as a failure.
            favouritesAdapter[0] = shown == null || viewOf(shown) == null ? null
                    : (FavoritesAdapter) ((RecyclerView) viewOf(shown).findViewById(ViewIds.property_recycler_view)).getAdapter();
            return favouritesAdapter[0] != null && !favouritesAdapter[0].getAnnotations().isEmpty();
        });
        // The server may hold more favourites than the adapter shows, so containment is checked
        // instead of equality.
        assertTrue(serverList("favorites").containsAll(mlsNumbers(favouritesAdapter[0].getAnnotations())));

        // log out, confirmed
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_map));
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        MyAccountDialogFragment myAccount = waitForFragment(activity, MyAccountDialogFragment.TAG);
        click(viewOf(myAccount).findViewById(ViewIds.btn_logout));
        // The logout confirmation is the latest alert dialog; its positive button performs the
        // logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sign-out", () -> !SessionManager.isLoggedIn());
        // After logging out the stored password must be empty. Because of the empty default, a
        // removed key passes as well.
        assertEquals("", BaseApplication.getPreferences().getString("password", ""));
    }

    // -------[helpers]-------------------------//

    private HsMapActivity startMap() throws Exception {
        // setup drives the activity through create, start and resume to visible; the controller is
        // kept for closeMap.
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        HsMapActivity activity = controller.get();
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        // A non-empty result count marks the first search answer, so every test begins with
        // listings loaded.
        waitFor("the search results", () -> count.getText().length() > 0);
        return activity;
    }

    /** A ProgressButton takes its clicks on the button inside it. */
    private static void click(View view) {
        if (view instanceof ProgressButton) {
            view = view.findViewById(ViewIds.button);
        }
        // Lists the class name and visibility code of the view and each ancestor up to the root.
        // This is used only as the assertion message, so a failure points to the hidden ancestor.
        StringBuilder chain = new StringBuilder();
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            chain.append(v.getClass().getSimpleName()).append(':').append(((View) v).getVisibility()).append(' ');
        }
        // isShown needs the view and all its ancestors visible and attached, so clicking a hidden
        // control fails the test instead of firing its listener anyway.
        assertTrue(chain.toString(), view.isShown());
        // performClick runs the listener synchronously on the test thread; any network work it
        // starts is awaited by the callers.
        view.performClick();
    }

    private static void setText(Fragment fragment, int id, String text) {
        ((EditText) viewOf(fragment).findViewById(id)).setText(text);
    }

    /** Waits for an alert dialog newer than the one given and answers its message. */
    private static String waitForMessage(AlertDialog before) throws InterruptedException {
        // Compares by identity with the dialog given; when that is null, the first dialog shown
        // satisfies the wait.
        waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissed after its message is read, so it does not stay over the form for the next
        // step.
        dialog.dismiss();
        return message;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForFragment(HsMapActivity activity, String tag) throws InterruptedException {
        // Holds the fragment found on the last poll, because a lambda cannot assign a local
        // variable.
        Fragment[] found = new Fragment[1];
        waitFor(tag, () -> {
            found[0] = FragmentFinder.find(activity, tag);
            // A fragment counts as found only when its view exists, because callers look up views
            // in it at once.
            return found[0] != null && viewOf(found[0]) != null;
        });
        // The cast is unchecked and trusts the caller to name a tag whose fragment is of type T. A
        // mismatch shows up as a ClassCastException where the result is used.
        return (T) found[0];
    }

    private static <T extends Fragment> T waitForType(HsMapActivity activity, Class<T> type) throws InterruptedException {
        // Collects the match from inside the lambda, and the first one collected is returned.
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            T f = FragmentFinder.find(activity, type);
            if (f != null && viewOf(f) != null) {
                found.add(f);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The list's listing rows with their save and hide buttons. */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a visible save button are skipped, so indices into the result count
            // only listing rows.
            View favourite = list.getChildAt(i).findViewById(ViewIds.btn_favorite);
            if (favourite != null && favourite.getVisibility() == View.VISIBLE) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static HomeAnnotation annotationOf(RecyclerView list, View row) {
        // Maps the row view to its position in the adapter through its view holder, instead of
        // relying on where the view sits among the list's children.
        int position = list.getChildViewHolder(row).getBindingAdapterPosition();
        return ((PropertyRecyclerAdapter) list.getAdapter()).getAnnotation(position);
    }

    /** The rail (the drawer that the map's menu button opens). */
    private static void openRail(HsMapActivity activity) {
        click(activity.findViewById(R.id.btn_map_menu));
        // Robolectric draws nothing, so the drawer's slide (ViewDragHelper, run from draw) is finished here
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // Opens the drawer with no animation, so its buttons are shown at once and pass click's
        // isShown check.
        drawer.openDrawer(Gravity.LEFT, false);
    }

    private static List<String> mlsNumbers(List<HomeAnnotation> annotations) {
        List<String> numbers = new ArrayList<>();
        for (HomeAnnotation annotation : annotations) {
            numbers.add(annotation.getMls());
        }
        // Sorting with a null comparator uses natural string order, so failure messages list the
        // numbers in a stable order.
        numbers.sort(null);
        return numbers;
    }

    /** The signed-in user's list as the server holds it (its login answer). */
    private static List<String> serverList(String key) {
        try {
            List<String> numbers = new ArrayList<>();
            // Always reads the account of the first test, whichever account the app is signed in
            // as.
            for (JsonElement e : login("jamie@example.com", "Spring2024!").getAsJsonArray(key)) {
                numbers.add(e.getAsString());
            }
            numbers.sort(null);
            return numbers;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject login(String user, String password) throws Exception {
        // Both credentials are URL-encoded so that reserved characters in them cannot break the
        // query string.
        URL url = new URL(server.getBaseUrl() + "/mra/login?username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // getInputStream throws on an HTTP error status, so a refused login fails the caller
        // instead of yielding JSON.
        try (InputStream in = con.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Finds a fragment among the activity's fragments and their children. */
    static final class FragmentFinder {
        static Fragment find(HsMapActivity activity, String tag) {
            return find(activity.getSupportFragmentManager().getFragments(), f -> tag.equals(f.getTag()));
        }

        static <T extends Fragment> T find(HsMapActivity activity, Class<T> type) {
            return type.cast(find(activity.getSupportFragmentManager().getFragments(), type::isInstance));
        }

        /**
         * Searches depth first: each fragment is tested before its children, and the first match
         * wins. A matching fragment that is being removed is skipped, but its children are still
         * searched. Child managers are searched only for fragments that are added.
         */
        private static Fragment find(List<Fragment> fragments, java.util.function.Predicate<Fragment> match) {
            for (Fragment f : fragments) {
                if (match.test(f) && !f.isRemoving()) {
                    return f;
                }
                Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), match) : null;
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
    }
}
