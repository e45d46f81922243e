/*
 * Drives the map app under Robolectric against a local StubServer to cover a signed-in buyer's
 * saved searches from start to finish. Each test starts the map screen and signs in through the
 * dialog the app shows. It then works the UI by clicking views and polling conditions, and checks
 * each outcome against the server's own JSON through the HTTP helpers at the bottom. The server is
 * started once for the class, so both tests share its stored searches. For that reason the first
 * test compares counts taken before and after its save rather than assuming an empty store.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.viewOf;
import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.fragments.EditSearchCriteriaFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.fragments.MlsSecurityPinFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.SaveSearchDialogFragment;
import com.aldevex.fragments.SavedSearchListFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.fragments.SignInDialogFragment;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.SavedSearch;
import com.aldevex.models.SearchCriteriaRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.stubserver.StubServer;
import com.aldevex.widgets.ProgressButton;
import com.google.gson.JsonArray;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** A home buyer's saved searches: saved from the filters (signed in first), listed in My account, run on the map, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchIsolatedTest {
    /**
     * Shared by both tests and every HTTP helper, it lives from the class setup to the class
     * teardown.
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
        // Closes each map screen a test opened so none lingers into the next test.
        AppTestSupport.closeMaps();
    }

    @Test
    public void savedFromTheFiltersAfterTheSignIn() throws Exception {
        HsMapActivity activity = startMap();

        // the filters: a price minimum in a neighbourhood's boundary; signed out, the save button asks for a sign-in first
        SearchCriteriaFragment filters = openFilters(activity);
        // Opens the price range dialog that pickRange fills; pickRange polls until the dialog is
        // showing.
        tapRow(filters, "Price");
        // Only the minimum is picked and the maximum spinner keeps its value, so the saved
        // criteria are expected to carry min_price alone.
        pickRange(filters, "$200,000", null);
        pickBoundary(activity, "Short North");
        // The boundary reaches the criteria after the suggestion tap returns, so the save waits
        // until the criteria hold it.
        waitFor("the boundary", filters.getCriteria()::hasBoundary);
        // While signed out, this click opens the sign-in dialog instead of the save dialog.
        click(filters.getView().findViewById(ViewIds.btn_save_search));
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.class);
        ((EditText) viewOf(signIn).findViewById(ViewIds.email_address)).setText("jamie@example.com");
        ((EditText) viewOf(signIn).findViewById(ViewIds.password)).setText("Spring2024!");
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        // Polled because the sign-in answer comes from the server after the click returns.
        waitFor("the sign-in", SessionManager::isLoggedIn);
        // Counted only after sign-in, because the server lists this account's searches and the
        // other test may have added some; the check below compares against this count.
        int before = savedSearches().size();

        // signed in, its dialog offers the search's description as the name and saves it on the server
        filters = openFilters(activity);
        click(filters.getView().findViewById(ViewIds.btn_save_search));
        SaveSearchDialogFragment save = waitForFragment(activity, SaveSearchDialogFragment.class);
        EditText name = viewOf(save).findViewById(R.id.saved_search_name);
        // The name field must start filled in; an empty default fails here.
        assertFalse(name.getText().toString().isEmpty());
        name.setText("Starter homes");
        click(viewOf(save).findViewById(ViewIds.btn_save));
        // The success panel marks the end of the server round trip, and the checks below rely on
        // it.
        waitFor("the success panel", () -> viewOf(save).findViewById(R.id.success_container).getVisibility() == View.VISIBLE);
        assertTrue(filters.getCriteria().isSaved());
        // Once the criteria count as saved, the save button is disabled for these same filters.
        assertFalse(filters.getView().findViewById(ViewIds.btn_save_search).isEnabled());
        JsonArray all = savedSearches();
        assertEquals(before + 1, all.size());
        // The new search is expected as the last element of the server's list.
        JsonObject saved = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("Starter homes", saved.get("name").getAsString());
        // The minimum is matched as the JSON string "200000"; a numeric 200000 in the criteria
        // would not contain this text.
        assertTrue(saved.toString(), saved.getAsJsonObject("criteria").toString().contains("\"min_price\":\"200000\""));
        // The boundary is found through its slug somewhere in the criteria, for example in a
        // boundary URL.
        assertTrue(saved.toString(), saved.getAsJsonObject("criteria").toString().contains("short-north"));
        click(viewOf(save).findViewById(R.id.btn_done));
    }

    @Test
    public void listedInMyAccountRunOnTheMapEditedAndDeleted() throws Exception {
        HsMapActivity activity = startMap();
        openRail(activity);
        // While signed out, the rail's saved-search button asks for a sign-in first.
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.class);
        ((EditText) viewOf(signIn).findViewById(ViewIds.email_address)).setText("jamie@example.com");
        ((EditText) viewOf(signIn).findViewById(ViewIds.password)).setText("Spring2024!");
        click(viewOf(signIn).findViewById(ViewIds.btn_login));
        waitFor("the sign-in", SessionManager::isLoggedIn);
        // the search as the filters save it (the test above): a price minimum in a neighbourhood's boundary
        String id = serverSave("{\"name\":\"Short North homes\",\"criteria\":{\"app\":\"android\",\"market\":1,"
                + "\"status\":[\"Active\",\"Pending\",\"Contingent\",\"Coming Soon\"],\"min_price\":\"200000\",\"contingent\":\"0\","
                + "\"search_item\":{\"type\":\"BOUNDED_SEARCH\",\"display\":\"Short North\",\"q\":\"Short North\","
                + "\"url\":\"" + server.getBaseUrl() + "/mra/boundaries/short-north\",\"icon\":\"HOOD\"},\"search_type\":\"SEARCH_ITEM\"}}");

        // My account's saved-search button lists it; the filter box hides it for another text
        openRail(activity);
        // The rail is reopened through the map button so the saved-search button can be pressed
        // again, now signed in; this time it opens My account.
        click(activity.findViewById(ViewIds.btn_nav_menu_map));
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        MyAccountDialogFragment myAccount = waitForFragment(activity, MyAccountDialogFragment.class);
        click(viewOf(myAccount).findViewById(ViewIds.btn_saved_searches));
        SavedSearchListFragment list = waitForFragment(activity, SavedSearchListFragment.class);
        // the brand's MLS API (Matrix) lists the MLS's saved searches too: its login is asked first
        MlsAuthenticationFragment mls = waitForFragment(activity, MlsAuthenticationFragment.class);
        ((EditText) viewOf(mls).findViewById(ViewIds.username)).setText("dana.whitfield@example.com");
        ((EditText) viewOf(mls).findViewById(ViewIds.password)).setText("Keys&Oak10");
        click(viewOf(mls).findViewById(ViewIds.login_button));
        // After the login a security PIN screen appears, and its confirm button is pressed before
        // any digits are typed.
        View pin = viewOf(waitForFragment(activity, MlsSecurityPinFragment.class));
        click(pin.findViewById(ViewIds.button_create_pin_confirm));
        // Field d gets the text d + 1, so the four fields read 1, 2, 3 and 4; the outer loop
        // writes the same fields a second time.
        for (int i = 0; i < 2; i++) {
            int[] digits = {ViewIds.pin_number_1, ViewIds.pin_number_2, ViewIds.pin_number_3, ViewIds.pin_number_4};
            for (int d = 0; d < digits.length; d++) {
                ((EditText) pin.findViewById(digits[d])).setText(String.valueOf(d + 1));
            }
        }
        // The PIN screen is closed with its close button before the list's rows are read.
        click(pin.findViewById(android.R.id.closeButton));
        ListView rows = viewOf(list).findViewById(android.R.id.list);
        // position returns -1 until the list has loaded the server's searches, so this waits for
        // the row with the known id.
        waitFor("the saved searches", () -> position(rows, id) >= 0);
        EditText filterBox = viewOf(list).findViewById(ViewIds.saved_search_filter_field);
        // The saved name doesn't contain this text, so the row must disappear; the lowercase text
        // next is expected to leave exactly one row.
        filterBox.setText("lakefront");
        waitFor("the filtered list", () -> position(rows, id) < 0);
        filterBox.setText("short north");
        waitFor("the list again", () -> rows.getAdapter().getCount() == 1);

        // run (its boundary downloaded first): the map shows the listings the server finds for the saved search
        Set<String> expected = serverResults(id);
        assertFalse(expected.isEmpty());
        tapItem(rows, position(rows, id));
        // TreeSet equality: the map must show exactly these MLS numbers, with none missing and
        // none extra.
        waitFor("the saved search on the map", () -> expected.equals(mapListings(activity)));

        // edit (the list again from My account): a new name and a bedroom minimum, held by the server (none left)
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_map));
        openRail(activity);
        click(activity.findViewById(ViewIds.btn_nav_menu_saved_consumer));
        click(viewOf(waitForFragment(activity, MyAccountDialogFragment.class)).findViewById(ViewIds.btn_saved_searches));
        list = waitForFragment(activity, SavedSearchListFragment.class);
        // A new local for the lambdas below, since list is reassigned and can't be captured.
        ListView rows2 = viewOf(list).findViewById(android.R.id.list);
        waitFor("the saved searches", () -> position(rows2, id) >= 0);
        // Edit mode comes first, and the row tap below then opens the editor for that search.
        click(viewOf(list).findViewById(ViewIds.btn_edit));
        // Dismisses a help dialog only if one is showing; otherwise nothing is pressed.
        answerHelp();
        tapItem(rows2, position(rows2, id));
        EditSearchCriteriaFragment editor = waitForFragment(activity, EditSearchCriteriaFragment.class);
        ((EditText) viewOf(editor).findViewById(ViewIds.saved_search_name_edit)).setText("Short North, 4 beds");
        tapRow(editor, "Bedrooms");
        // Adds a minimum of four bedrooms to the saved criteria; the maximum spinner is left
        // alone.
        pickRange(editor, "4+", null);
        click(viewOf(editor).findViewById(ViewIds.btn_save));
        // The update reaches the server asynchronously, so the stored name is polled through
        // savedSearch.
        waitFor("the updated search on the server", () -> "Short North, 4 beds".equals(savedSearch(id).get("name").getAsString()));
        // On failure the message shows the stored criteria; an empty result set shows that the
        // bedroom minimum was stored with the search.
        assertTrue(savedSearch(id).getAsJsonObject("criteria").toString(), serverResults(id).isEmpty());
        // The row's getValue must turn into the new name, so the list refreshes its items after
        // the edit.
        waitFor("the list's new name", () -> "Short North, 4 beds".equals(((SavedSearch) rows2.getAdapter().getItem(position(rows2, id))).getValue()));

        // delete, confirmed: gone from the list and the server
        View row = rows2.getChildAt(position(rows2, id) - rows2.getFirstVisiblePosition());
        click(row.findViewById(ViewIds.delete));
        // Confirms the delete prompt, taken as the most recent alert dialog the shadow recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // savedSearch returns null once the id is gone from the server's list.
        waitFor("the deletion on the server", () -> savedSearch(id) == null);
        // The list must drop the row as well, with no reload requested here.
        assertEquals(-1, position(rows2, id));
    }

    // -------[helpers]-------------------------//

    private static HsMapActivity startMap() throws Exception {
        HsMapActivity activity = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(activity.getApplication());
        // The result count gets its text only once the first search has answered, so later steps
        // start on a map that has finished loading.
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the first search", () -> count.getText().length() > 0);
        return activity;
    }

    /** The rail (the drawer that the map's menu button opens). */
    private static void openRail(HsMapActivity activity) {
        click(activity.findViewById(R.id.btn_map_menu));
        // Robolectric draws nothing, so the drawer's slide (ViewDragHelper, run from draw) is finished here
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // Passing false skips the animation, so the drawer counts as open at once.
        drawer.openDrawer(Gravity.LEFT, false);
    }

    /** The search bar opens the right drawer with the filters fragment. */
    private static SearchCriteriaFragment openFilters(HsMapActivity activity) throws Exception {
        activity.findViewById(R.id.map_search_bar).performClick();
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // Each poll steps the slide through settled, because the drawer counts as open only when
        // it has finished moving.
        waitFor("the filters drawer", () -> settled(drawer).isDrawerOpen(Gravity.RIGHT));
        // Looked up by tag; assertNotNull fails here if the drawer opened without the filters
        // fragment.
        SearchCriteriaFragment fragment = FragmentNavigator.findFragment(activity.getSupportFragmentManager(), SearchCriteriaFragment.TAG);
        assertNotNull(fragment);
        return fragment;
    }

    /** Types into the drawer's search field and picks the boundary suggestion shown with this text. */
    private static void pickBoundary(HsMapActivity activity, String display) throws Exception {
        ViewGroup box = activity.findViewById(ViewIds.location_search_progress_edit_field);
        EditText field = null;
        // The box wraps its EditText among other views, and the loop keeps the last EditText child
        // it meets.
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof EditText) {
                field = (EditText) box.getChildAt(i);
            }
        }
        field.requestFocus();
        field.setText(display);
        ListView suggestions = activity.findViewById(ViewIds.search_suggestion_container);
        // A one-element array lets the waitFor lambda pass the found position out, since a lambda
        // can't assign a local.
        int[] position = {-1};
        waitFor("the suggestions", () -> {
            for (int i = 0; i < suggestions.getAdapter().getCount(); i++) {
                MraSearchItem item = (MraSearchItem) suggestions.getAdapter().getItem(i);
                // Only a boundary suggestion with exactly this text counts; other suggestion kinds
                // with the same text are passed over.
                if (item != null && item.getType() == HomeOptions.SearchItem.BOUNDED_SEARCH && display.equals(item.getDisplayString())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The adapter builds a fresh row view for the tap, and the position also serves as the id.
        suggestions.performItemClick(suggestions.getAdapter().getView(position[0], null, suggestions), position[0], position[0]);
    }

    /** The drawer slides as it is drawn (computeScroll); nothing draws under Robolectric. */
    private static DrawerLayout settled(DrawerLayout drawer) {
        // Steps the drawer's drag helper by hand, so each poll moves the slide on until it ends.
        drawer.computeScroll();
        return drawer;
    }

    /** Taps the drawer row of a brand field (mraSearchFieldList fieldName). */
    private static void tapRow(SearchCriteriaFragment fragment, String fieldName) {
        // Reads the private sectionRows by reflection: each key is a section ListView's id and
        // each value its rows in order, so a row's index is its list position.
        android.util.SparseArray<ArrayList<SearchCriteriaRow>> sections = ReflectionHelpers.getField(fragment, "sectionRows");
        for (int i = 0; i < sections.size(); i++) {
            ArrayList<SearchCriteriaRow> rows2 = sections.valueAt(i);
            for (int r = 0; r < rows2.size(); r++) {
                // Rows without extras are skipped, and the first row whose fieldName matches is
                // tapped.
                if (rows2.get(r).getExtras() != null && fieldName.equals(rows2.get(r).getExtras().getString("fieldName"))) {
                    ListView list = viewOf(fragment).findViewById(sections.keyAt(i));
                    // No row view is passed, only the position within that section's list.
                    list.performItemClick(null, r, r);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer row for " + fieldName);
    }

    /** Picks the range dialog's spinner entries shown with these texts (null leaves the spinner) and presses Done. */
    private static void pickRange(SearchCriteriaFragment fragment, String first, String second) throws Exception {
        // The dialog shows after the row tap returns, so it is polled for.
        waitFor("the range dialog", () -> rangeDialog(fragment) != null);
        Dialog dialog = rangeDialog(fragment).getDialog();
        select(dialog.findViewById(ViewIds.first_range_value_spinner), first);
        select(dialog.findViewById(ViewIds.second_range_value_spinner), second);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the close means the Done handler has run before the next step.
        waitFor("the range dialog to close", () -> rangeDialog(fragment) == null);
    }

    /**
     * Found by tag in the fragment's parent manager; it returns null both when the fragment is
     * absent and when its dialog isn't showing, so callers can wait for either state.
     */
    private static DialogFragment rangeDialog(SearchCriteriaFragment fragment) {
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("optionFragmentDialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static void select(Spinner spinner, String text) {
        // A null text leaves that spinner at its current selection.
        if (text == null) {
            return;
        }
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched with equals against the shown text, so the label must match
            // exactly, for example "$200,000" with its comma.
            if (text.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner entry " + text);
    }

    /**
     * A linear search over the adapter's items by saved-search id; it returns -1 when the id isn't
     * listed, which the filter and deletion checks rely on.
     */
    private static int position(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((SavedSearch) list.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    private static void tapItem(ListView list, int position) {
        // The adapter's fresh view for that position goes with the click, and the position is also
        // passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The first edit shows a one-time help (MLS API brands): understood. */
    private static void answerHelp() {
        // Only the most recent dialog is checked; if there is none or it was already dismissed,
        // nothing is pressed.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        if (help != null && help.isShowing()) {
            help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** A ProgressButton takes its clicks on the button inside it. */
    private static void click(View view) {
        if (view instanceof ProgressButton) {
            view = view.findViewById(ViewIds.button);
        }
        // Lists each view up to the root as class:visibility (0 visible, 4 invisible, 8 gone), so
        // a failed check shows which ancestor hides the view; a null view gives an empty message.
        StringBuilder chain = new StringBuilder();
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            chain.append(v.getClass().getSimpleName()).append(':').append(((View) v).getVisibility()).append(' ');
        }
        assertTrue(chain.toString(), view != null && view.isShown());
        view.performClick();
    }

    private static <T extends Fragment> T waitForFragment(HsMapActivity activity, Class<T> type) throws InterruptedException {
        // A list holds the result because the lambda can't assign a local; the first fragment
        // found is returned.
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            T f = type.cast(find(activity.getSupportFragmentManager().getFragments(), type));
            // A fragment counts only once it has a view, so callers can look up its widgets at
            // once.
            if (f != null && viewOf(f) != null) {
                found.add(f);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            // Fragments being removed are skipped, so a dialog on its way out isn't returned in
            // place of a new one.
            if (type.isInstance(f) && !f.isRemoving()) {
                return f;
            }
            // Depth-first: the children of an added fragment are searched before its next sibling,
            // and fragments that aren't added are not descended into.
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The listings shown as markers on the map. */
    private static Set<String> mapListings(HsMapActivity activity) {
        // Reads the map fragment's private annotations list by reflection; the TreeSet makes
        // comparisons ignore order and duplicates.
        List<HomeAnnotation> annotations = ReflectionHelpers.getField(activity.getMapFragment(), "annotations");
        Set<String> out = new TreeSet<>();
        for (HomeAnnotation a : annotations) {
            out.add(a.getMls());
        }
        return out;
    }

    private static JsonObject serverGet(String path) throws Exception {
        // The account's sign-in goes in URL-encoded query parameters, so path must not carry a
        // query string of its own.
        URL url = new URL(server.getBaseUrl() + path + "?email_address=jamie%40example.com&password=Spring2024%21");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // An error status makes getInputStream throw, which fails the caller.
        try (InputStream in = con.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A search saved on the server (as the website saves one): its id. */
    private static String serverSave(String body) throws Exception {
        URL url = new URL(server.getBaseUrl() + "/mra/saved-searches?email_address=jamie%40example.com&password=Spring2024%21");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // A POST with a JSON body to the saved-searches collection; setDoOutput must be set before
        // the body is written.
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = con.getInputStream()) {
            // Only the id field of the JSON answer is returned.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
        }
    }

    /** The user's saved searches as the server holds them. */
    private static JsonArray savedSearches() {
        try {
            // The searches sit under results, and any failure is rethrown as an AssertionError
            // with its cause.
            return serverGet("/mra/saved-searches").getAsJsonArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject savedSearch(String id) {
        // Fetches the whole list on each call and returns null when the id is absent, which is
        // what the deletion wait relies on.
        for (JsonElement e : savedSearches()) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The MLS numbers the server finds for a saved search. */
    private static Set<String> serverResults(String id) throws Exception {
        Set<String> out = new TreeSet<>();
        // The per-id endpoint answers with the listings the stored criteria match, and each
        // entry's mls field is collected.
        for (JsonElement e : serverGet("/mra/saved-searches/" + id).getAsJsonArray("results")) {
            out.add(e.getAsJsonObject().get("mls").getAsString());
        }
        return out;
    }
}
