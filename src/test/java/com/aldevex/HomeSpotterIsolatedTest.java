/*
 * Tests the camera view that places nearby listings on the screen by compass bearing.
 * openCameraView opens a map, runs its services, fakes the device in setUpDevice (back camera,
 * accelerometer and magnetic sensors, permissions, a location fix at LAT, LNG) and taps the footer
 * button to start the view. The first test compares the marker set with nearby(1600), computed
 * straight from the server's listings file. It checks each single marker's bearing against
 * bearing, turns the phone with face toward one listing, and taps its label through to the listing
 * page. The second test picks the Sold status while signed out and expects the sign-in prompt with
 * the search left unchanged.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldevex.activities.HomeSpotterActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.OptionSelectDialogFragment;
import com.aldevex.search.OptionItem;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.homespotter.AnnotationMarker;
import com.aldevex.homespotter.HomeSpotterCoordinateView;
import com.aldevex.homespotter.HomeSpotterOverlayView;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The HomeSpotter camera view: the listings around the user, placed by compass bearing. */
@RunWith(RobolectricTestRunner.class)
public class HomeSpotterIsolatedTest {
    /**
     * Started once for the class and stopped after it.
     */
    private static StubServer server;

    // the user stands in the Short North (stubs/server/data/listings.json), phone upright
    private static final double LAT = 39.9740;
    /**
     * LAT and LNG are both the simulated fix and the origin of bearing and nearby, so changing one
     * side alone breaks the expected markers.
     */
    private static final double LNG = -83.0010;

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

    /** The device: a back camera, compass sensors, a location fix, and the user's grants. */
    private static void setUpDevice(Context app) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back-facing camera at index 0 gives the view a camera to open.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The accelerometer and magnetic sensors are registered so that face has sensors to send
        // readings from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // The fix carries the current time.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /** Sensor readings of a phone held upright, its camera facing the given compass heading. */
    private static void face(Context app, double headingDegrees) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Worked values: heading 0 gives the field {0, -40, -20}, north straight along the
        // camera's -z axis; heading 90 gives {-20, -40, 0}, north along -x.
        double h = Math.toRadians(headingDegrees);
        // gravity along the phone's y axis; the horizontal field (north) seen from the phone: its x
        // axis points to heading + 90, its -z axis (the camera) to heading; plus the downward part
        float[] magnetic = {(float) (-20 * Math.sin(h)), -40f, (float) (-20 * Math.cos(h))};
        // The same pair of readings is sent 50 times, so whatever heading the overlay derives
        // settles on this one; the caller waits until it is within a degree.
        for (int i = 0; i < 50; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 9.81f, 0f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magnetic).build());
        }
    }

    @Test
    public void theCameraViewShowsNearbyListingsByBearing() throws Exception {
        HomeSpotterActivity camera = openCameraView();
        HomeSpotterOverlayView overlay = camera.findViewById(ViewIds.overlay_view);
        // Markers appear only after the listings have been fetched in the background.
        waitFor("the markers", () -> !views(overlay).isEmpty());

        // the markers: the server's listings around the user (the search box grows to 1600 m while
        // it holds fewer than 25), of the brand's HomeSpotter category (mraHomeSpotterCategory
        // "Homes": Active, Coming Soon), each at its bearing from the user
        Set<String> shown = new TreeSet<>();
        // The single marker for listing 2410011, used later to turn the phone and to tap.
        HomeSpotterCoordinateView ahead = null;
        for (HomeSpotterCoordinateView view : views(overlay)) {
            AnnotationMarker marker = view.getCoordinate();
            // A cluster counts its members' MLS numbers; only single markers have their bearing
            // checked.
            if (marker.getAnnotation().getChildCount() > 1) {
                for (HomeAnnotation child : marker.getAnnotation().getClusterAnnotations()) {
                    shown.add(child.getMls());
                }
            } else {
                shown.add(marker.getAnnotation().getMls());
                // The marker's bearing is in radians and must match the great-circle bearing
                // within 0.01 degrees.
                assertEquals(bearing(marker.getCoordinate().getLatitude(), marker.getCoordinate().getLongitude()), Math.toDegrees(marker.getBearing()), 0.01);
                if ("2410011".equals(marker.getAnnotation().getMls())) {
                    ahead = view;
                }
            }
        }
        // Set equality: no listing in the box may be missing from the markers, and none outside it
        // may appear.
        assertEquals(nearby(1600), shown);
        assertNotNull(ahead);

        // the phone turns to face listing 2410011 (bearing about 46 degrees): drawn, its label is
        // laid out in the middle of the view; listing 2410001 (about -34 degrees) is off screen
        face(camera, bearing(39.975313, -82.99921));
        // The overlay's private orientation array is read until its first angle is within a degree
        // of the target.
        waitFor("the heading", () -> Math.abs(orientation(overlay) - bearing(39.975313, -82.99921)) < 1);
        // Drawing into a bitmap of the overlay's size lays out the labels for the current heading.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        int center = ahead.getLeft() + ahead.getWidth() / 2;
        // The label's centre must be within a twentieth of the width of the view's centre.
        assertEquals(overlay.getWidth() / 2, center, overlay.getWidth() / 20);
        for (HomeSpotterCoordinateView view : views(overlay)) {
            if ("2410001".equals(view.getCoordinate().getAnnotation().getMls())) {
                // Off-screen labels are left at the top-left corner, so a position of 0, 0 shows
                // that it was not placed.
                assertTrue(view.getLeft() == 0 && view.getTop() == 0);
            }
        }

        // tapping the label shows its card; the card opens the listing page
        HomeSpotterCoordinateView tapped = ahead;
        // A touch 5 px inside the label's corner hits that label.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tapped.getLeft() + 5, tapped.getTop() + 5, 0));
        // The card pager is the overlay's first child and becomes visible after the tap.
        ViewPager pager = (ViewPager) overlay.getChildAt(0);
        assertEquals(View.VISIBLE, pager.getVisibility());
        View card = pager.getChildAt(pager.getCurrentItem());
        assertTrue(((TextView) card.findViewById(ViewIds.mls_num)).getText().toString().contains("2410011"));
        card.performClick();
        // The listing page is started for a result; peek leaves it queued for the next line to
        // take.
        waitFor("the listing page", () -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        Intent details = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(ListingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The page receives the tapped listing under this extra key.
        assertEquals("2410011", ((HomeAnnotation) details.getParcelableExtra("com.aldevex.ANNOTATION")).getMls());
    }

    private static float orientation(HomeSpotterOverlayView overlay) {
        // The private orientation array, read by reflection; index 0 is compared with compass
        // bearings.
        float[] angles = ReflectionHelpers.getField(overlay, "orientation");
        return angles[0];
    }

    /** Compass bearing (degrees, -180..180) from the user to the point, on the sphere. */
    private static double bearing(double lat, double lng) {
        // Initial great-circle bearing from the user: a point due north gives atan2(0, positive) =
        // 0, and a point due east at the same latitude gives slightly under 90, because the great
        // circle bends toward the pole.
        double dLng = Math.toRadians(lng - LNG);
        double a = Math.toRadians(LAT);
        double b = Math.toRadians(lat);
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(b), Math.cos(a) * Math.sin(b) - Math.sin(a) * Math.cos(b) * Math.cos(dLng)));
    }

    /** The map's footer HomeSpotter button starts the camera view (Android starts what it asks for). */
    private static HomeSpotterActivity openCameraView() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(map.getApplication());
        setUpDevice(map.getApplication());
        map.findViewById(ViewIds.btn_footer_home_spotter).performClick();
        // Takes the started intent off the queue; the view is then built from it with setup.
        Intent opened = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(HomeSpotterActivity.class.getName(), opened.getComponent().getClassName());
        HomeSpotterActivity camera = Robolectric.buildActivity(HomeSpotterActivity.class, opened).setup().get();
        // The camera view holds its fragment under HomeSpotterFragment.TAG.
        assertNotNull(FragmentNavigator.findFragment(camera.getSupportFragmentManager(), HomeSpotterFragment.TAG));
        return camera;
    }

    @Test
    public void theSoldStatusFilterStaysGatedWhileSignedOut() throws Exception {
        HomeSpotterActivity camera = openCameraView();
        HomeSpotterOverlayView overlay = camera.findViewById(ViewIds.overlay_view);
        waitFor("the markers", () -> !views(overlay).isEmpty());
        TextView filterButton = camera.findViewById(ViewIds.filter_button);
        // Saved to show the filter label is unchanged after the refused choice.
        String label = filterButton.getText().toString();
        filterButton.performClick();
        waitFor("the status filter", () -> FragmentNavigator.findFragment(camera.getSupportFragmentManager(), OptionSelectDialogFragment.TAG) != null);
        OptionSelectDialogFragment statuses = FragmentNavigator.findFragment(camera.getSupportFragmentManager(), OptionSelectDialogFragment.TAG);
        ListView options = statuses.getDialog().findViewById(ViewIds.option_list);
        // Every option whose display name is Sold is clicked; the others keep their state.
        for (int i = 0; i < options.getCount(); i++) {
            Object item = options.getItemAtPosition(i);
            if (item instanceof OptionItem && "Sold".equals(((OptionItem) item).getDisplayName())) {
                // performItemClick is given the adapter's view for the row, as a real tap would
                // pass.
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        ((AlertDialog) statuses.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // sold listings need an account: the sign-in prompt shows, the search keeps its statuses
        waitFor("the sign-in prompt", () -> FragmentNavigator.findFragment(camera.getSupportFragmentManager(), AccountDialogFragment.TAG) != null);
        // The label is still the one before the click, so no new status was applied.
        assertEquals(label, filterButton.getText().toString());
        HomeSpotterFragment fragment = FragmentNavigator.findFragment(camera.getSupportFragmentManager(), HomeSpotterFragment.TAG);
        // The fragment's private criteria, read by reflection; requiresLogin false means Sold was
        // not added to them.
        FilterCriteria criteria = ReflectionHelpers.getField(fragment, "currentCriteria");
        assertFalse(criteria.requiresLogin());
        for (HomeSpotterCoordinateView view : views(overlay)) {
            // No marker shown is a sold listing.
            assertNotEquals("Sold", view.getCoordinate().getAnnotation().getPropertyStatus());
        }
    }

    private static List<HomeSpotterCoordinateView> views(HomeSpotterOverlayView overlay) {
        // The overlay's private list of label views, read by reflection.
        return ReflectionHelpers.getField(overlay, "coordinateViews");
    }

    /** MLS numbers of the server's Active and Coming Soon listings within the search box of this half-width. */
    private static Set<String> nearby(double metres) throws Exception {
        Set<String> out = new TreeSet<>();
        // The path is relative, so it resolves against the directory the tests run from.
        try (Reader reader = new FileReader("stubs/server/data/listings.json")) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("listings")) {
                JsonObject l = e.getAsJsonObject();
                float[] northSouth = new float[1];
                float[] eastWest = new float[1];
                // The north-south distance is taken along the user's longitude and the east-west
                // one along the user's latitude, so the area is a square of this half-width, not a
                // circle; a listing 1000 m north and 1200 m east counts at 1600.
                Location.distanceBetween(LAT, LNG, l.get("lat").getAsDouble(), LNG, northSouth);
                Location.distanceBetween(LAT, LNG, LAT, l.get("lng").getAsDouble(), eastWest);
                String status = l.get("status").getAsString();
                // Both distances must be within the half-width, and only Active and Coming Soon
                // listings count.
                if (northSouth[0] <= metres && eastWest[0] <= metres && (status.equals("Active") || status.equals("Coming Soon"))) {
                    out.add(l.get("mls").getAsString());
                }
            }
        }
        return out;
    }
}
