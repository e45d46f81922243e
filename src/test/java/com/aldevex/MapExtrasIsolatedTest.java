package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.AgentDetailsFragment;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.BrandPromptDialogFragment;
import com.aldevex.fragments.GroupedAnnotationListFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.aldevex.viewmodel.AskForReviewPreferences;
import com.aldevex.widgets.WebImage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The map screen's extras: a marker of several listings at one spot, the partner banner ad, rating the app. */
@RunWith(RobolectricTestRunner.class)
public class MapExtrasIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The view of the screen of that type: in the map's layout, or in its own dialog. */
    private static View shown(HsMapActivity map, Class<? extends Fragment> type) {
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
            if (type.isInstance(f) && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /**
     * One start (the app's singletons outlive a test in this JVM): a marker of several listings,
     * the partner banner of the shared feed, rating the app.
     */
    @Test
    public void aClusterMarkerListsItsListingsTheSharedFeedShowsThePartnerBannerAndRatingStopsTheReviewPrompt() throws Exception {
        // two units of one building: 3464 Livingston Ave Unit 11 is moved to 2933 Tremont Rd Unit 12's spot
        HttpURLConnection move = (HttpURLConnection) new URL(server.getBaseUrl()
                + "/admin/listings/131?lat=39.946534&lng=-82.998722").openConnection();
        move.setRequestMethod("POST");
        assertEquals(200, move.getResponseCode());

        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        SharedPreferences prefs = BaseApplication.getPreferences();
        ViewGroup banner = map.findViewById(ViewIds.adview);
        TextView count = map.findViewById(R.id.result_count);
        // 35 listings (no Sold), the two units under one marker, once the market is loaded
        waitFor("the search results", () -> "34".equals(count.getText().toString()) && prefs.getString("role", null) != null);
        // one MLS's market (idxMember) shows no ad
        assertEquals("idxMember", prefs.getString("role", null));
        assertEquals(View.GONE, banner.getVisibility());

        MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.map_view_container)).getChildAt(0);
        GoogleMap[] googleMap = new GoogleMap[1];
        mapView.getMapAsync(m -> googleMap[0] = m);
        waitFor("the map", () -> googleMap[0] != null);

        // zoomed in on the building, a tap on its marker lists both listings
        googleMap[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.946534, -82.998722), 17f));
        waitFor("the search of the new region", () -> !"34".equals(count.getText().toString()));
        Point point = googleMap[0].getProjection().toScreenLocation(new LatLng(39.946534, -82.998722));
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.x, point.y - 4, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point.x, point.y - 4, 0));
        waitFor("the listings at the spot", () -> shown(map, GroupedAnnotationListFragment.class) != null);
        RecyclerView rows = shown(map, GroupedAnnotationListFragment.class).findViewById(ViewIds.grouped_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) rows.getAdapter();
        List<String> addresses = new ArrayList<>();
        for (HomeAnnotation listing : adapter.getAnnotations()) {
            addresses.add(listing.getAddress().trim());
        }
        assertEquals(2, addresses.size());
        assertTrue(addresses.contains("2933 Tremont Rd Unit 12") && addresses.contains("3464 Livingston Ave Unit 11"));

        // a row opens that listing's page
        waitFor("the rows", () -> rows.getChildCount() > 0);
        int position = 0;
        while (adapter.getAnnotation(position) == null) {
            position++; // the list's header
        }
        HomeAnnotation row = adapter.getAnnotation(position);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor("the listing's page", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(ListingDetailsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(row.getMls(), ((HomeAnnotation) page.getParcelableExtra("com.aldevex.ANNOTATION")).getMls());

        // an agent is set and removed again (rail, Find an agent, a row, set as my agent; the agent's
        // profile, remove, OK): the app leaves for the market of every MLS, the shared feed
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        map.findViewById(ViewIds.btn_find_agent).performClick();
        waitFor("the agent roster", () -> {
            RecyclerView list = map.findViewById(ViewIds.agent_list);
            return list != null && list.getChildCount() > 0;
        });
        ((RecyclerView) map.findViewById(ViewIds.agent_list)).getChildAt(0).performClick();
        waitFor("the agent's details", () -> shown(map, AgentDetailsFragment.class) != null);
        shown(map, AgentDetailsFragment.class).findViewById(ViewIds.btn_set_as_agent).performClick();
        waitFor("the branded agent", () -> prefs.getString("agentId", null) != null);
        map.findViewById(ViewIds.agent_picture).performClick();
        waitFor("the agent's profile", () -> shown(map, AgentProfileFragment.class) != null);
        shown(map, AgentProfileFragment.class).findViewById(ViewIds.btn_remove_preferred_agent).performClick();
        waitFor("the brand prompt", () -> shown(map, BrandPromptDialogFragment.class) != null);
        shown(map, BrandPromptDialogFragment.class).findViewById(ViewIds.prompt_button_okay).performClick();
        waitFor("the shared feed", () -> "search0".equals(prefs.getString("searchContext", null)));
        assertEquals("listHubMember", prefs.getString("role", null));

        // the server's ad nearest the map centre: its banner image shows in the map's ad view
        waitFor("the partner banner", () -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() == 1);
        WebImage ad = (WebImage) banner.getChildAt(0);
        assertEquals(server.getBaseUrl() + "/photos/files/sky.png", ad.getImageUrl());
        assertTrue(ad.isDownloadComplete() && ad.getDrawable() instanceof BitmapDrawable);

        // a tap opens the ad's link
        shadowOf(map).clearNextStartedActivities();
        ad.performClick();
        Intent link = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.getBaseUrl() + "/pages/mortgage", link.getDataString());

        // rating the app from the contact menu opens the store's page; the ask-for-review prompt
        // asks no more
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        map.findViewById(R.id.btn_contact_rate_app).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.aldevex", shadowOf(map).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean(AskForReviewPreferences.PreferenceKeys.KEY_DONT_SHOW_AGAIN, false));
    }

    /**
     * Two listings at one spot make one marker: a hidden address stays hidden on it. An agent's
     * link to a listing leaves the listing equal to the same listing of the next results.
     */
    @Test
    public void aClusterKeepsAHiddenAddressHiddenAndAnAgentsLinkLeavesTheListingAsItWas() throws Exception {
        BaseApplication.getPreferences().edit().putBoolean("agentLoggedIn", true).putString("username", "agent7").apply();
        String spot = "{\"lt\":39.9,\"ln\":-83.0,\"mlsId\":1,\"ah\":1,\"c\":\"Columbus\",";
        HomeAnnotation first = new HomeAnnotation(new JSONObject(spot + "\"a\":\"10 Main St #12\",\"u\":\"http://h/listing/view/12\"}"), null);
        HomeAnnotation second = new HomeAnnotation(new JSONObject(spot + "\"a\":\"10 Main St #14\",\"u\":\"http://h/listing/view/14\"}"), null);
        List<HomeAnnotation> markers = BaseApplication.Companion.getSearchService().clusterAnnotations(Arrays.asList(first, second));
        assertEquals(1, markers.size());
        assertEquals(2, markers.get(0).getChildCount());
        assertFalse(markers.get(0).getFullAddress().contains("Main St"));

        Set<HomeAnnotation> seen = new HashSet<>(Arrays.asList(first, second));
        assertTrue(first.getPropertyUrl().startsWith("http://h/listing/view/12?agentusername=agent7"));
        assertTrue(seen.contains(first));
        HomeAnnotation again = new HomeAnnotation(new JSONObject(spot + "\"a\":\"10 Main St #12\",\"u\":\"http://h/listing/view/12\"}"), null);
        assertEquals(again, first);
    }
}
