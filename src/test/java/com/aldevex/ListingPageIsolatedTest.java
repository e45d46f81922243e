/*
 * Opens the map screen's list, posts a Selected event for the first listing on the push event bus,
 * and checks that the map starts the listing details activity. The test builds that activity from
 * the captured intent. Once its tab layout has tabs, the title view must match the listing's
 * address, with both sides trimmed. A server on the default port is started once before the
 * class's tests and stopped after them, so the page's data comes to it over HTTP.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A listing chosen on the map opens its page, built from the page JSON that the server sends. */
@RunWith(RobolectricTestRunner.class)
public class ListingPageIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void selectedListingOpensItsPage() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        // The services started during setup are run before the list button is tapped, so the list
        // can be filled from the server.
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = map.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        // The wait must report the item at index 0 before get(0) below can read it.
        waitFor("the list", () -> AppTestSupport.listShows(adapter, 0));

        HomeAnnotation listing = adapter.getAnnotations().get(0);
        PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, listing));
        // Peeking leaves the intent queued, so getNextStartedActivity on the next line still takes
        // it.
        waitFor("the listing page to be opened", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ListingDetailsActivity.class.getName(), intent.getComponent().getClassName());

        ListingDetailsActivity page = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup().get();
        TabLayout tabs = page.findViewById(ViewIds.tab_layout);
        waitFor("the page's tabs", () -> tabs.getTabCount() > 0);
        TextView title = page.findViewById(ViewIds.title);
        // Both texts are trimmed, so leading or trailing whitespace in the address or in the view
        // does not fail the comparison.
        assertEquals(listing.getAddress().trim(), title.getText().toString().trim());
    }
}
