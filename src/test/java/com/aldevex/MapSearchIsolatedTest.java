/*
 * Drives HsMapActivity against the stub server through map drags, a traced shape, the MLS switch
 * row and the sort menu. It checks the result count and the adapter's rows against counts that
 * listingsIn computes straight from the stub's listings file. Before each test, the
 * MlsSwitchHelper singleton is cleared by reflection and the static sort field is reset, so no MLS
 * choice or sort carries over from an earlier test. start() builds the activity and waits for the
 * market-backed search of 35. Gestures are synthetic MotionEvents, and settle() gives pending work
 * time to finish before a check that expects no change.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.aldevex.search.SortField;
import com.aldevex.util.BrokerLogoProvider;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.SortUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen's searches: moving the map, a drawn shape, the list's sort and the MLS the
 * results choose, each from the start as a user works them.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchIsolatedTest {
    /**
     * Shared by every test of the class on the default port, started before the first test and
     * stopped after the last.
     */
    private static StubServer server;
    /**
     * Set by start() and cleared by leave(); it stays null when a test never started the screen.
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

    /** Each test starts as a new process of the app would: no MLS chosen, the default sort. */
    @Before
    public void freshProcess() throws Exception {
        // Sets the private static field named instance to null; a static field takes null as its
        // target object.
        Field instance = MlsSwitchHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The sort is static state too, so it is put back to the default here.
        SortUtil.setCurrentSortField(SortField.getDefault());
    }

    @Test
    public void movingTheMapSearchesTheNewRegion() throws Exception {
        HsMapActivity activity = start();
        TextView count = activity.findViewById(R.id.result_count);
        // The initial count must equal the stub's non-Sold listings inside the visible region,
        // which is the same rule the app's search applies.
        assertEquals(String.valueOf(listingsIn(activity.getMapFragment().getVisibleRegion(), null).size()), count.getText().toString());

        // a finger drags the map a third of its width to the right: the map shows land further west
        View mapView = mapView(activity);
        // Drags from one third to two thirds of the width across the middle; content moving right
        // brings land further west into view.
        drag(mapView, mapView.getWidth() / 3f, mapView.getHeight() / 2f, mapView.getWidth() * 2 / 3f, mapView.getHeight() / 2f);
        waitFor("the search of the new region", () -> !"35".equals(count.getText().toString()));
        CoordinateRegion region = activity.getMapFragment().getVisibleRegion();
        int inRegion = listingsIn(region, null).size();
        // Strictly between 0 and 35: the new region holds only part of the listings.
        assertTrue(inRegion > 0 && inRegion < 35);
        assertEquals(String.valueOf(inRegion), count.getText().toString());
    }

    @Test
    public void aDrawnShapeNarrowsTheSearchUntilCleared() throws Exception {
        HsMapActivity activity = start();
        TextView count = activity.findViewById(R.id.result_count);
        View mapView = mapView(activity);
        // The GoogleMap is needed for its projection, to turn the traced screen corners into
        // coordinates.
        GoogleMap map = googleMap(mapView);
        float w = mapView.getWidth();
        float h = mapView.getHeight();

        // the map's draw tool: the finger traces a rectangle around the middle of the map; Apply
        activity.findViewById(R.id.btn_map_draw_tool).performClick();
        View drawView = activity.findViewById(R.id.polygon_draw_view);
        assertEquals(View.VISIBLE, drawView.getVisibility());
        // The traced rectangle spans 30% to 70% of the map's width and height.
        trace(drawView, w * 0.3f, h * 0.3f, w * 0.7f, h * 0.7f);
        activity.findViewById(ViewIds.btn_draw_tool_apply).performClick();
        assertEquals(View.GONE, drawView.getVisibility());
        waitFor("the search in the shape", () -> !"35".equals(count.getText().toString()));
        // The top-left corner gives the northwest point and the bottom-right the southeast, so the
        // box is {southEast lat, northWest lng, northWest lat, southEast lng}.
        LatLng northWest = map.getProjection().fromScreenLocation(new android.graphics.Point(Math.round(w * 0.3f), Math.round(h * 0.3f)));
        LatLng southEast = map.getProjection().fromScreenLocation(new android.graphics.Point(Math.round(w * 0.7f), Math.round(h * 0.7f)));
        int inShape = listingsIn(null, new double[] {southEast.latitude, northWest.longitude, northWest.latitude, southEast.longitude}).size();
        assertTrue(inShape > 0 && inShape < 35);
        assertEquals(String.valueOf(inShape), count.getText().toString());

        // moving the map keeps the shape's search
        drag(mapView, w / 2, h / 2, w / 2 + 40, h / 2);
        // No count change is expected here, so the test waits a fixed time instead of waiting for
        // a change.
        settle();
        assertEquals(String.valueOf(inShape), count.getText().toString());

        // Clear drops the shape: the whole visible region again
        activity.findViewById(ViewIds.btn_draw_tool_clear).performClick();
        // Computed from the region after Clear, before waiting for the count to match it.
        int inRegion = listingsIn(activity.getMapFragment().getVisibleRegion(), null).size();
        waitFor("the search of the region", () -> String.valueOf(inRegion).equals(count.getText().toString()));
        assertFalse(activity.getCriteria().hasDrawnBounds());

        // Cancel leaves the draw tool without searching
        activity.findViewById(R.id.btn_map_draw_tool).performClick();
        trace(drawView, w * 0.4f, h * 0.4f, w * 0.6f, h * 0.6f);
        activity.findViewById(ViewIds.btn_draw_tool_cancel).performClick();
        // Waits a fixed time, then checks that Cancel set no bounds and left the count unchanged.
        settle();
        assertEquals(View.GONE, drawView.getVisibility());
        assertFalse(activity.getCriteria().hasDrawnBounds());
        assertEquals(String.valueOf(inRegion), count.getText().toString());
    }

    @Test
    public void theResultsChooseTheirMlsAndAnotherMlsRowSwitchesToIt() throws Exception {
        HsMapActivity activity = start();
        // MLS 1 holds 26 of the 35 listings shown (the drawer's statuses): it becomes the current MLS, the banner names it
        assertEquals(1, MlsSwitchHelper.getInstance().getCurrentMlsId());
        TextView banner = activity.findViewById(ViewIds.mls_change_message);
        // The banner is "Now viewing " followed by the MLS name from BrokerLogoProvider.
        assertEquals("Now viewing " + BrokerLogoProvider.getInstance().getMlsName(1), banner.getText().toString());

        PropertyRecyclerAdapter adapter = showList(activity);
        // 26 MLS 1 listings plus one row standing for MLS 2.
        assertEquals(27, adapter.getAnnotations().size());
        HomeAnnotation other = adapter.getAnnotations().get(5);
        assertEquals(2, other.getMlsId());

        // the other MLS's row ("Tap to see 9 listings") switches to that MLS
        RecyclerView list = activity.findViewById(ViewIds.property_recycler_view);
        // Finds the adapter position by identity; the header row shifts positions relative to the
        // annotation list.
        int row = 0;
        while (adapter.getAnnotation(row) != other) {
            row++;
        }
        int position = row;
        // Scrolling binds a view holder for that position so that it can be clicked.
        list.scrollToPosition(position);
        waitFor("the row", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // After the switch, MLS 2's 9 listings and one MLS 1 row make 10, with the MLS 1 row at
        // index 5.
        waitFor("the list of MLS 2", () -> adapter.getAnnotations().get(0).getMlsId() == 2);
        assertEquals(2, MlsSwitchHelper.getInstance().getCurrentMlsId());
        assertEquals(10, adapter.getAnnotations().size());
        assertEquals(1, adapter.getAnnotations().get(5).getMlsId());
        // The switch row opens no page, unlike a listing row.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theListsSortMenuOrdersTheListings() throws Exception {
        HsMapActivity activity = start();
        PropertyRecyclerAdapter adapter = showList(activity);

        // the brand's sort options: Price (High to Low), Price (Low to High), Newest Listings,
        // Square Feet (Most), Square Feet (Least)
        chooseSort(activity, 1);
        // Menu index 1 is Price (Low to High); only the current MLS's rows are compared, because
        // the other MLS's row sits among them at index 5.
        waitFor("the price order", () -> isSorted(currentMls(adapter), (a, b) -> a.getPrice() <= b.getPrice()));
        Button sortButton = activity.findViewById(ViewIds.btn_property_sort);
        assertEquals("Price (Low to High)", sortButton.getText().toString());
        // The other MLS's row stays at index 5 after sorting.
        assertEquals(2, adapter.getAnnotations().get(5).getMlsId());

        // Index 3 is Square Feet (Most), so the sizes must not increase from one row to the next.
        chooseSort(activity, 3);
        waitFor("the square feet order", () -> isSorted(currentMls(adapter), (a, b) -> a.getSqrFootage() >= b.getSqrFootage()));

        // Index 2 is Newest Listings; rows with equal dates pass the check.
        chooseSort(activity, 2);
        waitFor("the listing date order", () -> isSorted(currentMls(adapter), (a, b) -> !a.getListingDate().before(b.getListingDate())));

        // a new search keeps the order chosen
        View mapView = mapView(activity);
        // Back to the map view before dragging it.
        activity.findViewById(ViewIds.btn_footer_map).performClick();
        drag(mapView, mapView.getWidth() / 3f, mapView.getHeight() / 2f, mapView.getWidth() * 2 / 3f, mapView.getHeight() / 2f);
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the search of the new region", () -> !"35".equals(count.getText().toString()));
        // Gives the list time to catch up with the count before the two are compared.
        settle();
        // The filtered annotations match the count shown on the screen.
        assertEquals(Integer.parseInt(count.getText().toString()), adapter.getFilteredAnnotations().size());
        assertTrue(isSorted(currentMls(adapter), (a, b) -> !a.getListingDate().before(b.getListingDate())));
    }

    // -------[steps]-------------------------//

    /** The screen goes away as the user leaves the app. */
    @After
    public void leave() {
        // Null when a test failed before start() assigned the controller.
        if (controller != null) {
            // The lifecycle calls go in the order an activity leaving the foreground receives
            // them.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private HsMapActivity start() throws Exception {
        // The controller is kept so that leave() can destroy this activity after the test.
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        HsMapActivity activity = controller.get();
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        // the search once the market (its search context, with the role) is loaded, not the one before it
        waitFor("the search results", () -> "35".equals(count.getText().toString())
                && BaseApplication.getPreferences().getString("role", null) != null);
        return activity;
    }

    /** Lets the main looper and the background tasks run for a while. */
    private static void settle() throws InterruptedException {
        // 20 rounds of idling the looper's clock by 50 ms plus a real 50 ms sleep, about one
        // second of each; the sleep lets other threads run.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static View mapView(HsMapActivity activity) {
        // The map view is taken to be the container's first child.
        return ((ViewGroup) activity.findViewById(R.id.map_view_container)).getChildAt(0);
    }

    private static GoogleMap googleMap(View mapView) throws Exception {
        // A one-element array because the async callback cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((com.google.android.gms.maps.MapView) mapView).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private static PropertyRecyclerAdapter showList(HsMapActivity activity) throws Exception {
        // The footer's List button shows the list, then the helper waits until the adapter holds
        // annotations.
        activity.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = activity.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        waitFor("the list", () -> !adapter.getAnnotations().isEmpty());
        return adapter;
    }

    private static void chooseSort(HsMapActivity activity, int option) {
        activity.findViewById(ViewIds.btn_property_sort).performClick();
        // The popup's listener is called directly with the item at the 0-based index, standing in
        // for a tap on the menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().getItem(option);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    private static List<HomeAnnotation> currentMls(PropertyRecyclerAdapter adapter) {
        List<HomeAnnotation> rows = new ArrayList<>();
        // Keeps only the rows whose MLS is the helper's current one, leaving out the other MLS's
        // row.
        for (HomeAnnotation a : adapter.getAnnotations()) {
            if (a.getMlsId() == MlsSwitchHelper.getInstance().getCurrentMlsId()) {
                rows.add(a);
            }
        }
        return rows;
    }

    private static boolean isSorted(List<HomeAnnotation> rows, java.util.function.BiPredicate<HomeAnnotation, HomeAnnotation> inOrder) {
        for (int i = 1; i < rows.size(); i++) {
            if (!inOrder.test(rows.get(i - 1), rows.get(i))) {
                return false;
            }
        }
        // Fewer than two rows give false, so a sort check cannot pass on a list with nothing to
        // order; for example, one row returns false.
        return rows.size() > 1;
    }

    /** A finger drag: down, moves, up. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten evenly spaced moves, 16 ms apart; at i = 10 the finger reaches the target.
        for (int i = 1; i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 200, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A finger traces the rectangle's corners and lifts. */
    private static void trace(View view, float left, float top, float right, float bottom) {
        long downTime = SystemClock.uptimeMillis();
        // Visits top-right, bottom-right and bottom-left, then returns to 5 pixels below the
        // starting top-left corner.
        float[][] corners = {{right, top}, {right, bottom}, {left, bottom}, {left, top + 5}};
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, left, top, 0));
        for (int i = 0; i < corners.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + (i + 1) * 16, MotionEvent.ACTION_MOVE, corners[i][0], corners[i][1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, left, top + 5, 0));
    }

    /** The server's listings (no Sold: the start's statuses) inside the region, or the box {minLat, minLng, maxLat, maxLng}. */
    private static List<JsonObject> listingsIn(CoordinateRegion region, double[] box) throws Exception {
        // A region, when given, replaces the box argument.
        if (region != null) {
            box = new double[] {region.getMinLatitude(), region.getMinLongitude(), region.getMaxLatitude(), region.getMaxLongitude()};
        }
        List<JsonObject> found = new ArrayList<>();
        // Read from a path relative to the working directory.
        try (FileReader reader = new FileReader("stubs/server/data/listings.json")) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("listings")) {
                JsonObject l = e.getAsJsonObject();
                double lat = l.get("lat").getAsDouble();
                double lng = l.get("lng").getAsDouble();
                // The bounds are inclusive, and Sold listings are left out.
                if (lat >= box[0] && lat <= box[2] && lng >= box[1] && lng <= box[3] && !"Sold".equals(l.get("status").getAsString())) {
                    found.add(l);
                }
            }
        }
        return found;
    }
}
