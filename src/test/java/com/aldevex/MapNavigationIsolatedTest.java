/*
 * Drives a real HsMapActivity under Robolectric against a stub server and checks where each tap or
 * link leads: a started activity intent, a fragment added to the support fragment manager, the map
 * type, or a panel's visibility. Each test calls start(), which builds the activity through the
 * shared controller field, runs started services, waits for the first search, and clears intents
 * queued during start-up. assertStarted and waitForScreen then poll through AppTestSupport.waitFor
 * until the tapped thing has happened. The @After method tears the controller down so the next
 * test begins with no map screen alive.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.DeepLinkHandlerActivity;
import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.BaseWebFragment;
import com.aldevex.fragments.ChatShareAppDescFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.OnBoardingTutorialOverlayFragment;
import com.aldevex.fragments.SavedSearchListFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Where the map screen's buttons, markers, list rows, navigation rail, contact menu and deep links
 * lead, from the start as a user taps them (the screens themselves are other tests' work).
 */
@RunWith(RobolectricTestRunner.class)
public class MapNavigationIsolatedTest {
    /**
     * Shared by every test of the class on StubServer.DEFAULT_PORT, so the app's searches reach
     * it; started before the first test and stopped after the last.
     */
    private static StubServer server;
    /**
     * Set by start() and cleared by leave(); it stays null in a test that never reached start().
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

    /** The screen goes away as the user leaves the app. */
    @After
    public void leave() {
        // A test that failed before start() assigned the controller leaves nothing to tear down.
        if (controller != null) {
            // The lifecycle calls go in the order an activity leaving the foreground receives
            // them.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void footerAndMapButtonsLeadToTheirScreens() throws Exception {
        HsMapActivity map = start();
        View listContainer = map.findViewById(ViewIds.property_list_fragment_container);
        map.findViewById(ViewIds.btn_footer_list).performClick();
        // The List footer button shows the list container and the Map button hides it fully (GONE,
        // not INVISIBLE).
        assertEquals(View.VISIBLE, listContainer.getVisibility());
        map.findViewById(ViewIds.btn_footer_map).performClick();
        assertEquals(View.GONE, listContainer.getVisibility());

        // Chat and HomeSpotter start other activities, so they show up as queued intents;
        // assertStarted pops each one, so the following check sees only the next.
        map.findViewById(ViewIds.btn_footer_chat).performClick();
        assertStarted(map, ChatContainerActivity.class);
        map.findViewById(ViewIds.btn_footer_home_spotter).performClick();
        assertStarted(map, HomeSpotterActivity.class);

        // Obtained before the satellite taps, so the map type is read from the same GoogleMap
        // instance that the button changes.
        GoogleMap googleMap = googleMap(map);
        // The satellite button toggles: the first tap gives hybrid, the second returns to normal.
        map.findViewById(R.id.btn_map_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap.getMapType());
        map.findViewById(R.id.btn_map_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap.getMapType());

        map.findViewById(R.id.btn_map_info).performClick();
        // waitForScreen passes once a fragment of that class is added, so the legend may still be
        // there when the commute screen is checked.
        waitForScreen(map, MapLegendFragment.class);
        map.findViewById(R.id.btn_map_commute_time).performClick();
        waitForScreen(map, CommuteTimeFragment.class);
    }

    @Test
    public void myLocationCentresTheMapAndAMarkerOrARowOpensItsListing() throws Exception {
        HsMapActivity map = start();
        GoogleMap googleMap = googleMap(map);

        // my location asks for the location permission first (the app's reason, then the system's question)
        map.findViewById(R.id.btn_map_my_location).performClick();
        // The app's reason dialog is the latest AlertDialog; its positive button is what leads on
        // to the system's permission request.
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the request made after the click is recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);

        // allowed, with the device standing by the listing at 1331 Parsons Ave: the map centres there
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix has the current time and an accuracy of 5, and it is fed to the shadow
        // LocationManager before the grant is delivered, so a location exists when the app reacts
        // to the grant.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0972);
        here.setLongitude(-83.0183);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The grant is delivered by hand with request code 0; each 0 in the results array is
        // PackageManager.PERMISSION_GRANTED.
        map.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0, 0});
        // A latitude within 1e-6 of the simulated fix shows that the camera moved to it.
        waitFor("the map at the location", () -> Math.abs(googleMap.getCameraPosition().target.latitude - 40.0972) < 1e-6);
        assertEquals(14f, googleMap.getCameraPosition().zoom, 0.01);
        TextView count = map.findViewById(R.id.result_count);
        // The count leaving 35 shows that a search of the new region answered; its exact value is
        // not asserted.
        waitFor("the search of the new region", () -> !"35".equals(count.getText().toString()));

        // a tap on the listing's marker opens its page
        Point point = googleMap.getProjection().toScreenLocation(new LatLng(40.09742, -83.018426));
        tap(mapView(map), point.x, point.y - 4);
        Intent page = assertStarted(map, ListingDetailsActivity.class);
        // The listing travels as a parcelable extra under "com.aldevex.ANNOTATION"; the address is
        // trimmed before it is compared.
        HomeAnnotation listing = page.getParcelableExtra("com.aldevex.ANNOTATION");
        assertEquals("1331 Parsons Ave", listing.getAddress().trim());

        // so does a tap on a row of the list
        map.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = map.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        // Waits for both data in the adapter and more than one child view, because the first child
        // is the header row.
        waitFor("the rows", () -> adapter.getAnnotations().size() > 0 && list.getChildCount() > 1);
        int position = 0;
        // Finds the first position that holds a listing; for example, it is 1 when only the header
        // comes before it.
        while (adapter.getAnnotation(position) == null) {
            position++; // the list's header
        }
        HomeAnnotation row = adapter.getAnnotation(position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        page = assertStarted(map, ListingDetailsActivity.class);
        // The rows are matched by MLS number, which ties the started page to the tapped row.
        assertEquals(row.getMls(), ((HomeAnnotation) page.getParcelableExtra("com.aldevex.ANNOTATION")).getMls());
    }

    @Test
    public void theRailAndTheContactMenuOpenTheirScreens() throws Exception {
        HsMapActivity map = start();
        // The account panel, whose visibility the rail's More and Map buttons switch.
        View accountPanel = map.findViewById(R.id.user_account_view);

        // More: the account panel, at its first screen (the brand's first selectable option)
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        // The panel is visible at once, while its first screen is a fragment that is waited for.
        assertEquals(View.VISIBLE, accountPanel.getVisibility());
        waitForScreen(map, MyAccountDialogFragment.class);
        map.findViewById(ViewIds.btn_nav_menu_map).performClick();
        assertEquals(View.GONE, accountPanel.getVisibility());
        map.findViewById(ViewIds.btn_nav_chat).performClick();
        assertStarted(map, ChatContainerActivity.class);
        map.findViewById(ViewIds.btn_nav_menu_homespotter).performClick();
        assertStarted(map, HomeSpotterActivity.class);

        // the contact menu of the account panel
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        // The contact entries are tapped one after another without reopening the panel; each
        // fragment check only needs its class to be among the added fragments.
        map.findViewById(R.id.btn_find_agent).performClick();
        waitForScreen(map, AgentSearchFragment.class);
        map.findViewById(R.id.btn_contact_saved_searches).performClick();
        waitForScreen(map, SavedSearchListFragment.class);
        map.findViewById(R.id.btn_contact_mortgage_calculator).performClick();
        waitForScreen(map, MortgageCalculatorFragment.class);
        map.findViewById(R.id.btn_contact_share_app).performClick();
        waitForScreen(map, ChatShareAppDescFragment.class);
        map.findViewById(R.id.btn_contact_book_a_showing).performClick();
        // Matched with isInstance, so a subclass of BaseWebFragment also counts.
        waitForScreen(map, BaseWebFragment.class);
        map.findViewById(R.id.btn_contact_chat).performClick();
        assertStarted(map, ChatContainerActivity.class);
        map.findViewById(R.id.btn_contact_home_spotter).performClick();
        assertStarted(map, HomeSpotterActivity.class);

        // search nearby: a search around the device's location
        map.findViewById(R.id.btn_contact_search_nearby).performClick();
        // Search nearby closes the panel and sets the criteria's search type to GPS.
        assertEquals(View.GONE, accountPanel.getVisibility());
        assertEquals(HomeOptions.SearchType.GPS, map.getCriteria().getSearchType());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        HsMapActivity map = start();

        // Each link runs a new DeepLinkHandlerActivity; its effects appear on the map activity
        // already running.
        openLink("listingviewer://tutorial");
        waitForScreen(map, OnBoardingTutorialOverlayFragment.class);

        openLink("listingviewer://shareapp");
        waitForScreen(map, ChatShareAppDescFragment.class);

        openLink("listingviewer://menu");
        assertEquals(View.VISIBLE, map.findViewById(R.id.user_account_view).getVisibility());

        // The conversation link's last path segment, c-17, becomes selectedConversation, with
        // openMessageFragment set to true.
        openLink("listingviewer://conversation/c-17");
        Intent chat = assertStarted(map, ChatContainerActivity.class);
        assertTrue(chat.getBooleanExtra("openMessageFragment", false));
        assertEquals("c-17", chat.getStringExtra("selectedConversation"));

        // a search link searches its text and shows the list
        openLink("listingviewer://search/Tremont");
        assertEquals(View.VISIBLE, map.findViewById(ViewIds.property_list_fragment_container).getVisibility());
        TextView count = map.findViewById(R.id.result_count);
        // The count must differ from 35 and be non-empty, so a count blanked during the search
        // does not pass.
        waitFor("the search of the text", () -> !"35".equals(count.getText().toString()) && count.getText().length() > 0);
        assertEquals("Tremont", map.getCriteria().getSearchText());

        // a listing link opens the listing's page
        openLink("listingviewer://listing/2410001");
        Intent page = assertStarted(map, ListingDetailsActivity.class);
        // The listing link's path segment arrives as the MLS number of the annotation passed on.
        assertEquals("2410001", ((HomeAnnotation) page.getParcelableExtra("com.aldevex.ANNOTATION")).getMls());
    }

    // -------[steps]-------------------------//

    private HsMapActivity start() throws Exception {
        // setup() runs create, start, resume and makes the view visible; the controller is kept so
        // that leave() can destroy the activity.
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        HsMapActivity activity = controller.get();
        // Runs the services that the app started during setup, which the searches depend on.
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the search results", () -> "35".equals(count.getText().toString()));
        // Drops intents started during start-up, so assertStarted sees only those caused by the
        // test's own taps and links.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** The link as the system hands it to the app's link activity. */
    private static void openLink(String url) {
        // The link activity's controller is not kept, so it is never paused or destroyed.
        Robolectric.buildActivity(DeepLinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    /** The next screen started, past the launcher that the link activity starts again. */
    private static Intent assertStarted(HsMapActivity map, Class<?> screen) throws Exception {
        // Polls until an intent for something other than HsMapActivity is queued; HsMapActivity
        // intents in front of it are popped and discarded.
        waitFor(screen.getSimpleName() + " to be started", () -> {
            Intent next = shadowOf(map).peekNextStartedActivity();
            while (next != null && HsMapActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(map).getNextStartedActivity();
                next = shadowOf(map).peekNextStartedActivity();
            }
            return next != null;
        });
        // Pops the intent that was found, so the next assertStarted looks at the one after it.
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitForScreen(HsMapActivity map, Class<? extends Fragment> screen) throws Exception {
        // A fragment counts only if it is an instance of the class or a subclass and is currently
        // added.
        waitFor(screen.getSimpleName() + " to be shown", () -> {
            for (Fragment f : map.getSupportFragmentManager().getFragments()) {
                if (screen.isInstance(f) && f.isAdded()) {
                    return true;
                }
            }
            return false;
        });
    }

    private static MapView mapView(HsMapActivity map) {
        // The MapView is taken to be the container's first child.
        return (MapView) ((ViewGroup) map.findViewById(R.id.map_view_container)).getChildAt(0);
    }

    private static GoogleMap googleMap(HsMapActivity map) throws Exception {
        // A one-element array because the callback lambda cannot assign a local variable.
        GoogleMap[] found = new GoogleMap[1];
        mapView(map).getMapAsync(m -> found[0] = m);
        // Waits for the async callback; assertNotNull then reports a map that never arrived.
        waitFor("the map", () -> found[0] != null);
        assertNotNull(found[0]);
        return found[0];
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point 50 ms apart make a tap rather than a drag; both events
        // share the down time.
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
