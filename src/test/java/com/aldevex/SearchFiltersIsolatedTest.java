/*
 * Exercises the map screen's search tools under Robolectric against a local StubServer: the filter
 * drawer's range and option rows, the search field's suggestions, geocoding of typed text, and the
 * info legend. Each test builds a fresh map activity and waits for its first search. It then
 * drives the UI through the helpers and compares the markers and list with sets worked out from
 * the stub's listings data file by the same rules. The controller is kept per test so the activity
 * is torn down after each one, while the server is shared by the whole class. State that
 * Robolectric doesn't draw or expose is reached by stepping the drawer's scroll and by reflection
 * on private fields.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.search.OptionItem;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.models.SearchCriteriaRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The map screen's search tools: the filters drawer, the search bar, geocoding, the legend. */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersIsolatedTest {
    /**
     * Started once for the class on the default port and stopped after all tests.
     */
    private static StubServer server;
    /**
     * Set by startMap and used by closeMap, so each test must call startMap.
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

    /** A map screen left resumed would take the next test's events (PushEventBus) too. */
    @After
    public void closeMap() {
        controller.pause().stop().destroy();
    }

    private HsMapActivity startMap() throws Exception {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(HsMapActivity.class).setup();
        HsMapActivity activity = controller.get();
        AppTestSupport.runStartedServices(activity.getApplication());
        // The result count's text appears only once the first search has answered.
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the first search", () -> count.getText().length() > 0);
        return activity;
    }

    /** The search bar opens the right drawer with the filters fragment. */
    private static SearchCriteriaFragment openFilters(HsMapActivity activity) throws Exception {
        activity.findViewById(R.id.map_search_bar).performClick();
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // Each poll calls settled, stepping the slide until the right drawer counts as open.
        waitFor("the filters drawer", () -> settled(drawer).isDrawerOpen(Gravity.RIGHT));
        SearchCriteriaFragment fragment = FragmentNavigator.findFragment(activity.getSupportFragmentManager(), SearchCriteriaFragment.TAG);
        assertNotNull(fragment);
        return fragment;
    }

    /** The drawer slides as it is drawn (computeScroll); nothing draws under Robolectric. */
    private static DrawerLayout settled(DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer;
    }

    /** Taps the drawer row of a brand field (mraSearchFieldList fieldName). */
    private static void tapRow(SearchCriteriaFragment fragment, String fieldName) {
        // The lookup gives the view id of the section's list and the row's place in it.
        SparseRows rows = new SparseRows(fragment);
        ListView list = fragment.getView().findViewById(rows.listId(fieldName));
        int position = rows.position(fieldName);
        // The adapter builds a fresh row view for the tap, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks the spinner entries shown with these texts (null leaves the spinner) and presses Done. */
    private static void pickRange(HsMapActivity activity, String first, String second) throws Exception {
        // The range dialog appears after the row tap, so it is polled for.
        waitFor("the range dialog", () -> rangeDialog(activity) != null);
        Dialog dialog = rangeDialog(activity).getDialog();
        select(dialog.findViewById(ViewIds.first_range_value_spinner), first);
        select(dialog.findViewById(ViewIds.second_range_value_spinner), second);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns once the Done click has dismissed the dialog.
        waitFor("the range dialog to close", () -> rangeDialog(activity) == null);
    }

    private static DialogFragment rangeDialog(HsMapActivity activity) {
        // The filters fragment is looked up again on each call and must be present, because its
        // parent manager is read next.
        SearchCriteriaFragment fragment = FragmentNavigator.findFragment(activity.getSupportFragmentManager(), SearchCriteriaFragment.TAG);
        // Option dialogs use the tag optionFragmentDialog in that manager, and only one whose
        // dialog is showing is returned.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("optionFragmentDialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static void select(Spinner spinner, String text) {
        if (text == null) {
            return;
        }
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched with equals against the exact label, for example "$400,000".
            if (text.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner entry " + text);
    }

    /** The listings shown as markers on the map. */
    private static Set<String> mapListings(HsMapActivity activity) {
        // The private annotations list is read by reflection, and TreeSet equality ignores order.
        List<HomeAnnotation> annotations = ReflectionHelpers.getField(activity.getMapFragment(), "annotations");
        Set<String> out = new TreeSet<>();
        for (HomeAnnotation a : annotations) {
            out.add(a.getMls());
        }
        return out;
    }

    private static Set<String> listListings(HsMapActivity activity) {
        RecyclerView list = activity.findViewById(ViewIds.property_recycler_view);
        Set<String> out = new TreeSet<>();
        // Reads the adapter's filtered annotations, so this reflects the list's own content rather
        // than the map's markers.
        for (HomeAnnotation a : ((PropertyRecyclerAdapter) list.getAdapter()).getFilteredAnnotations()) {
            out.add(a.getMls());
        }
        return out;
    }

    /** The search field of the drawer (the EditText inside its ProgressEditText). */
    private static EditText searchField(HsMapActivity activity) {
        ViewGroup field = activity.findViewById(ViewIds.location_search_progress_edit_field);
        for (int i = 0; i < field.getChildCount(); i++) {
            // The first EditText child is returned; the field holds other views beside it.
            if (field.getChildAt(i) instanceof EditText) {
                return (EditText) field.getChildAt(i);
            }
        }
        throw new AssertionError("no edit text");
    }

    /** Position of the first suggestion of this type showing this text, else -1. */
    private static int suggestion(ListView suggestions, HomeOptions.SearchItem type, String display) {
        for (int i = 0; i < suggestions.getAdapter().getCount(); i++) {
            MraSearchItem item = (MraSearchItem) suggestions.getAdapter().getItem(i);
            // Null items are skipped, and both the type and the exact display text must match.
            if (item != null && item.getType() == type && display.equals(item.getDisplayString())) {
                return i;
            }
        }
        return -1;
    }

    /** MLS numbers of the server's listings for which the test holds (default statuses only). */
    private static Set<String> serverListings(java.util.function.Predicate<JsonObject> test) throws Exception {
        Set<String> out = new TreeSet<>();
        // The path is relative to the working directory the tests run in.
        try (Reader reader = new FileReader("stubs/server/data/listings.json")) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("listings")) {
                JsonObject l = e.getAsJsonObject();
                // Only the four statuses searched by default are kept, so a Sold listing is left
                // out even when the predicate holds.
                if (test.test(l) && Arrays.asList("Active", "Pending", "Contingent", "Coming Soon").contains(l.get("status").getAsString())) {
                    out.add(l.get("mls").getAsString());
                }
            }
        }
        return out;
    }

    @Test
    public void priceRangeAndBedroomMinimumNarrowTheMapAndTheList() throws Exception {
        HsMapActivity activity = startMap();
        // the start searches the statuses that the drawer shows: no Sold listings
        Set<String> atStart = serverListings(l -> true);
        waitFor("the listings of the drawer's statuses", () -> atStart.equals(mapListings(activity)));
        SearchCriteriaFragment filters = openFilters(activity);

        tapRow(filters, "Price");
        // Price first, then a bedroom minimum with the second spinner left alone.
        pickRange(activity, "$200,000", "$400,000");
        tapRow(filters, "Bedrooms");
        pickRange(activity, "3+", null);
        // The click goes to the inner view with id button inside the search button.
        activity.findViewById(ViewIds.btn_search).findViewById(ViewIds.button).performClick();

        // the drawer's status row starts at the brand's defaults (brand.xml PropertyStatus defaultValueList)
        Set<String> expected = serverListings(l -> l.get("price").getAsInt() >= 200000 && l.get("price").getAsInt() <= 400000
                && l.get("beds").getAsInt() >= 3);
        TextView count = activity.findViewById(R.id.result_count);
        // The count text is compared as a string with the expected size, for example "7" for seven
        // listings.
        waitFor("the narrowed search", () -> count.getText().toString().equals(String.valueOf(expected.size())));
        assertEquals(expected, mapListings(activity));
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // The drawer closes after the search, and settled steps its slide on each poll.
        waitFor("the drawer to close", () -> !settled(drawer).isDrawerOpen(Gravity.RIGHT));

        // The footer button switches to the recycler list, which fills asynchronously.
        activity.findViewById(ViewIds.btn_footer_list).performClick();
        waitFor("the list", () -> !listListings(activity).isEmpty());
        assertEquals(expected, listListings(activity));

        // reset restores the defaults and searches around the user (SearchCriteriaPresets.resetCriteria:
        // GPS): the listing at the user's place, priced above the old range, shows again
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.976026);
        here.setLongitude(-83.00274);
        here.setTime(System.currentTimeMillis());
        // Both location permissions are granted before the simulated fix is posted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        openFilters(activity);
        activity.findViewById(ViewIds.reset_search_options).performClick();
        waitFor("the reset search", () -> mapListings(activity).contains("2410001"));
        // After the reset the criteria hold no range for either field.
        assertNull(activity.getCriteria().getRange("Price"));
        assertNull(activity.getCriteria().getRange("Bedrooms"));
    }

    @Test
    public void aSuggestionPicksItsBoundaryAndIsKeptAsARecentSearch() throws Exception {
        HsMapActivity activity = startMap();
        SearchCriteriaFragment filters = openFilters(activity);
        EditText field = searchField(activity);
        field.requestFocus();
        field.setText("Short North");
        ListView suggestions = activity.findViewById(ViewIds.search_suggestion_container);
        // Only a boundary suggestion with this exact text counts; a listing or filter row with the
        // same text would not.
        waitFor("the suggestions", () -> suggestion(suggestions, HomeOptions.SearchItem.BOUNDED_SEARCH, "Short North") >= 0);
        int position = suggestion(suggestions, HomeOptions.SearchItem.BOUNDED_SEARCH, "Short North");
        suggestions.performItemClick(suggestions.getAdapter().getView(position, null, suggestions), position, position);
        // The boundary reaches the criteria asynchronously after the tap.
        waitFor("the boundary", () -> filters.getCriteria().hasBoundary());
        activity.findViewById(ViewIds.btn_search).findViewById(ViewIds.button).performClick();

        // the server's boundary (stubs/server/data/boundaries.json short-north) is a rectangle
        Set<String> expected = serverListings(l -> l.get("lat").getAsDouble() > 39.967 && l.get("lat").getAsDouble() < 39.993
                && l.get("lng").getAsDouble() > -83.021 && l.get("lng").getAsDouble() < -82.987);
        // The strict bounds above copy the rectangle's edges, and the map must show exactly these
        // listings.
        waitFor("the search inside the boundary", () -> mapListings(activity).equals(expected));
        // Exactly one polygon, the boundary, must be drawn; it is read from the map fragment's
        // private polygons field.
        List<?> drawn = ReflectionHelpers.getField(activity.getMapFragment(), "polygons");
        assertEquals(1, drawn.size());
        // The camera target must land inside the same rectangle.
        LatLng target = camera(activity).target;
        assertTrue(target.latitude > 39.967 && target.latitude < 39.993 && target.longitude > -83.021 && target.longitude < -82.987);

        // the picked place is offered again among the recent searches
        openFilters(activity);
        field.requestFocus();
        // An empty field lists recent searches, so the earlier boundary pick is expected among
        // them.
        field.setText("");
        waitFor("the recent searches", () -> suggestion(suggestions, HomeOptions.SearchItem.BOUNDED_SEARCH, "Short North") >= 0);

        // a listing suggestion (outside the boundary) lists that listing alone
        field.setText("Tremont");
        String display = "2208 Tremont Rd, Columbus (2410013)";
        waitFor("the listing suggestion", () -> suggestion(suggestions, HomeOptions.SearchItem.LISTING, display) >= 0);
        int listing = suggestion(suggestions, HomeOptions.SearchItem.LISTING, display);
        // The listing row is tapped like the boundary row: a fresh view, with the position as the
        // id.
        suggestions.performItemClick(suggestions.getAdapter().getView(listing, null, suggestions), listing, listing);
        waitFor("the listing", () -> listListings(activity).equals(new TreeSet<>(Arrays.asList("2410013"))));

        // "Addresses with" a text lists the listings whose address holds it
        field.setText("Weber");
        String addresses = "Addresses with \"Weber\"";
        // The filter suggestion's text quotes the typed word.
        waitFor("the filter suggestion", () -> suggestion(suggestions, HomeOptions.SearchItem.FILTER, addresses) >= 0);
        int filter = suggestion(suggestions, HomeOptions.SearchItem.FILTER, addresses);
        suggestions.performItemClick(suggestions.getAdapter().getView(filter, null, suggestions), filter, filter);
        // The expected set is the listings in the default statuses whose address contains the
        // text, matched case-sensitively.
        Set<String> onWeber = serverListings(l -> l.get("address").getAsString().contains("Weber"));
        waitFor("the listings on Weber Rd", () -> listListings(activity).equals(onWeber));
    }

    @Test
    public void aTypedPlaceNameIsGeocodedAndTheMapMovesThere() throws Exception {
        HsMapActivity activity = startMap();
        openFilters(activity);
        EditText field = searchField(activity);
        field.requestFocus();
        field.setText("43209");
        ListView suggestions = activity.findViewById(ViewIds.search_suggestion_container);
        // The zip code's row must show before the search key is used.
        waitFor("the suggestions", () -> suggestion(suggestions, HomeOptions.SearchItem.CENTER_AT, "43209") >= 0);
        // the keyboard's search key takes the top suggestion: the zip code, which the server names
        // without a place; the geocoder (/maps/api/geocode/json) locates it
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // the geocoder places a zip code at the middle of the server's listings there
        double[] center = new double[3];
        // center holds the latitude sum, the longitude sum and the count; the mean is sum over
        // count, so two listings at latitudes 39.95 and 39.97 give 39.96.
        try (Reader reader = new FileReader("stubs/server/data/listings.json")) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("listings")) {
                JsonObject l = e.getAsJsonObject();
                if (l.get("zip").getAsString().equals("43209")) {
                    center[0] += l.get("lat").getAsDouble();
                    center[1] += l.get("lng").getAsDouble();
                    center[2]++;
                }
            }
        }
        // Both coordinates of the camera target must match the mean within 1e-6 degrees.
        waitFor("the map to move", () -> Math.abs(camera(activity).target.latitude - center[0] / center[2]) < 1e-6
                && Math.abs(camera(activity).target.longitude - center[1] / center[2]) < 1e-6);
        Set<String> inZip = serverListings(l -> l.get("zip").getAsString().equals("43209"));
        // the map searches there: it shows the zip code's listings (those in its view) and no other
        waitFor("the search there", () -> !mapListings(activity).isEmpty() && inZip.containsAll(mapListings(activity)));
    }

    @Test
    public void theMapsInfoButtonOpensTheLegendAndTheBrandsInfoPage() throws Exception {
        HsMapActivity activity = startMap();
        activity.findViewById(R.id.btn_map_info).performClick();
        // The legend is a fragment found by its tag.
        waitFor("the legend", () -> FragmentNavigator.findFragment(activity.getSupportFragmentManager(), MapLegendFragment.TAG) != null);
        MapLegendFragment legend = FragmentNavigator.findFragment(activity.getSupportFragmentManager(), MapLegendFragment.TAG);
        // Its widgets may sit in the fragment's own view or in its dialog, so either is accepted
        // and root follows whichever exists.
        waitFor("the legend's view", () -> legend.getView() != null || (legend.getDialog() != null && legend.getDialog().findViewById(ViewIds.web_view) != null));
        View root = legend.getView() != null ? legend.getView() : legend.getDialog().getWindow().getDecorView();

        // one row per marker colour of the brand's theme list (mraPropertyThemeList, "Default" left out)
        ViewGroup markers = root.findViewById(ViewIds.marker_container);
        // Each child of the marker container is read as a TextView showing one status label.
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) {
            rows.add(((TextView) markers.getChildAt(i)).getText().toString());
        }
        // containsAll allows further rows, and the message shows the rows on failure.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Active", "Pending", "Contingent", "Sold", "Coming Soon", "Open House")));
        assertFalse(rows.contains("Default"));

        // the page of the brand's mraBasicInfoUrl, version 2, which the server serves
        String url = shadowOf((WebView) root.findViewById(ViewIds.web_view)).getLastLoadedUrl();
        // Only the prefix and the suffix are checked, so the query between them may vary.
        assertTrue(url, url.startsWith("http://localhost:18080/pages/basic-info?") && url.endsWith("&version=2"));
        // The page is fetched straight from the stub to check that it is served as HTML.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
    }

    @Test
    public void soldListingsInTheDrawerAskForVowSignUpWhileSignedOut() throws Exception {
        HsMapActivity activity = startMap();
        SearchCriteriaFragment filters = openFilters(activity);
        // Taken before the change for the comparison below.
        List<OptionItem> before = filters.getCriteria().getOptions("PropertyStatus");
        tapRow(filters, "PropertyStatus");
        waitFor("the status picker", () -> rangeDialog(activity) != null);
        Dialog dialog = rangeDialog(activity).getDialog();
        ListView options = dialog.findViewById(ViewIds.option_list);
        // Taps every row whose item is an OptionItem labelled Sold; rows holding other types are
        // skipped.
        for (int i = 0; i < options.getCount(); i++) {
            Object item = options.getItemAtPosition(i);
            if (item instanceof OptionItem && "Sold".equals(((OptionItem) item).getDisplayName())) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // sold listings need VOW access (an account that signed the VOW terms): its sign-up opens,
        // the drawer's criteria keep their statuses
        waitFor("the VOW sign-up", () -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VowDialogFragment)
                || filters.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VowDialogFragment));
        // The statuses must equal those read before the Sold pick.
        assertEquals(before, filters.getCriteria().getOptions("PropertyStatus"));
        // The criteria must not require VOW access after the refused pick.
        assertFalse(filters.getCriteria().requiresVowAccess(null));
    }

    @Test
    public void openHousesOnlyShowsTheListingsWithAnOpenHouseAhead() throws Exception {
        HsMapActivity activity = startMap();
        SearchCriteriaFragment filters = openFilters(activity);
        // The OpenHouse row works without a dialog, so the search follows the tap at once.
        tapRow(filters, "OpenHouse");
        activity.findViewById(ViewIds.btn_search).findViewById(ViewIds.button).performClick();

        // A listing counts when it has a non-empty openHouses array.
        Set<String> expected = serverListings(l -> l.has("openHouses") && l.getAsJsonArray("openHouses").size() > 0);
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the open houses", () -> count.getText().toString().equals(String.valueOf(expected.size())));
        assertEquals(expected, mapListings(activity));
    }

    private static CameraPosition camera(HsMapActivity activity) {
        // The GoogleMap is read from the map fragment's private map field.
        GoogleMap map = ReflectionHelpers.getField(activity.getMapFragment(), "map");
        return map.getCameraPosition();
    }

    /** Finds a field's section list and row in the drawer. */
    private static final class SparseRows {
        /**
         * Each key is a section ListView's id, and each value its rows in display order.
         */
        private final android.util.SparseArray<java.util.ArrayList<SearchCriteriaRow>> sections;

        SparseRows(SearchCriteriaFragment fragment) {
            sections = ReflectionHelpers.getField(fragment, "sectionRows");
        }

        int listId(String fieldName) {
            // Both listId and position run the full search again on each call.
            return find(fieldName)[0];
        }

        int position(String fieldName) {
            return find(fieldName)[1];
        }

        private int[] find(String fieldName) {
            for (int i = 0; i < sections.size(); i++) {
                java.util.ArrayList<SearchCriteriaRow> rows = sections.valueAt(i);
                for (int r = 0; r < rows.size(); r++) {
                    // Rows without extras are skipped, and the first row whose fieldName matches
                    // wins.
                    if (rows.get(r).getExtras() != null && fieldName.equals(rows.get(r).getExtras().getString("fieldName"))) {
                        return new int[] {sections.keyAt(i), r};
                    }
                }
            }
            throw new AssertionError("no drawer row for " + fieldName);
        }
    }
}
