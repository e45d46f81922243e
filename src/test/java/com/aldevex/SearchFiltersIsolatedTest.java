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
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.models.SearchCriteriaRow;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The map screen's search tools: the filters drawer, the search bar, geocoding, the legend. */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static HsMapActivity startMap() throws Exception {
        HsMapActivity activity = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the first search", () -> count.getText().length() > 0);
        return activity;
    }

    /** The search bar opens the right drawer with the filters fragment. */
    private static SearchCriteriaFragment openFilters(HsMapActivity activity) throws Exception {
        activity.findViewById(R.id.map_search_bar).performClick();
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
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
        SparseRows rows = new SparseRows(fragment);
        ListView list = fragment.getView().findViewById(rows.listId(fieldName));
        int position = rows.position(fieldName);
        list.performItemClick(null, position, position);
    }

    /** Picks the spinner entries shown with these texts (null leaves the spinner) and presses Done. */
    private static void pickRange(HsMapActivity activity, String first, String second) throws Exception {
        waitFor("the range dialog", () -> rangeDialog(activity) != null);
        Dialog dialog = rangeDialog(activity).getDialog();
        select(dialog.findViewById(ViewIds.first_range_value_spinner), first);
        select(dialog.findViewById(ViewIds.second_range_value_spinner), second);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the range dialog to close", () -> rangeDialog(activity) == null);
    }

    private static DialogFragment rangeDialog(HsMapActivity activity) {
        SearchCriteriaFragment fragment = FragmentNavigator.findFragment(activity.getSupportFragmentManager(), SearchCriteriaFragment.TAG);
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("optionFragmentDialog");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static void select(Spinner spinner, String text) {
        if (text == null) {
            return;
        }
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner entry " + text);
    }

    /** The listings shown as markers on the map. */
    private static Set<String> mapListings(HsMapActivity activity) {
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
        for (HomeAnnotation a : ((PropertyRecyclerAdapter) list.getAdapter()).getFilteredAnnotations()) {
            out.add(a.getMls());
        }
        return out;
    }

    /**
     * The server's data: MLS numbers of the listings priced in [min, max] with at least minBeds, of the
     * statuses that the drawer's status row starts with (brand.xml PropertyStatus defaultValueList).
     */
    private static Set<String> serverListings(int min, int max, int minBeds) throws Exception {
        Set<String> out = new TreeSet<>();
        try (Reader reader = new FileReader("stubs/server/data/listings.json")) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("listings")) {
                JsonObject l = e.getAsJsonObject();
                int price = l.get("price").getAsInt();
                if (price >= min && price <= max && l.get("beds").getAsInt() >= minBeds
                        && Arrays.asList("Active", "Pending", "Contingent", "Coming Soon").contains(l.get("status").getAsString())) {
                    out.add(l.get("mls").getAsString());
                }
            }
        }
        return out;
    }

    @Test
    public void priceRangeAndBedroomMinimumNarrowTheMapAndTheList() throws Exception {
        HsMapActivity activity = startMap();
        assertEquals(40, mapListings(activity).size());
        SearchCriteriaFragment filters = openFilters(activity);

        tapRow(filters, "Price");
        pickRange(activity, "$200,000", "$400,000");
        tapRow(filters, "Bedrooms");
        pickRange(activity, "3+", null);
        activity.findViewById(ViewIds.btn_search).findViewById(ViewIds.button).performClick();

        Set<String> expected = serverListings(200000, 400000, 3);
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the narrowed search", () -> count.getText().toString().equals(String.valueOf(expected.size())));
        assertEquals(expected, mapListings(activity));
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        waitFor("the drawer to close", () -> !settled(drawer).isDrawerOpen(Gravity.RIGHT));

        activity.findViewById(ViewIds.btn_footer_list).performClick();
        waitFor("the list", () -> !listListings(activity).isEmpty());
        assertEquals(expected, listListings(activity));

        // reset restores the defaults and searches around the user (SearchCriteriaPresets.resetCriteria:
        // GPS): the listing at the user's place, priced above the old range, shows again
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.976026);
        here.setLongitude(-83.00274);
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        openFilters(activity);
        activity.findViewById(ViewIds.reset_search_options).performClick();
        waitFor("the reset search", () -> mapListings(activity).contains("2410001"));
        assertNull(activity.getCriteria().getRange("Price"));
        assertNull(activity.getCriteria().getRange("Bedrooms"));
    }

    /** Finds a field's section list and row in the drawer. */
    private static final class SparseRows {
        private final android.util.SparseArray<java.util.ArrayList<SearchCriteriaRow>> sections;

        SparseRows(SearchCriteriaFragment fragment) {
            sections = ReflectionHelpers.getField(fragment, "sectionRows");
        }

        int listId(String fieldName) {
            return find(fieldName)[0];
        }

        int position(String fieldName) {
            return find(fieldName)[1];
        }

        private int[] find(String fieldName) {
            for (int i = 0; i < sections.size(); i++) {
                java.util.ArrayList<SearchCriteriaRow> rows = sections.valueAt(i);
                for (int r = 0; r < rows.size(); r++) {
                    if (rows.get(r).getExtras() != null && fieldName.equals(rows.get(r).getExtras().getString("fieldName"))) {
                        return new int[] {sections.keyAt(i), r};
                    }
                }
            }
            throw new AssertionError("no drawer row for " + fieldName);
        }
    }
}
