/*
 * Robolectric tests that drive the map screen against a local stub server. They sign in, then save
 * or hide two listings, one from the list and one from its listing page. They check the server's
 * copy, My account's list and the map's filtered list, then undo one entry. The helpers find views
 * and fragments, poll with waitFor until background work settles, and read the server's lists by
 * logging in over HTTP. Every list compared is sorted first, so order never matters.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.viewOf;
import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.adapters.FavoritesAdapter;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.SignInDialogFragment;
import com.aldevex.listingstate.FavoritesManager;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites and hidden homes made on the list and the listing page, as My account shows them. */
@RunWith(RobolectricTestRunner.class)
public class AccountListsIsolatedTest {
    private static final String USER = "pat@example.com";
    private static final String PASSWORD = "Harbor#77";
    /**
     * One stub server for the whole class, started before the first test and stopped after the
     * last.
     */
    private static StubServer server;
    /**
     * Set by startSignedIn; closeMap tears that activity down after every test.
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
        // Pausing, stopping and destroying end the activity's lifecycle, so the next test builds a
        // fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void hiddenHomesFromTheListAndTheListingPageShowInMyAccountAndUnhide() throws Exception {
        HsMapActivity activity = startSignedIn();
        RecyclerView list = showMlsList(activity);
        // Both annotations are read before any click, while rows 0 and 1 still hold them.
        HomeAnnotation first = annotationOf(list, rows(list).get(0));
        HomeAnnotation second = annotationOf(list, rows(list).get(1));

        // hidden on the list, and on the listing page
        rows(list).get(0).findViewById(ViewIds.btn_hide_listing).performClick();
        ListingDetailsActivity page = openPage(activity, list, second);
        page.findViewById(ViewIds.btn_hide_listing).performClick();
        page.finish();
        // Sorted the same way as serverList and mlsNumbers, so equals compares the same numbers in
        // any order.
        List<String> hidden = sorted(first.getMls(), second.getMls());
        waitFor("both hidden on the server", () -> serverList("hidden_listings").equals(hidden));

        // the contact menu's hidden homes: My account's own list
        openRail(activity);
        activity.findViewById(ViewIds.btn_nav_menu_more).performClick();
        activity.findViewById(R.id.btn_contact_hidden_listings).performClick();
        MyAccountDialogFragment myAccount = waitForFragment(activity, MyAccountDialogFragment.TAG);
        FavoritesAdapter accountList = (FavoritesAdapter) ((RecyclerView) myAccount.getView().findViewById(ViewIds.property_recycler_view)).getAdapter();
        // My account's own adapter, not the map's, must list exactly the two hidden homes.
        waitFor("My account's hidden homes", () -> mlsNumbers(accountList.getAnnotations()).equals(hidden));

        // My account's hidden-homes button: the map's list of hidden homes, where one is unhidden
        myAccount.getView().findViewById(ViewIds.btn_hidden_homes).performClick();
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        waitFor("the hidden homes on the map's list", () -> mlsNumbers(adapter.getAnnotations()).equals(hidden));
        // The adapter can hold the homes before the RecyclerView lays out their rows, so the rows
        // are waited for separately.
        waitFor("the hidden rows", () -> rows(list).size() == 2);
        View row = rows(list).get(0);
        String unhidden = annotationOf(list, row).getMls();
        // A selected hide button marks a hidden home, and clicking it again unhides the home.
        assertTrue(row.findViewById(ViewIds.btn_hide_listing).isSelected());
        row.findViewById(ViewIds.btn_hide_listing).performClick();
        List<String> left = new ArrayList<>(hidden);
        // remove(Object) drops the one unhidden number and leaves the server list that is
        // expected.
        left.remove(unhidden);
        // The unhidden home must leave the server's list while the other one stays.
        waitFor("the unhidden listing off the server", () -> serverList("hidden_listings").equals(left));
    }

    @Test
    public void favouritesFromTheListAndTheListingPageShowInMyAccountAndUnfavourite() throws Exception {
        HsMapActivity activity = startSignedIn();
        RecyclerView list = showMlsList(activity);
        HomeAnnotation first = annotationOf(list, rows(list).get(0));
        HomeAnnotation second = annotationOf(list, rows(list).get(1));

        // saved on the list, and on the listing page
        rows(list).get(0).findViewById(ViewIds.btn_favorite).performClick();
        ListingDetailsActivity page = openPage(activity, list, second);
        page.findViewById(ViewIds.btn_save).performClick();
        page.finish();
        List<String> saved = sorted(first.getMls(), second.getMls());
        waitFor("both saved on the server", () -> serverList("favorites").equals(saved));

        // My account lists them
        MyAccountDialogFragment myAccount = openMyAccount(activity);
        RecyclerView accountRows = myAccount.getView().findViewById(ViewIds.property_recycler_view);
        FavoritesAdapter favourites = (FavoritesAdapter) accountRows.getAdapter();
        waitFor("My account's favourites", () -> mlsNumbers(favourites.getAnnotations()).equals(saved));

        // unsaved from My account: the row goes, and stays gone, here and on the server
        waitFor("My account's first row", () -> !rows(accountRows).isEmpty());
        View row = rows(accountRows).get(0);
        // The MLS number is read through the adapter of My account's RecyclerView, because the row
        // belongs to that list.
        String removed = favourites.getAnnotation(accountRows.getChildViewHolder(row).getBindingAdapterPosition()).getMls();
        row.findViewById(ViewIds.btn_favorite).performClick();
        List<String> left = new ArrayList<>(saved);
        left.remove(removed);
        waitFor("the favourite off the server", () -> serverList("favorites").equals(left));
        waitFor("the row gone", () -> mlsNumbers(favourites.getAnnotations()).equals(left));
        // The local favourites lose the home as well as the server.
        assertFalse(FavoritesManager.getInstance().isFavorite(removed));
        // Checked once more after the row is gone, so a reload of My account has not put the home
        // back on the server.
        assertEquals(left, serverList("favorites"));

        // My account's favourites button: the map's list of saved homes
        myAccount.getView().findViewById(ViewIds.btn_my_favorites).performClick();
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        // The map's list now holds only the remaining saved home.
        waitFor("the saved homes on the map's list", () -> mlsNumbers(adapter.getAnnotations()).equals(left));
    }

    // -------[helpers]-------------------------//

    /** The map, signed in through the rail's saved button. */
    private HsMapActivity startSignedIn() throws Exception {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        HsMapActivity activity = controller.get();
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        // A filled result count means the first search has come back.
        waitFor("the search results", () -> count.getText().length() > 0);
        openRail(activity);
        // While the user is signed out, the saved button opens the sign-in dialog.
        activity.findViewById(ViewIds.btn_nav_menu_saved_consumer).performClick();
        SignInDialogFragment signIn = waitForFragment(activity, SignInDialogFragment.TAG);
        ((EditText) viewOf(signIn).findViewById(ViewIds.email_address)).setText(USER);
        ((EditText) viewOf(signIn).findViewById(ViewIds.password)).setText(PASSWORD);
        // The login control wraps a button, so the click goes to the inner view.
        viewOf(signIn).findViewById(ViewIds.btn_login).findViewById(ViewIds.button).performClick();
        // Sign-in completes asynchronously, so the session is polled.
        waitFor("the sign-in", SessionManager::isLoggedIn);
        return activity;
    }

    /** The map's list with one MLS's listings (the MLS picker's choice), whose rows have their buttons. */
    private static RecyclerView showMlsList(HsMapActivity activity) throws Exception {
        openRail(activity);
        activity.findViewById(ViewIds.btn_nav_menu_map).performClick();
        activity.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = activity.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        waitFor("the list", () -> !adapter.getAnnotations().isEmpty());
        // A ChangeEvent with the first listing's MLS id narrows the list to that MLS.
        PushEventBus.post(new ChangeEvent(adapter.getAnnotations().get(0).getMlsId()));
        // Waits for more than one row, because both tests use rows 0 and 1.
        waitFor("the MLS's rows", () -> rows(list).size() > 1);
        return list;
    }

    /** Taps the listing's row and opens the page that the map starts. */
    private static ListingDetailsActivity openPage(HsMapActivity activity, RecyclerView list, HomeAnnotation listing) throws Exception {
        for (View row : rows(list)) {
            // HomeAnnotation equality picks the row to tap.
            if (annotationOf(list, row).equals(listing)) {
                row.performClick();
            }
        }
        waitFor("the listing page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only looks at the started activity; get then consumes its intent, so a later check
        // sees no old start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the start without running the activity, so the page is built from
        // the captured intent.
        ListingDetailsActivity page = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup().get();
        // the page checks the saved login in the background, which restores the server's lists
        waitFor("the login check", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> "AccountLogin".equals(thread.getName())));
        // The page received the tapped listing under the app's annotation extra.
        assertEquals(listing.getMls(), ((HomeAnnotation) intent.getParcelableExtra("com.aldevex.ANNOTATION")).getMls());
        return page;
    }

    private static MyAccountDialogFragment openMyAccount(HsMapActivity activity) throws Exception {
        openRail(activity);
        activity.findViewById(ViewIds.btn_nav_menu_map).performClick();
        openRail(activity);
        activity.findViewById(ViewIds.btn_nav_menu_saved_consumer).performClick();
        // the panel can open its first screen before this one: the one shown once its list is filled;
        // the screen loads its list again when its opening ends (onResume), so that load is waited for
        MyAccountDialogFragment[] shown = new MyAccountDialogFragment[1];
        waitFor("My account's list", () -> {
            shown[0] = (MyAccountDialogFragment) find(activity.getSupportFragmentManager().getFragments(), MyAccountDialogFragment.TAG);
            return shown[0] != null && shown[0].isResumed() && !isLoading(shown[0]) && shown[0].getView() != null
                    && ((RecyclerView) shown[0].getView().findViewById(ViewIds.property_recycler_view)).getAdapter().getItemCount() > 0;
        });
        return shown[0];
    }

    private static boolean isLoading(MyAccountDialogFragment myAccount) {
        try {
            // Reads the private searchTask field by reflection; a missing field fails the test
            // with an AssertionError.
            java.lang.reflect.Field field = MyAccountDialogFragment.class.getDeclaredField("searchTask");
            field.setAccessible(true);
            AsyncTask<?, ?, ?> search = (AsyncTask<?, ?, ?>) field.get(myAccount);
            // No task, or a finished one, means the list is not loading.
            return search != null && search.getStatus() != AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void openRail(HsMapActivity activity) {
        activity.findViewById(R.id.btn_map_menu).performClick();
        // nothing draws under Robolectric, so the drawer's slide is finished here
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForFragment(HsMapActivity activity, String tag) throws InterruptedException {
        Fragment[] found = new Fragment[1];
        waitFor(tag, () -> {
            found[0] = find(activity.getSupportFragmentManager().getFragments(), tag);
            // Also waits for the fragment's view, so callers can search inside it at once.
            return found[0] != null && viewOf(found[0]) != null;
        });
        return (T) found[0];
    }

    private static Fragment find(List<Fragment> fragments, String tag) {
        for (Fragment f : fragments) {
            // Fragments being removed are skipped, so a closing copy of a dialog is not returned.
            if (tag.equals(f.getTag()) && !f.isRemoving()) {
                return f;
            }
            // Searches child fragments depth-first, but only of added fragments, because a
            // fragment that is not attached throws when asked for its child manager.
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), tag) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The listing rows with their save and hide buttons. */
    private static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View favourite = list.getChildAt(i).findViewById(ViewIds.btn_favorite);
            // Children without a visible favourite button are left out.
            if (favourite != null && favourite.getVisibility() == View.VISIBLE) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static HomeAnnotation annotationOf(RecyclerView list, View row) {
        // The binding position maps the row back to its annotation in the adapter, whatever order
        // the children are in.
        int position = list.getChildViewHolder(row).getBindingAdapterPosition();
        return ((PropertyRecyclerAdapter) list.getAdapter()).getAnnotation(position);
    }

    private static List<String> sorted(String... numbers) {
        List<String> list = new ArrayList<>(Arrays.asList(numbers));
        // A null comparator sorts in natural String order.
        list.sort(null);
        return list;
    }

    private static List<String> mlsNumbers(List<HomeAnnotation> annotations) {
        List<String> numbers = new ArrayList<>();
        for (HomeAnnotation annotation : annotations) {
            numbers.add(annotation.getMls());
        }
        numbers.sort(null);
        return numbers;
    }

    /** The user's list as the server holds it (its login answer). */
    private static List<String> serverList(String key) {
        try {
            // Logs in on the stub server as the test user, with both values URL-encoded. The
            // answer's JSON holds the user's lists under keys such as favorites and
            // hidden_listings.
            URL url = new URL(server.getBaseUrl() + "/mra/login?username=" + URLEncoder.encode(USER, "UTF-8")
                    + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8"));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            JsonObject login;
            try (InputStream in = con.getInputStream()) {
                login = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            List<String> numbers = new ArrayList<>();
            for (JsonElement e : login.getAsJsonArray(key)) {
                numbers.add(e.getAsString());
            }
            numbers.sort(null);
            return numbers;
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so serverList declares no checked exception
            // and can be called inside the polling lambdas.
            throw new AssertionError(e);
        }
    }
}
