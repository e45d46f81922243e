/*
 * Tests the listing page's map, Walk Score and commute time tools against a local server. The
 * server is started once for the class on the default port, and AppTestSupport closes maps after
 * each test. Pages are opened with helpers from ListingWidgetsIsolatedTest, where openListing
 * picks a listing from the map's list. Each screen in a chain (page, full map, commute editor) is
 * built by hand with Robolectric from the intent that the previous screen's shadow recorded.
 * getJson reads the server's JSON directly, and the expected places, score text and cycling time
 * are taken from it rather than written into the tests.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static com.aldevex.ListingActionsIsolatedTest.find;
import static com.aldevex.ListingWidgetsIsolatedTest.annotationOf;
import static com.aldevex.ListingWidgetsIsolatedTest.getJson;
import static com.aldevex.ListingWidgetsIsolatedTest.openListing;
import static com.aldevex.ListingWidgetsIsolatedTest.tabText;
import static com.aldevex.ListingWidgetsIsolatedTest.widgetOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.ListingDetailsMapFragment;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.commutetime.CommuteTimeStore;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The listing page's map, Walk Score, commute times and document actions. */
@RunWith(RobolectricTestRunner.class)
public class ListingToolsIsolatedTest {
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
     * Sends a down and then an up event at the view's centre, 50 ms apart and with the same down
     * time, so the view handles a real touch sequence instead of performClick. For a 200 by 100
     * view the point is (100, 50).
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static GoogleMap mapOf(ListingDetailsMapActivity screen) throws InterruptedException {
        // A one-slot array lets the async callback store the map where the enclosing method can
        // read and return it.
        GoogleMap[] map = new GoogleMap[1];
        ((ListingDetailsMapFragment) screen.getSupportFragmentManager().findFragmentByTag(ListingDetailsMapFragment.TAG)).getMapAsync(m -> map[0] = m);
        // The map arrives through a callback, so the method polls until the slot is filled.
        waitFor("the full map", () -> map[0] != null);
        return map[0];
    }

    /** The screen's map shows the listing and the places, each place's marker drawn (not the map's background). */
    static boolean fitted(ListingDetailsMapActivity screen, GoogleMap map, LatLng home, JsonArray places) {
        View view = screen.getSupportFragmentManager().findFragmentByTag(ListingDetailsMapFragment.TAG).getView();
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        // This is false until the fragment's view is shown and laid out and the visible region
        // contains the listing. An empty places array also returns false, so "no places" never
        // counts as fitted.
        if (!view.isShown() || view.getWidth() == 0 || !seen.contains(home) || places.size() == 0) {
            return false;
        }
        // The whole fragment view is drawn into an ARGB_8888 bitmap so that single pixels can be
        // read back.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        boolean all = true;
        for (JsonElement e : places) {
            LatLng place = new LatLng(e.getAsJsonObject().get("latitude").getAsDouble(), e.getAsJsonObject().get("longitude").getAsDouble());
            Point at = map.getProjection().toScreenLocation(place);
            // Each place must lie in the visible region, and the pixel above its screen point must
            // differ from the one colour compared here. The offset is 22 scaled by display
            // density, so 44 pixels at density 2.0. The && means getPixel only runs for places
            // inside the visible region. The &= keeps the result false once any place fails, while
            // the loop still visits every place.
            all &= seen.contains(place) && drawn.getPixel(at.x, at.y - Math.round(22 * screen.getResources().getDisplayMetrics().density)) != 0xffe8e4dc;
        }
        return all;
    }

    /**
     * Uses listing 7 of the list, which must carry MLS 2410028. It covers the directions intent,
     * the tap on the small map that opens the full map, food markers, the Nearby button's coffee
     * markers and the street view tab.
     */
    @Test
    public void mapWidgetOpensTheFullMapWithTheListing() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        ListingDetailsActivity page = openListing(map, 7);
        HomeAnnotation listing = annotationOf(page);
        assertEquals("2410028", listing.getMls());
        waitFor("the map widget", () -> page.findViewById(ViewIds.btn_directions) != null);
        // getRootView returns the top of the view tree, so the MapView search below covers the
        // whole window, not just the widget.
        View mapWidget = page.findViewById(ViewIds.btn_directions).getRootView();

        page.findViewById(ViewIds.btn_directions).performClick();
        Intent directions = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo", directions.getData().getScheme());
        // The expected geo URI is "0,0?q=" plus the listing's trimmed full address as the
        // scheme-specific part.
        assertEquals("0,0?q=" + listing.getFullAddress().trim(), directions.getData().getSchemeSpecificPart());

        MapView lite = find(mapWidget, MapView.class).get(0);
        // The small map needs a non-zero width before tap computes its centre, or the touch would
        // land at (0, 0).
        waitFor("the small map's layout", () -> lite.getWidth() > 0);
        tap(lite);
        waitFor("the full map to be opened", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ListingDetailsMapActivity.class.getName(), intent.getComponent().getClassName());
        ListingDetailsMapActivity full = Robolectric.buildActivity(ListingDetailsMapActivity.class, intent).setup().get();
        // The map is held in an array so the waitFor lambda below can read it as an effectively
        // final value.
        GoogleMap[] shown = {mapOf(full)};
        // A target latitude of exactly 0 counts as "not yet positioned", so the wait ends once the
        // camera has moved to the listing.
        waitFor("the full map", () -> shown[0].getCameraPosition().target.latitude != 0);
        // A tap on the small map opens the plain map tab, centred on the listing.
        assertEquals(0, ((TabLayout) full.findViewById(ViewIds.tab_layout)).getSelectedTabPosition());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, shown[0].getMapType());
        assertEquals(listing.getCoordinate().getLatitude(), shown[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(listing.getCoordinate().getLongitude(), shown[0].getCameraPosition().target.longitude, 1e-6);
        // Food (the server has food, schools and coffee within 3 km): the server's places as markers, the camera fitted
        // to them and the listing; the Nearby button opens the map on the coffee places.
        LatLng home = new LatLng(listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude());
        // The amenities URL travels as an extra of the full map's intent. Fetching it gives the
        // food and coffee arrays the markers must match.
        JsonObject places = getJson(intent.getStringExtra("amenitiesUrl"));
        full.findViewById(ViewIds.btn_details_food).performClick();
        // fitted is polled, so markers and camera movement may arrive over several passes.
        waitFor("the food places", () -> fitted(full, shown[0], home, places.getAsJsonArray("food")));
        page.findViewById(ViewIds.btn_nearby).performClick();
        // The Nearby button starts another full-map activity from the page, and that activity is
        // built from the intent the page queued.
        ListingDetailsMapActivity nearby = Robolectric.buildActivity(ListingDetailsMapActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        GoogleMap nearbyMap = mapOf(nearby);
        waitFor("the coffee places", () -> fitted(nearby, nearbyMap, home, places.getAsJsonArray("coffee")));

        // Street view opens on its own tab.
        page.findViewById(ViewIds.btn_street_view).performClick();
        Intent street = shadowOf(page).getNextStartedActivity();
        ListingDetailsMapActivity streetView = Robolectric.buildActivity(ListingDetailsMapActivity.class, street).setup().get();
        // Street view is tab position 2, and the plain map is position 0, as checked above. The
        // street view container must also be visible.
        assertEquals(2, ((TabLayout) streetView.findViewById(ViewIds.tab_layout)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, streetView.findViewById(ViewIds.street_view_container).getVisibility());
    }

    @Test
    public void walkScoreShows() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        ListingDetailsActivity page = openListing(map, 0);
        // If the page JSON has no walkscore widget, widgetOf returns null and get("url") throws
        // NullPointerException.
        JsonObject score = getJson(widgetOf(getJson(annotationOf(page).getDetailsJsonUrl()), "walkscore").get("url").getAsString());
        // Only the description is waited on. The detail is then checked once against a single
        // snapshot of the tab text.
        waitFor("the Walk Score", () -> tabText(page).contains(score.get("score_description").getAsString()));
        String shown = tabText(page);
        assertTrue(shown.contains(score.get("score_detail").getAsString()));
    }

    @Test
    public void commuteTimeAddsAPlaceWithTheServersTravelTimeAndRemovesIt() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        ListingDetailsActivity page = openListing(map, 0);
        HomeAnnotation listing = annotationOf(page);
        waitFor("the commute times widget", () -> page.findViewById(ViewIds.no_addresses_container) != null);
        View widget = page.findViewById(ViewIds.no_addresses_container);
        // The edit button is not inside the empty-state container, so the loop climbs parents
        // until one contains it.
        while (widget.findViewById(ViewIds.btn_edit) == null) {
            widget = (View) widget.getParent();
        }
        widget.findViewById(ViewIds.btn_edit).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ListingDetailsActionActivity.class.getName(), intent.getComponent().getClassName());
        ListingDetailsActionActivity editor = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().get();
        // get() throws NoSuchElementException if the editor holds no CommuteTimeFragment.
        CommuteTimeFragment fragment = (CommuteTimeFragment) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommuteTimeFragment).findFirst().get();
        View panel = fragment.getView();
        panel.findViewById(ViewIds.btn_add_new_location).performClick();
        ((EditText) panel.findViewById(ViewIds.commute_address_name_edit_text)).setText("Riverside Studio");
        ((EditText) panel.findViewById(ViewIds.commute_location_edit_text)).setText("Columbus, OH");
        // The save button is a ProgressButton: its inner button takes the tap.
        panel.findViewById(ViewIds.btn_save_location).findViewById(ViewIds.button).performClick();
        // The manager is read through getInstance, so its list after saving must hold exactly the
        // new place.
        CommuteTimeManager manager = CommuteTimeManager.getInstance();
        waitFor("the place to be saved", () -> manager.getCommuteTimes().size() == 1);
        CommuteTime place = manager.getCommuteTimes().get(0);
        assertEquals("Riverside Studio", place.getName());

        // The cycling time is the server's, computed from the place and the listing.
        JsonObject bike = getJson("http://localhost:" + StubServer.DEFAULT_PORT + "/walkscore/api/v1/traveltime/json?wsapikey="
                + editor.getString(StringResources.walkscore_api_key) + "&mode=bike&origin=" + place.getLatitude() + "," + place.getLongitude()
                + "&destination=" + listing.getCoordinate().getLatitude() + "," + listing.getCoordinate().getLongitude());
        // Integer division truncates seconds to whole minutes; for example, 1250 seconds gives 20.
        int minutes = bike.getAsJsonObject("response").getAsJsonArray("results").get(0).getAsJsonObject()
                .getAsJsonArray("travel_times").get(0).getAsJsonObject().get("seconds").getAsInt() / 60;
        // Back on the page, the widget's row shows the server's time for the two points.
        editor.findViewById(ViewIds.btn_apply_commutes).performClick();
        // The editor was built separately, so the page is handed its OK result directly, as if the
        // editor had returned.
        shadowOf(page).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        // The expected text is the duration string resource formatted with the minutes in the
        // default locale, and the tab text must contain exactly that string.
        String shown = String.format(java.util.Locale.getDefault(), page.getString(StringResources.details_commute_time_duration_text), minutes);
        waitFor("the cycling time " + shown, () -> tabText(page).contains("Riverside Studio") && tabText(page).contains(shown));

        // Removing it from the editor empties the list, the stored places and the widget.
        widget.findViewById(ViewIds.btn_edit).performClick();
        Intent again = shadowOf(page).getNextStartedActivity();
        ListingDetailsActionActivity editor2 = Robolectric.buildActivity(ListingDetailsActionActivity.class, again).setup().get();
        RecyclerView places = editor2.findViewById(ViewIds.commute_time_recycler_view);
        waitFor("the saved place's row", () -> places.getChildCount() > 0 && places.getChildAt(0).findViewById(ViewIds.btn_remove) != null);
        places.getChildAt(0).findViewById(ViewIds.btn_remove).performClick();
        // Removing asks for confirmation, and the positive button of the latest alert dialog
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the place to be removed", () -> manager.getCommuteTimes().isEmpty());
        // The stored places are checked as well as the manager's in-memory list.
        assertEquals(0, CommuteTimeStore.getInstance().loadAll().size());
        // The page gets the second editor's OK result, after which the place's name must leave the
        // tab text.
        shadowOf(page).receiveResult(again, android.app.Activity.RESULT_OK, null);
        waitFor("the empty widget", () -> !tabText(page).contains("Riverside Studio"));
    }
}
