/*
 * Exercises commute times and listing-photo editing under Robolectric against a local StubServer
 * on DEFAULT_PORT. Drive times and drive-time areas are checked by sending the server the same
 * traffic queries the app sends, through a token fetched first. Those answers are compared with
 * what the listing header and the map show. The photo test signs in through the MLS dialog,
 * reorders, deletes and uploads photos, and confirms each server change by reading the listing's
 * image list with basic authentication. Map polygons are read by reflection from the map fragment,
 * and the commute dialog is found through the fragment manager.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static com.aldevex.ListingWidgetsIsolatedTest.annotationOf;
import static com.aldevex.ListingWidgetsIsolatedTest.openListing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.MlsAuthenticationFragment;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import android.content.Intent;
import android.view.View;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.aldevex.maps.googlev2.GoogleV2MapFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Commute times on the map and in the listing header, and the listing agent's photo editing. */
@RunWith(RobolectricTestRunner.class)
public class ListingCommutePhotosIsolatedTest {
    /**
     * Base URL for direct server reads; it uses the same DEFAULT_PORT the server is started on.
     */
    private static final String BASE = "http://localhost:" + StubServer.DEFAULT_PORT;
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, so all tests share one server instance.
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
     * Reads the whole body as UTF-8 and closes the stream even when reading fails; an HTTP error
     * status surfaces as an IOException from openStream.
     */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An INRIX call answered by the server, with a token it issued. */
    static String inrix(Context context, String query) throws Exception {
        // Token request first, carrying the vendor and consumer IDs from the app's string
        // resources.
        String auth = get(BASE + "/inrix/Traffic/Inrix.ashx?action=GetSecurityToken&VendorID=" + context.getString(StringResources.inrix_vendor_id)
                + "&ConsumerID=" + context.getString(StringResources.inrix_consumer_id));
        // The token is the hex run between > and </AuthToken> in the XML reply; the whole reply is
        // the assert message, so a failure shows what came back.
        Matcher token = Pattern.compile(">([0-9a-f]+)</AuthToken>").matcher(auth);
        assertTrue(auth, token.find());
        // query is appended unchanged, so callers pass an already encoded string that starts with
        // action=.
        return get(BASE + "/inrix/Traffic/Inrix.ashx?" + query + "&Token=" + token.group(1));
    }

    static Location deviceAt(Context context, double lat, double lng) {
        // Both location permissions are granted before the fix is simulated, so the app can read
        // it.
        shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // 5 m accuracy and the current time make the fix precise and recent.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // Hands the fix to Robolectric's shadow LocationManager, which reports it to the app as
        // the device location.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return here;
    }

    @SuppressWarnings("unchecked")
    static List<Polygon> mapPolygons(HsMapActivity map) {
        try {
            // The map fragment keeps its drawn polygons in a private field named polygons;
            // reflection returns the list object the field holds when called.
            java.lang.reflect.Field field = GoogleV2MapFragment.class.getDeclaredField("polygons");
            field.setAccessible(true);
            for (Fragment f : map.getSupportFragmentManager().getFragments()) {
                if (f instanceof GoogleV2MapFragment) {
                    // Only the first GoogleV2MapFragment the manager lists is read.
                    return (List<Polygon>) field.get(f);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError so the helper fits inside waitFor
            // conditions.
            throw new AssertionError(e);
        }
        // Reached only when no fragment is a map fragment.
        throw new AssertionError("no map fragment");
    }

    /** The commute screen's views (the map shows it as a dialog). */
    static ViewGroup shownCommuteScreen(HsMapActivity map) {
        // Counts only a CommuteTimeFragment that is added and whose dialog is showing; otherwise
        // returns null, which waitFor polls on.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommuteTimeFragment && f.isAdded() && ((CommuteTimeFragment) f).getDialog() != null
                    && ((CommuteTimeFragment) f).getDialog().isShowing()) {
                // The fragment is shown as a dialog, so its views are searched from the dialog
                // window's decor view.
                return (ViewGroup) ((CommuteTimeFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    @Test
    public void headerShowsTheDriveTimeFromTheDeviceLocation() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        // The device stands in downtown Columbus.
        Location here = deviceAt(map, 39.9612, -82.9988);
        // The device location is set before the listing opens, so it is already available when the
        // page builds its header.
        ListingDetailsActivity page = openListing(map, 0);
        HomeAnnotation listing = annotationOf(page);
        // WP_1 is the listing and WP_2 the device; the test asks for the same route itself to
        // learn the expected minutes.
        String route = inrix(page, "action=FindRoute&WP_1=" + listing.getCoordinate().getLatitude() + "," + listing.getCoordinate().getLongitude()
                + "&WP_2=" + here.getLatitude() + "," + here.getLongitude());
        Matcher minutes = Pattern.compile("travelTimeMinutes=\"(\\d+)\"").matcher(route);
        assertTrue(route, minutes.find());
        // The header's format string gets the minutes as an integer, e.g. travelTimeMinutes="14"
        // fills in 14.
        String expected = String.format(page.getString(StringResources.details_header_travel_time_text), Integer.parseInt(minutes.group(1)));
        TextView travel = page.findViewById(ViewIds.header_travel_time);
        waitFor("the drive time " + expected, () -> expected.equals(travel.getText().toString()));
    }

    @Test
    public void commutePlaceAddedOnTheMapDrawsTheServersDrivePolygonAndRemovingItClearsIt() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(R.id.btn_map_commute_time).performClick();
        waitFor("the commute screen", () -> shownCommuteScreen(map) != null);
        ViewGroup panel = shownCommuteScreen(map);
        panel.findViewById(ViewIds.btn_add_new_location).performClick();
        ((EditText) panel.findViewById(ViewIds.commute_address_name_edit_text)).setText("Riverside Studio");
        ((EditText) panel.findViewById(ViewIds.commute_location_edit_text)).setText("Columbus, OH");
        // The save control is a compound view; the click goes to its inner view with id button.
        panel.findViewById(ViewIds.btn_save_location).findViewById(ViewIds.button).performClick();
        CommuteTimeManager manager = CommuteTimeManager.getInstance();
        // Saving does not finish within the click, so the test waits until the manager holds
        // exactly one place.
        waitFor("the place to be saved", () -> manager.getCommuteTimes().size() == 1);
        CommuteTime place = manager.getCommuteTimes().get(0);
        // A newly saved place starts enabled.
        assertTrue(place.isEnabled());

        // Leaving the screen fetches the drive-time area, which the map draws.
        panel.findViewById(ViewIds.btn_apply_commutes).performClick();
        // Applying triggers the drive-time area fetch, and the wait ends once a polygon is on the
        // map.
        waitFor("the commute area on the map", () -> !mapPolygons(map).isEmpty());
        // Rebuilds the app's request: Locale.US keeps the decimal point a dot, %%7C in the format
        // produces the text %7C, the URL encoding of |, between latitude and longitude, and
        // duration is the place's minutes.
        String xml = inrix(map, String.format(Locale.US, "action=GetDriveTimePolygons&Center=%s%%7C%s&RangeType=A&duration=%d",
                place.getLatitude(), place.getLongitude(), place.getMinutes()));
        Matcher posList = Pattern.compile("<posList>([^<]+)</posList>").matcher(xml);
        assertTrue(xml, posList.find());
        // posList holds whitespace-separated numbers in latitude, longitude pairs, so n numbers
        // make n / 2 points, e.g. 12 numbers give 6 vertices.
        String[] numbers = posList.group(1).trim().split("\\s+");
        List<LatLng> drawn = mapPolygons(map).get(0).getPoints();
        assertEquals(numbers.length / 2, drawn.size());
        assertEquals(Double.parseDouble(numbers[0]), drawn.get(0).latitude, 1e-6);
        assertEquals(Double.parseDouble(numbers[1]), drawn.get(0).longitude, 1e-6);

        // Removing the place clears the area.
        map.findViewById(R.id.btn_map_commute_time).performClick();
        waitFor("the commute screen", () -> shownCommuteScreen(map) != null);
        RecyclerView places = shownCommuteScreen(map).findViewById(ViewIds.commute_time_recycler_view);
        waitFor("the saved place's row", () -> places.getChildCount() > 0 && places.getChildAt(0).findViewById(ViewIds.btn_remove) != null);
        // Remove asks for confirmation first; the positive button confirms it.
        places.getChildAt(0).findViewById(ViewIds.btn_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the place to be removed", () -> manager.getCommuteTimes().isEmpty());
        // With its only place gone, the map's polygon list must end up empty.
        waitFor("the area to be cleared", () -> mapPolygons(map).isEmpty());

        // An address with several matches lists them, and the one picked is saved.
        ViewGroup screen = shownCommuteScreen(map);
        screen.findViewById(ViewIds.btn_add_new_location).performClick();
        ((EditText) screen.findViewById(ViewIds.commute_address_name_edit_text)).setText("Gym");
        ((EditText) screen.findViewById(ViewIds.commute_location_edit_text)).setText("12");
        screen.findViewById(ViewIds.btn_save_location).findViewById(ViewIds.button).performClick();
        // An address that matches several places brings up a chooser list instead of being saved
        // at once.
        RecyclerView matches = screen.findViewById(ViewIds.choose_location_recycler_view);
        // The server's data gives exactly two matches for "12".
        waitFor("the two listings whose address starts with 12", () -> matches.getChildCount() == 2);
        // Text of the second match, expected later as the saved address.
        String picked = ((TextView) matches.getChildAt(1).findViewById(ViewIds.text_1)).getText().toString();
        matches.getChildAt(1).performClick();
        waitFor("the picked place to be saved", () -> manager.getCommuteTimes().size() == 1);
        assertEquals("Gym", manager.getCommuteTimes().get(0).getName());
        assertEquals(picked, manager.getCommuteTimes().get(0).getAddress());
    }
    /** The server's photos of a listing, as its agent sees them. */
    static JsonArray serverPhotos(int listingId) {
        // Checked exceptions become AssertionError so the read can sit inside waitFor conditions.
        try {
            return photosOf(listingId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JsonArray photosOf(int listingId) throws Exception {
        // Fetches the listing's image list as the listing agent sees it and returns the images
        // array of the JSON reply.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(BASE + "/mls-update/images/" + listingId).openConnection();
        // Basic authentication: user and password joined by a colon, UTF-8 encoded, then Base64,
        // using the same account the MLS sign-in below types in.
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("dana.whitfield@example.com:Keys&Oak10".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("images");
        }
    }

    @Test
    public void listingAgentSignsInToTheMlsThenDeletesAndUploadsPhotosOnTheServer() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(map.getApplication());
        // Switches the map to its list so the adapter's annotations can be searched for listing
        // 101.
        map.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = map.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        // Listing 101 is the agent dana.whitfield@example.com's.
        waitFor("the agent's listing in the list", () -> adapter.getAnnotations().stream().anyMatch(a -> a.getDetailsJsonUrl().endsWith("/101")));
        // The wait above means a match exists here.
        HomeAnnotation listing = adapter.getAnnotations().stream().filter(a -> a.getDetailsJsonUrl().endsWith("/101")).findFirst().get();
        // Posting the Selected event opens the listing, and the page is then built from the intent
        // the map started.
        PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, listing));
        waitFor("the listing page to be opened", () -> shadowOf(map).peekNextStartedActivity() != null);
        ListingDetailsActivity page = Robolectric.buildActivity(ListingDetailsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // rowInTabs, shared from another test class, finds the action row by its label.
        waitFor("the photo editing action", () -> ListingDocumentsIsolatedTest.rowInTabs(page, "Edit Listing Photos") != null);
        ListingDocumentsIsolatedTest.rowInTabs(page, "Edit Listing Photos").performClick();
        waitFor("the action screen", () -> shadowOf(page).peekNextStartedActivity() != null);
        ListingDetailsActionActivity action = Robolectric.buildActivity(ListingDetailsActionActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // The action activity starts the photo editor right away; that intent is captured, checked
        // and built.
        Intent edit = shadowOf(action).getNextStartedActivity();
        assertEquals(EditListingPhotosActivity.class.getName(), edit.getComponent().getClassName());
        EditListingPhotosActivity editor = Robolectric.buildActivity(EditListingPhotosActivity.class, edit).setup().get();

        // No MLS sign-in yet: the MLS login is asked for first.
        waitFor("the MLS sign-in", () -> editor.getSupportFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG) != null
                && ((MlsAuthenticationFragment) editor.getSupportFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG)).getDialog() != null);
        // The sign-in is a dialog fragment found by its TAG, with its fields in the dialog
        // window's decor view.
        View login = ((MlsAuthenticationFragment) editor.getSupportFragmentManager().findFragmentByTag(MlsAuthenticationFragment.TAG)).getDialog().getWindow().getDecorView();
        ((EditText) login.findViewById(ViewIds.username)).setText("dana.whitfield@example.com");
        ((EditText) login.findViewById(ViewIds.password)).setText("Keys&Oak10");
        login.findViewById(ViewIds.login_button).findViewById(ViewIds.button).performClick();

        // Server photo list before any change; the counts below are relative to it.
        JsonArray before = serverPhotos(101);
        RecyclerView grid = editor.findViewById(android.R.id.list);
        // Waits until the adapter holds every server photo and at least two rows are laid out,
        // since positions 0 and 1 are used.
        waitFor("the listing's photos", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == before.size() && grid.getChildCount() > 1);
        // A drag to the next place swaps the two photos, as the grid shows them.
        com.aldevex.adapters.PhotoAdapter photos = (com.aldevex.adapters.PhotoAdapter) grid.getAdapter();
        String first = photos.getItem(0).getId();
        String second = photos.getItem(1).getId();
        // A move between neighbours swaps them; moving back restores the order, so grid position 1
        // again holds the server's second photo.
        photos.movePhoto(0, 1);
        assertEquals(second, photos.getItem(0).getId());
        assertEquals(first, photos.getItem(1).getId());
        photos.movePhoto(1, 0);
        // Id of the server's second photo, the one grid position 1 holds after the swap back.
        String deleted = before.get(1).getAsJsonObject().get("id").getAsString();
        grid.getChildAt(1).performLongClick();
        // A long press turns on edit mode: the rows are bound again with their delete icons.
        waitFor("edit mode", () -> grid.getChildAt(1) != null && grid.getChildAt(1).findViewById(ViewIds.photo_delete_icon).getVisibility() == View.VISIBLE
                && grid.getChildViewHolder(grid.getChildAt(1)).getAdapterPosition() == 1);
        grid.getChildAt(1).findViewById(ViewIds.photo_delete_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion counts as done when the server list is one shorter and its JSON text no
        // longer contains the deleted id.
        waitFor("the photo to leave the server", () -> serverPhotos(101).size() == before.size() - 1);
        assertTrue(serverPhotos(101).toString().indexOf(deleted) < 0);
        waitFor("the grid to follow", () -> grid.getAdapter().getItemCount() == before.size() - 1);

        // A photo from the gallery, titled, is uploaded to the server's list.
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The add button opens a popup menu; its item with id 2 is invoked through the shadow's
        // listener and must start a GET_CONTENT pick.
        editor.findViewById(ViewIds.btn_add_photo).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 64 × 48 PNG is written to the cache directory, so the returned Uri points to a
        // decodable image.
        java.io.File picked = new java.io.File(editor.getCacheDir(), "porch.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file's Uri as the result of the pick request, as a picker app would.
        shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        Intent photo = shadowOf(editor).getNextStartedActivity();
        // The editor next opens the single-photo form, built here from its captured intent.
        com.aldevex.activities.EditPhotoActivity photoEditor = Robolectric.buildActivity(com.aldevex.activities.EditPhotoActivity.class, photo).setup().get();
        waitFor("the photo form", () -> photoEditor.findViewById(ViewIds.btn_save_photo) != null);
        ((com.google.android.material.textfield.TextInputLayout) photoEditor.findViewById(ViewIds.title_view_container)).getEditText().setText("Porch");
        photoEditor.findViewById(ViewIds.btn_save_photo).performClick();
        // After one delete and one upload the count is back to the starting size; the new photo's
        // title must then be in the server's list.
        waitFor("the upload on the server", () -> serverPhotos(101).size() == before.size());
        assertTrue(serverPhotos(101).toString().contains("\"title\":\"Porch\""));
    }
}
