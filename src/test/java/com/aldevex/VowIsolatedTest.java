/*
 * Robolectric tests that drive the map activity through the VOW sign-up that appears when Sold is
 * picked in the filters drawer's status picker, against a stub server shared by the whole class.
 * Each test opens the filters, picks Sold and then signs in, registers or cancels from the
 * sign-up. It then checks the stored vowRegistration preference, the requests the server recorded
 * for the user, and whether the criteria's PropertyStatus options gained Sold. The helpers poll
 * with waitFor until fragments, dialogs or drawers are ready. Fragments are found by walking
 * nested fragment managers, and private fields are read through ReflectionHelpers.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.viewOf;
import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.RegisterDialogFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.fragments.SignInDialogFragment;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.fragments.VowTermsOfUseFragment;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.SearchCriteriaRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.stubserver.StubServer;
import com.aldevex.stubserver.UserState;
import com.aldevex.widgets.ProgressButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** VOW access (sold listings) asked for by the filters drawer: the sign-up, its terms and e-mail, and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class VowIsolatedTest {
    /**
     * One server serves every test in the class, so user state it keeps outlives a single test;
     * each test signs in or registers with a different account, so one test's recorded requests do
     * not mix with another's.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once on the fixed default port before any test, and stopped after the last.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeMaps() {
        // Runs after every test, pass or fail, so the map opened by startMap is closed before the
        // next test starts.
        AppTestSupport.closeMaps();
    }

    @Test
    public void signedInUserWithoutVowAcceptsTheTermsAndGetsTheEmailThenTheSoldFilter() throws Exception {
        HsMapActivity activity = startMap();
        openRail(activity);
        // For this signed-out user the saved entry has to bring up the sign-in dialog that signIn
        // waits for.
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        signIn(activity, "pat@example.com", "Harbor#77");
        SearchCriteriaFragment filters = openFilters(activity);
        // Snapshot of the statuses, used later to show that an unfinished VOW sign-up leaves them
        // unchanged.
        List<OptionItem> before = filters.getCriteria().getOptions("PropertyStatus");

        // sold listings: the VOW sign-up logs in again for the account's status (still no VOW), then the terms
        pickSold(activity, filters);
        VowDialogFragment vow = waitForFragment(activity, VowDialogFragment.class);
        VowTermsOfUseFragment terms = waitForFragment(activity, VowTermsOfUseFragment.class);
        // The default passed here is true, so the assertion only holds if false was actually
        // stored.
        assertFalse(BaseApplication.getPreferences().getBoolean("vowRegistration", true));

        // accepted: the verification e-mail is asked of the server, and the next step shown
        click(viewOf(terms).findViewById(ViewIds.btn_accept));
        TextView nextStep = viewOf(vow).findViewById(ViewIds.vow_next_step_text);
        waitFor("the next step", () -> nextStep.isShown());
        assertEquals(activity.getString(StringResources.vow_email_sent_message), nextStep.getText().toString());
        // The server's user store is read reflectively; requests holds each request the stub
        // recorded for that account, so a size of 1 means accepting the terms sent exactly one.
        UserState.User pat = ((UserState) ReflectionHelpers.getField(server, "users")).byEmail("pat@example.com");
        assertEquals(1, pat.requests.size());
        JsonObject request = pat.requests.get(0);
        assertEquals("vow", request.get("kind").getAsString());
        assertEquals("pat@example.com", request.get("email_address").getAsString());
        click(viewOf(vow).findViewById(ViewIds.btn_vow_okay));
        // Pressing okay closes the sign-up without adding Sold, since the account still has no VOW
        // access.
        assertEquals(before, filters.getCriteria().getOptions("PropertyStatus"));

        // sold again: the sign-up's login now finds VOW access and hands the filter back
        pickSold(activity, filters);
        waitFor("the sold filter", () -> hasSold(filters.getCriteria().getOptions("PropertyStatus")));
        // The default here is false, so true must have been written by the successful sign-up.
        assertTrue(BaseApplication.getPreferences().getBoolean("vowRegistration", false));
        assertTrue(filters.getCriteria().requiresVowAccess(null));
    }

    @Test
    public void signedOutUserCancelsThenSignsInWithVowFromTheSignUp() throws Exception {
        HsMapActivity activity = startMap();
        SearchCriteriaFragment filters = openFilters(activity);
        List<OptionItem> before = filters.getCriteria().getOptions("PropertyStatus");

        // cancelled: the filters say the agreement was cancelled and keep their statuses
        pickSold(activity, filters);
        VowDialogFragment vow = waitForFragment(activity, VowDialogFragment.class);
        // The alert shown before cancelling is kept, possibly null, so the wait below can tell a
        // new alert from an older one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        click(viewOf(vow).findViewById(ViewIds.btn_account_login_cancel));
        waitFor("the cancelled message", () -> ShadowAlertDialog.getLatestAlertDialog() != last);
        assertEquals(activity.getString(StringResources.vow_agreement_cancelled_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so the open alert does not sit over the next sold pick.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(before, filters.getCriteria().getOptions("PropertyStatus"));

        // sold again, signed in from the sign-up as a user with VOW access: the filter is handed back
        pickSold(activity, filters);
        vow = waitForFragment(activity, VowDialogFragment.class);
        click(viewOf(vow).findViewById(ViewIds.btn_account_login));
        // This stub account already has VOW access, so no terms step follows the sign-in.
        signIn(activity, "jamie@example.com", "Spring2024!");
        waitFor("the sold filter", () -> hasSold(filters.getCriteria().getOptions("PropertyStatus")));
        assertNull(find(activity.getSupportFragmentManager().getFragments(), VowTermsOfUseFragment.class::isInstance));

        // with VOW access the filter is allowed straight away
        waitFor("the sign-up closed", () -> find(activity.getSupportFragmentManager().getFragments(), VowDialogFragment.class::isInstance) == null);
        // Sold is already selected from the previous step, so pressing OK on the picker keeps it
        // and must not bring back the sign-up.
        tapRow(filters, "PropertyStatus");
        waitFor("the status picker", () -> optionDialog(filters) != null);
        ((AlertDialog) optionDialog(filters).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(hasSold(filters.getCriteria().getOptions("PropertyStatus")));
        assertNull(find(activity.getSupportFragmentManager().getFragments(), VowDialogFragment.class::isInstance));
    }

    @Test
    public void signedOutUserRegistersFromTheSignUpAndTheNextSoldShowsSoldListings() throws Exception {
        HsMapActivity activity = startMap();
        openFilters(activity);
        click(activity.findViewById(ViewIds.btn_search));
        // Baseline search: before VOW access the map holds no sold listings.
        waitFor("the search without sold listings", () -> !soldOnMap(activity));
        SearchCriteriaFragment filters = openFilters(activity);

        // registered from the sign-up, the terms accepted: that registration is the VOW request
        pickSold(activity, filters);
        VowDialogFragment vow = waitForFragment(activity, VowDialogFragment.class);
        click(viewOf(vow).findViewById(ViewIds.btn_account_register));
        RegisterDialogFragment register = waitForFragment(activity, RegisterDialogFragment.class);
        ViewGroup fields = viewOf(register).findViewById(ViewIds.registration_fields);
        // The values go to the registration_fields children by position: address, password twice,
        // first and last name, phone. They only land in the right inputs while the form keeps that
        // field order.
        String[] values = {"morgan.vasquez@example.org", "Copper61", "Copper61", "Morgan", "Vasquez", "6145550188"};
        for (int i = 0; i < values.length; i++) {
            ((TextInputLayout) fields.getChildAt(i)).getEditText().setText(values[i]);
        }
        click(viewOf(register).findViewById(ViewIds.btn_register));
        click(viewOf(waitForFragment(activity, VowTermsOfUseFragment.class)).findViewById(ViewIds.btn_accept));
        // The welcome alert is recognised by its message prefix; its neutral button is what closes
        // it.
        waitFor("the welcome", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Welcome"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TextView nextStep = viewOf(vow).findViewById(ViewIds.vow_next_step_text);
        waitFor("the next step", () -> nextStep.isShown());
        click(viewOf(vow).findViewById(ViewIds.btn_vow_okay));

        // sold again: the sign-up's login finds VOW access, and the search shows the sold listings
        pickSold(activity, filters);
        waitFor("the sold filter", () -> hasSold(filters.getCriteria().getOptions("PropertyStatus")));
        click(activity.findViewById(ViewIds.btn_search));
        waitFor("sold listings on the map", () -> soldOnMap(activity));
    }

    // -------[helpers]-------------------------//

    private static HsMapActivity startMap() throws Exception {
        HsMapActivity activity = AppTestSupport.openMap();
        // Robolectric does not run started services by itself, so they are run here before the map
        // can finish its first search.
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        // A non-empty result count marks the end of the first search; later steps rely on the map
        // having data.
        waitFor("the first search", () -> count.getText().length() > 0);
        return activity;
    }

    private static void signIn(HsMapActivity activity, String user, String password) throws Exception {
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.class);
        ((EditText) viewOf(signIn).findViewById(ViewIds.email_address)).setText(user);
        ((EditText) viewOf(signIn).findViewById(ViewIds.password)).setText(password);
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        // Returns only once the session reports a login, so callers continue after the server has
        // accepted the credentials.
        waitFor("the sign-in", SessionManager::isLoggedIn);
    }

    private static void openRail(HsMapActivity activity) {
        click(activity.findViewById(R.id.btn_map_menu));
        // nothing draws under Robolectric, so the drawer's slide is finished here
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // Opening without animation puts the drawer straight into its open state.
        drawer.openDrawer(Gravity.LEFT, false);
    }

    /** The search bar opens the right drawer with the filters. */
    private static SearchCriteriaFragment openFilters(HsMapActivity activity) throws Exception {
        activity.findViewById(R.id.map_search_bar).performClick();
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        waitFor("the filters drawer", () -> {
            // Each poll advances the drawer's settle scroll, since no frames are drawn to move it;
            // without this, isDrawerOpen would stay false.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.RIGHT);
        });
        // Looked up by its tag in the activity's manager; the assertion fails the test early if
        // the drawer holds no filters fragment.
        SearchCriteriaFragment fragment = FragmentNavigator.findFragment(activity.getSupportFragmentManager(), SearchCriteriaFragment.TAG);
        assertNotNull(fragment);
        return fragment;
    }

    /** Adds Sold in the status picker and presses OK. */
    private static void pickSold(HsMapActivity activity, SearchCriteriaFragment filters) throws Exception {
        tapRow(filters, "PropertyStatus");
        waitFor("the status picker", () -> optionDialog(filters) != null);
        Dialog dialog = optionDialog(filters).getDialog();
        ListView options = dialog.findViewById(ViewIds.option_list);
        // Each option named Sold is clicked. A fresh row view is built from the adapter for each
        // click, because the list is never laid out and may have no child views. OK is pressed
        // after the loop.
        for (int i = 0; i < options.getCount(); i++) {
            Object item = options.getItemAtPosition(i);
            if (item instanceof OptionItem && "Sold".equals(((OptionItem) item).getDisplayName())) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean hasSold(List<OptionItem> statuses) {
        // A null list counts as having no Sold status.
        return statuses != null && statuses.stream().anyMatch(o -> "Sold".equals(o.getDisplayName()));
    }

    private static boolean soldOnMap(HsMapActivity activity) {
        // Reads the map fragment's private annotations; a match on property status Sold means sold
        // listings reached the map.
        List<HomeAnnotation> annotations = ReflectionHelpers.getField(activity.getMapFragment(), "annotations");
        return annotations.stream().anyMatch(a -> "Sold".equals(a.getPropertyStatus()));
    }

    private static DialogFragment optionDialog(SearchCriteriaFragment filters) {
        DialogFragment dialog = (DialogFragment) filters.getParentFragmentManager().findFragmentByTag("optionFragmentDialog");
        // The picker counts only while its dialog is showing, so waits see null both before it
        // opens and after it is dismissed.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Taps the drawer row of a brand field (mraSearchFieldList fieldName). */
    private static void tapRow(SearchCriteriaFragment fragment, String fieldName) {
        // sectionRows is keyed by the id of each section's ListView, and a row's index in its
        // section's list is its position in that ListView. For example, row 2 of the section keyed
        // by some list id is clicked as position 2 of that list.
        android.util.SparseArray<ArrayList<SearchCriteriaRow>> sections = ReflectionHelpers.getField(fragment, "sectionRows");
        for (int i = 0; i < sections.size(); i++) {
            ArrayList<SearchCriteriaRow> rows = sections.valueAt(i);
            for (int r = 0; r < rows.size(); r++) {
                if (rows.get(r).getExtras() != null && fieldName.equals(rows.get(r).getExtras().getString("fieldName"))) {
                    ListView list = fragment.getView().findViewById(sections.keyAt(i));
                    // Item clicks only need the position, so no row view is passed.
                    list.performItemClick(null, r, r);
                    return;
                }
            }
        }
        // Reached only when no section has a row whose extras carry this fieldName.
        throw new AssertionError("no row " + fieldName);
    }

    /** A ProgressButton takes its clicks on the button inside it. */
    private static void click(View view) {
        // The click goes to the inner button, because that is where a ProgressButton handles
        // clicks.
        if (view instanceof ProgressButton) {
            view = view.findViewById(ViewIds.button);
        }
        // Fails fast if the target is hidden, so a test cannot pass by clicking a view the user
        // could not reach.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static <T extends Fragment> T waitForFragment(HsMapActivity activity, Class<T> type) throws InterruptedException {
        // A list holds the match, since the lambda cannot assign a local; only its first element
        // is returned.
        List<Fragment> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            Fragment f = find(activity.getSupportFragmentManager().getFragments(), type::isInstance);
            // A fragment counts only once its view exists, so callers can look up views in it
            // right away.
            if (f != null && viewOf(f) != null) {
                found.add(f);
            }
            return !found.isEmpty();
        });
        // The cast is checked, so the returned fragment is of the type asked for.
        return type.cast(found.get(0));
    }

    private static Fragment find(List<Fragment> fragments, java.util.function.Predicate<Fragment> match) {
        for (Fragment f : fragments) {
            // Fragments being removed are skipped, so a closing dialog is not returned in place of
            // the next one.
            if (match.test(f) && !f.isRemoving()) {
                return f;
            }
            // Depth-first search into child managers, only for added fragments, since asking a
            // fragment that is not attached for its child manager throws.
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), match) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
